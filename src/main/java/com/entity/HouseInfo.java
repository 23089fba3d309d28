/*
 * Holds one house's account, network and version details as a flat Serializable bean. Each setter
 * stores its argument as given and each getter returns it, with no checks, defaults or links
 * between fields, so every field reads null until set except port and housePort, which start at 0.
 * With no transient fields, a serialized HouseInfo includes housePwd and dDNS_Password along with
 * the rest. No toString, equals or hashCode is defined, so two instances with the same houseID are
 * still different objects to collections and print in Object's default form.
 */
package com.entity;

import java.io.Serializable;

public class HouseInfo implements Serializable
{
    private static final long serialVersionUID = -4892249008121519433L;

    /**
     * Only this first block carries descriptions; the fields after the blank line are handled by
     * this class in exactly the same pass-through way.
     */
    private String houseID;// 房屋编号
    private String houseName;// 房屋名称
    private String housePhone;// 房屋电话
    private String houseAddress;// 房屋地址
    private String remark;// 备注
    private String communityRegionID;
    private String houseLoginName;// 房屋登录名
    /**
     * Kept as plain text like every other field, and the getter returns it unchanged.
     */
    private String housePwd;// 房屋密码
    private String parentAutoID;
    private String houseRecordTime;// 房屋录入时间

    /**
     * The many ID fields, such as houseInfoHouseAutoID and houseNetInfoHouseAutoID, are
     * independent strings; setting one never updates houseID, autoID or any other.
     */
    private String childID;
    private String dDNS_Password;
    private String iPConfig_DDNS1;
    private String iPConfig_DDNS2;
    private String isDelete;
    private String currentUrl;
    private String houseInfoHouseAutoID;
    private String houseInfoCommunityID;
    private String autoID;// 自动编号
    private String caption;
    private String iP;
    private String houseNetAutoID;
    private String houseIP;
    private String firmwareVersion;// 固件版本信息
    private String ipConfigCommunityID;
    private String houseNetInfoHouseAutoID;
    private String hardwareVersion;// 硬件版本信息
    private String softwareVersion;// 软件版本信息
    private String telBusiness;
    private String runBusiness;
    private String netBusiness;
    /**
     * Unlike AlarmInfo's alarm time, this is text, and this class does no date parsing on it.
     */
    private String updateDate;
    private String obligateA;
    private String obligateB;
    private String obligateC;
    private String obligateD;

    /**
     * port and housePort are int, so an unset value reads as 0 and cannot be told apart from a
     * real 0.
     */
    private int port;
    /**
     * videoPort is a String while the other two ports are int; this class does no conversion
     * between them.
     */
    private String videoPort;
    private String videoHouseId;
    private String videoTerminal;
    private int housePort;

    public int getPort()
    {
        return port;
    }

    /**
     * Any int is accepted, including negatives or values above 65535; no range is enforced here.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public int getHousePort()
    {
        return housePort;
    }

    public void setHousePort(int housePort)
    {
        this.housePort = housePort;
    }

    public String getVideoPort()
    {
        return videoPort;
    }

    public void setVideoPort(String videoPort)
    {
        this.videoPort = videoPort;
    }

    public String getVideoHouseId()
    {
        return videoHouseId;
    }

    public void setVideoHouseId(String videoHouseId)
    {
        this.videoHouseId = videoHouseId;
    }

    public String getVideoTerminal()
    {
        return videoTerminal;
    }

    public void setVideoTerminal(String videoTerminal)
    {
        this.videoTerminal = videoTerminal;
    }

    public String getHouseID()
    {
        return houseID;
    }

    public void setHouseID(String houseID)
    {
        this.houseID = houseID;
    }

    public String getHouseName()
    {
        return houseName;
    }

    public void setHouseName(String houseName)
    {
        this.houseName = houseName;
    }

    public String getHousePhone()
    {
        return housePhone;
    }

    public void setHousePhone(String housePhone)
    {
        this.housePhone = housePhone;
    }

    public String getHouseAddress()
    {
        return houseAddress;
    }

    public void setHouseAddress(String houseAddress)
    {
        this.houseAddress = houseAddress;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getCommunityRegionID()
    {
        return communityRegionID;
    }

    public void setCommunityRegionID(String communityRegionID)
    {
        this.communityRegionID = communityRegionID;
    }

    public String getHouseLoginName()
    {
        return houseLoginName;
    }

    public void setHouseLoginName(String houseLoginName)
    {
        this.houseLoginName = houseLoginName;
    }

    public String getHousePwd()
    {
        return housePwd;
    }

    public void setHousePwd(String housePwd)
    {
        this.housePwd = housePwd;
    }

    public String getParentAutoID()
    {
        return parentAutoID;
    }

    public void setParentAutoID(String parentAutoID)
    {
        this.parentAutoID = parentAutoID;
    }

    public String getHouseRecordTime()
    {
        return houseRecordTime;
    }

    public void setHouseRecordTime(String houseRecordTime)
    {
        this.houseRecordTime = houseRecordTime;
    }

    public String getChildID()
    {
        return childID;
    }

    public void setChildID(String childID)
    {
        this.childID = childID;
    }

    /**
     * The accessors keep the field's lower-case first letter and underscore, so bean tools see the
     * property as dDNS_Password; the setter's parameter drops the underscore but writes the same
     * field.
     */
    public String getdDNS_Password()
    {
        return dDNS_Password;
    }

