/*
 * Holds one alarm record pushed by the server and builds it from a ksoap2 SoapObject.
 * fromSoapObject reads each War_* property as text, parses the alarm time and fills the picture
 * and video path arrays. The string setters it calls pass each value through isEmptyValue first
 * and drop null or "anyType{}", so such a field keeps its prior value, which is null on a new
 * object. Being Serializable, the whole record, both path arrays included, can be written with
 * standard Java serialization.
 */
package com.entity;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * @Description: 服务器推送警情信息
 */
public class AlarmInfo implements Serializable
{
    private static final long serialVersionUID = 8025376413860129126L;

    /**
     * Used only as the log tag when the alarm time fails to parse.
     */
    private static final String TAG = "AlarmInfo";

    private String autoID;// "War_AutoID": 业务编号
    private String houseID;// "War_HouseID": 所属房屋编号
    private String DPID;// "War_DPID": 设备编号
    private String dPName;// "War_DPName": 警情描述
    private String roomAddr;// "War_RoomAddr": 房间地址
    private Date dTime;// "War_DTime": 报警时间
    private String message;// "War_Message": 警情消息
    private String phoneNO;// "War_PhoneNO": 电话号码
    /**
     * Both path arrays stay null unless fromSoapObject sees at least one entry, and their setters
     * keep the caller's array reference.
     */
    private String[] allpicfilepath;
    private String[] allvideopath;

    public String getAutoID()
    {
        return autoID;
    }

    public void setAutoID(String autoID)
    {
        // A skipped value leaves the field as it was, so passing "anyType{}" never clears an ID
        // set earlier; the other string setters follow the same rule.
        if (!this.isEmptyValue(autoID))
        {
            this.autoID = autoID;
        }
    }

    public Date getdTime()
    {
        return dTime;
    }

    public void setdTime(Date dTime)
    {
        // Unlike the string setters, this stores null as given.
        this.dTime = dTime;
    }

    public String getHouseID()
    {
        return houseID;
    }

    public void setHouseID(String houseID)
    {
        if (!this.isEmptyValue(houseID))
        {
            this.houseID = houseID;
        }
    }

    public String getDPID()
    {
        return DPID;
    }

    public void setDPID(String dPID)
    {
        if (!this.isEmptyValue(dPID))
        {
            DPID = dPID;
        }
    }

    public String getdPName()
    {
        return dPName;
    }

    public void setdPName(String dPName)
    {
        if (!this.isEmptyValue(dPName))
        {
            this.dPName = dPName;
        }
    }

    public String getRoomAddr()
    {
        return roomAddr;
    }

    public void setRoomAddr(String roomAddr)
    {
        if (!this.isEmptyValue(roomAddr))
        {
            this.roomAddr = roomAddr;
        }
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        if (!this.isEmptyValue(message))
        {
            this.message = message;
        }
    }

    public String getPhoneNO()
    {
        return phoneNO;
    }

    public void setPhoneNO(String phoneNO)
    {
        if (!this.isEmptyValue(phoneNO))
        {
            this.phoneNO = phoneNO;
        }
    }

    public String[] getAllpicfilepath()
    {
        return allpicfilepath;
    }

    public void setAllpicfilepath(String[] allpicfilepath)
    {
        this.allpicfilepath = allpicfilepath;
    }

    public String[] getAllvideopath()
    {
        return allvideopath;
    }

    public void setAllvideopath(String[] allpicvideopath)
    {
        this.allvideopath = allpicvideopath;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" for a path array that was never filled instead of
        // throwing.
        return "AlarmInfo [autoID=" + autoID + ", houseID=" + houseID + ", DPID=" + DPID + ", dPName=" + dPName
                + ", roomAddr=" + roomAddr + ", dTime=" + dTime + ", message=" + message + ", phoneNO=" + phoneNO
                + ", allpicfilepath=" + Arrays.toString(allpicfilepath) + ", allvideopath="
                + Arrays.toString(allvideopath) + "]";
    }

    public static AlarmInfo fromSoapObject(SoapObject obj)
    {
        AlarmInfo alarmInfo = new AlarmInfo();

        alarmInfo.setdPName(obj.getProperty("War_DPName").toString());
        alarmInfo.setRoomAddr(obj.getProperty("War_RoomAddr").toString());

        // The server separates date and time with a T, so a value ending in "T08:15:00" becomes
        // one ending in " 08:15:00" and matches the pattern below.
        String dateStr = obj.getProperty("War_DTime").toString().replace("T", " ");
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // parses in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            alarmInfo.setdTime(format.parse(dateStr));
        } catch (ParseException e)
        {
            // On a malformed time dTime stays null, and the fields below are still filled.
            Log.e(AlarmInfo.TAG, "服务器返回时间格式错误\n" + e.toString());
        }
        alarmInfo.setAutoID(obj.getProperty("War_AutoID").toString());
        alarmInfo.setHouseID(obj.getProperty("War_HouseID").toString());
        alarmInfo.setDPID(obj.getProperty("War_DPID").toString());
        alarmInfo.setMessage(obj.getProperty("War_Message").toString());
        alarmInfo.setPhoneNO(obj.getProperty("War_PhoneNO").toString());

        // The path lists arrive as nested SoapObjects; videos are read from the property named
        // "allpicvideopath" and stored in allvideopath.
        SoapObject picfilepath = (SoapObject) obj.getProperty("allpicfilepath");
        SoapObject videopath = (SoapObject) obj.getProperty("allpicvideopath");
        int picCount = picfilepath.getPropertyCount();
        int videoCount = videopath.getPropertyCount();

        int i;
        // The array is created on the first pass and sized to the count, so 3 entries fill indexes
        // 0 to 2; with 0 entries the loop never runs and the field stays null.
        for (i = 0; i < picCount; i++)
        {
            if (alarmInfo.getAllpicfilepath() == null)
            {
                alarmInfo.setAllpicfilepath(new String[picCount]);
            }
            alarmInfo.getAllpicfilepath()[i] = picfilepath.getProperty(i).toString();
        }
        for (i = 0; i < videoCount; i++)
        {
            if (alarmInfo.getAllvideopath() == null)
            {
                alarmInfo.setAllvideopath(new String[videoCount]);
            }
            alarmInfo.getAllvideopath()[i] = videopath.getProperty(i).toString();
        }
        return alarmInfo;
    }

    /**
     * 判断字符内容是否为空
     *
     * @param str
     *
     * @return 为null或为anyType{}时返回true，否则返回false
     */
    public boolean isEmptyValue(String str)
    {

        // The comparison ignores case, so "ANYTYPE{}" also counts as empty.
        if ((str == null) || (str.equalsIgnoreCase("anyType{}")))
        {
            return true;
        } else
        {
            return false;
        }
    }
}
