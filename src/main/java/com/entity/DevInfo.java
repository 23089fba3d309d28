/*
 * Describes one device, identified by the pair devId and devUnit. setDevType stores the type name
 * and, for eighteen known names, also derives devCode, from 6 to 23. equals and hashCode compare
 * only devId and devUnit, so lists, sets and maps find a device by that pair. Being Serializable,
 * it carries all seven fields, devCode included.
 */
package com.entity;

import java.io.Serializable;

public class DevInfo implements Serializable
{
    private static final long serialVersionUID = 3199330218573346395L;
    private int devId;
    private int devUnit;
    private String devType;
    private String devName;
    private int roomId;
    private int status;
    /**
     * setDevType derives this, but setDevCode can overwrite it; whichever of the two runs last
     * decides the value.
     */
    private int devCode;
    
    public int getDevCode()
    {
        return devCode;
    }

    public void setDevCode(int devCode)
    {
        this.devCode = devCode;
    }

    public String getDevType()
    {
        return devType;
    }

    public void setDevType(String devType)
    {
        // Matching ignores case, so "dev_light" also yields 6; a null or unknown name matches no
        // branch and leaves devCode at its previous value, 0 on a new object, while devType is
        // still stored.
        if ("DEV_LIGHT".equalsIgnoreCase(devType))
        {
        	this.devCode = 6;
        }
        else if ("DEV_DIMMER".equalsIgnoreCase(devType))
        {
        	this.devCode = 7;
        }
        else if ("DEV_AIR_COND".equalsIgnoreCase(devType))
        {
        	this.devCode = 8;
        }
        else if ("DEV_BNC".equalsIgnoreCase(devType))
        {
        	this.devCode = 9;
        }
        else if ("DEV_CURTAIN".equalsIgnoreCase(devType))
        {
        	this.devCode = 10;
        }
        else if ("DEV_EXIGENCY_KEY".equalsIgnoreCase(devType))
        {
        	this.devCode = 11;
        }
        else if ("DEV_INFRARED".equalsIgnoreCase(devType))
        {
        	this.devCode = 12;
        }
        else if ("DEV_SMOG".equalsIgnoreCase(devType))
        {
        	this.devCode = 13;
        }
        else if ("DEV_GAS".equalsIgnoreCase(devType))
        {
        	this.devCode = 14;
        }
        else if ("DEV_DOOR_MAGN".equalsIgnoreCase(devType))
        {
        	this.devCode = 15;
        }
        else if ("DEV_WIN_MAGN".equalsIgnoreCase(devType))
        {
        	this.devCode = 16;
        }
        else if ("DEV_COMM_ALARM".equalsIgnoreCase(devType))
        {
        	this.devCode = 17;
        }
        else if ("DEV_TV".equalsIgnoreCase(devType))
        {
        	this.devCode = 18;
        }
        else if ("DEVICE_TYPE_WXHW".equalsIgnoreCase(devType))
        {
        	this.devCode = 19;
        }
        else if ("DEVICE_TYPE_QJKZ".equalsIgnoreCase(devType))
        {
        	this.devCode = 20;
        }
        else if ("DEVICE_TYPE_DHDK".equalsIgnoreCase(devType))
        {
        	this.devCode = 21;
        }
        else if ("DEVICE_TYPE_LED".equalsIgnoreCase(devType))
        {
        	this.devCode = 22;
        }
        else if ("DEVICE_TYPE_OT".equalsIgnoreCase(devType))
        {
        	this.devCode = 23;
        }
        this.devType = devType;
    }

    public int getDevId()
    {
        return devId;
    }

    public void setDevId(int devId)
    {
        this.devId = devId;
    }

    public int getDevUnit()
    {
        return devUnit;
    }

    public void setDevUnit(int devUnit)
    {
        this.devUnit = devUnit;
    }

    public String getDevName()
    {
        return devName;
    }

    public void setDevName(String devName)
    {
        this.devName = devName;
    }

    public int getRoomId()
    {
        return roomId;
    }

    public void setRoomId(int roomId)
    {
        this.roomId = roomId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public String toString()
    {
        // Unlike equals, this shows every field, so two devices that are equal can print
        // differently.
        return "DevInfo [devId=" + devId + ", devUnit=" + devUnit + ", devType=" + devType + ", devName=" + devName
                + ", roomId=" + roomId + ", status=" + status + ", devCode=" + devCode + "]";
    }

    /**
     * Two devices are equal when devId and devUnit both match. Name, type, room, status and code
     * are ignored, so List contains, indexOf and remove find a device by that pair alone, as
     * hash sets and maps do through hashCode.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof DevInfo)
        {
            DevInfo dev = (DevInfo) o;
            if ((this.devId == dev.devId) && (this.devUnit == dev.devUnit))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal devices share a hash: devId 2 and
        // devUnit 3 give 31*2+3 = 65. Different pairs can collide, such as (0,31) and (1,0), both
        // 31, and equals still tells them apart.
        return 31 * devId + devUnit;
    }

}