    public void setdDNS_Password(String dDNSPassword)
    {
        this.dDNS_Password = dDNSPassword;
    }

    /**
     * The two DDNS fields are separate strings; nothing here picks one over the other or falls
     * back between them.
     */
    public String getiPConfig_DDNS1()
    {
        return iPConfig_DDNS1;
    }

    public void setiPConfig_DDNS1(String iPConfigDDNS1)
    {
        this.iPConfig_DDNS1 = iPConfigDDNS1;
    }

    public String getiPConfig_DDNS2()
    {
        return iPConfig_DDNS2;
    }

    public void setiPConfig_DDNS2(String iPConfigDDNS2)
    {
        this.iPConfig_DDNS2 = iPConfigDDNS2;
    }

    public String getIsDelete()
    {
        return isDelete;
    }

    public void setIsDelete(String isDelete)
    {
        this.isDelete = isDelete;
    }

    public String getCurrentUrl()
    {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl)
    {
        this.currentUrl = currentUrl;
    }

    public String getHouseInfoHouseAutoID()
    {
        return houseInfoHouseAutoID;
    }

    public void setHouseInfoHouseAutoID(String houseInfoHouseAutoID)
    {
        this.houseInfoHouseAutoID = houseInfoHouseAutoID;
    }

    public String getHouseInfoCommunityID()
    {
        return houseInfoCommunityID;
    }

    public void setHouseInfoCommunityID(String houseInfoCommunityID)
    {
        this.houseInfoCommunityID = houseInfoCommunityID;
    }

    public String getAutoID()
    {
        return autoID;
    }

    public void setAutoID(String autoID)
    {
        this.autoID = autoID;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    /**
     * The accessor pair is getIp and setIp although the field is iP, so code that matches bean
     * properties by name sees "ip", not "iP".
     */
    public String getIp()
    {
        return iP;
    }

    public void setIp(String iP)
    {
        this.iP = iP;
    }

    public String getHouseNetAutoID()
    {
        return houseNetAutoID;
    }

    public void setHouseNetAutoID(String houseNetAutoID)
    {
        this.houseNetAutoID = houseNetAutoID;
    }

    /**
     * houseIP and iP are separate fields; setting one leaves the other unchanged.
     */
    public String getHouseIP()
    {
        return houseIP;
    }

    public void setHouseIP(String houseIP)
    {
        this.houseIP = houseIP;
    }

    /**
     * The three version strings are stored as given, so comparing them as text orders "10" before
     * "9".
     */
    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public String getIpConfigCommunityID()
    {
        return ipConfigCommunityID;
    }

    public void setIpConfigCommunityID(String ipConfigCommunityID)
    {
        this.ipConfigCommunityID = ipConfigCommunityID;
    }

    public String getHouseNetInfoHouseAutoID()
    {
        return houseNetInfoHouseAutoID;
    }

    public void setHouseNetInfoHouseAutoID(String houseNetInfoHouseAutoID)
    {
        this.houseNetInfoHouseAutoID = houseNetInfoHouseAutoID;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion)
    {
        this.softwareVersion = softwareVersion;
    }

    public String getTelBusiness()
    {
        return telBusiness;
    }

    public void setTelBusiness(String telBusiness)
    {
        this.telBusiness = telBusiness;
    }

    public String getRunBusiness()
    {
        return runBusiness;
    }

    public void setRunBusiness(String runBusiness)
    {
        this.runBusiness = runBusiness;
    }

    public String getNetBusiness()
    {
        return netBusiness;
    }

    public void setNetBusiness(String netBusiness)
    {
        this.netBusiness = netBusiness;
    }

    public String getUpdateDate()
    {
        return updateDate;
    }

    public void setUpdateDate(String updateDate)
    {
        this.updateDate = updateDate;
    }

    /**
     * obligateA to obligateD follow the same pass-through pattern and have no meaning attached to
     * them in this class.
     */
    public String getObligateA()
    {
        return obligateA;
    }

    public void setObligateA(String obligateA)
    {
        this.obligateA = obligateA;
    }

    public String getObligateB()
    {
        return obligateB;
    }

    public void setObligateB(String obligateB)
    {
        this.obligateB = obligateB;
    }

    public String getObligateC()
    {
        return obligateC;
    }

    public void setObligateC(String obligateC)
    {
        this.obligateC = obligateC;
    }

    public String getObligateD()
    {
        return obligateD;
    }

    public void setObligateD(String obligateD)
    {
        this.obligateD = obligateD;
    }

}
