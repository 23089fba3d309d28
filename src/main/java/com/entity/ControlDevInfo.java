/*
 * Carries one controllable device across ksoap2 SOAP calls by exposing its six fields as indexed
 * properties. getPropertyInfo gives each index its element name and type, getProperty reads the
 * value at that index, and setProperty writes one back when a response is parsed. The three
 * switches and getPropertyCount must keep the same order, index 0 DevID through index 5 Status, or
 * values end up under the wrong element name.
 */
package com.entity;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ControlDevInfo implements KvmSerializable
{

    private int devId;// "DevID": 设备id
    private int devUnit;// "DevUnit": 设备所属控制器单元号
    private String devType;// "DevType": 设备类型
    private String devName;// "DevName": 设备名称
    private int roomId;// "RoomID": 房间
    private int status;// "Status": 状态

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

    public String getDevType()
    {
        return devType;
    }

    public void setDevType(String devType)
    {
        this.devType = devType;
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
    public Object getProperty(int i)
    {
        // An index outside 0 to 5 matches no case and returns null; the int fields come back
        // autoboxed as Integer.
        Object res = null;
        switch (i)
        {
        case 0:
            res = this.devId;
            break;
        case 1:
            res = this.devUnit;
            break;
        case 2:
            res = this.devType;
            break;
        case 3:
            res = this.devName;
            break;
        case 4:
            res = this.roomId;
            break;
        case 5:
            res = this.status;
            break;
        }
        return res;
    }

    @Override
    public int getPropertyCount()
    {
        // Must equal the number of cases in the three switches; raising it without adding cases
        // makes each extra index read as null with no name.
        return 6;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable map, PropertyInfo info)
    {
        // An unknown index leaves info untouched.
        switch (i)
        {
        case 0:
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "DevID";
            break;
        case 1:
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "DevUnit";
            break;
        case 2:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "DevType";
            break;
        case 3:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "DevName";
            break;
        case 4:
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "RoomID";
            break;
        case 5:
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "Status";
            break;
        }
    }

    @Override
    public void setProperty(int index, Object value)
    {
        // A null value is ignored, so the field keeps its previous value, 0 or null on a new
        // object.
        if (value != null)
        {
            switch (index)
            {
            case 0:
                // Integer fields are parsed from the value's text: "12" sets 12, while text that
                // is not a decimal integer, such as "12a", makes Integer.parseInt throw
                // NumberFormatException.
                this.devId = Integer.parseInt(value.toString());
                break;
            case 1:
                this.devUnit = Integer.parseInt(value.toString());
                break;
            case 2:
                this.devType = value.toString();
                break;
            case 3:
                this.devName = value.toString();
                break;
            case 4:
                this.roomId = Integer.parseInt(value.toString());
                break;
            case 5:
                this.status = Integer.parseInt(value.toString());
                break;
            }
        }

    }

}
