/*
 * Holds one shopping-cart record as plain text fields plus the MerchandiseInfo it refers to. Every
 * setter stores its argument unchanged, with no null or format checks, so quantities, dates and
 * flags stay as strings and any parsing is left to the code that reads them. Because
 * MerchandiseInfo is also Serializable, a CartInfo and its merInfo can be serialized together as
 * one object.
 */
package com.entity;

import java.io.Serializable;

public class CartInfo implements Serializable
{

    private static final long serialVersionUID = 3767716850799158206L;

    private String shoppingId;

    private String merchandiseId2;

    /**
     * The quantity is text, so it needs a parse before any arithmetic; compared as strings, "10"
     * sorts before "9".
     */
    private String shoppingQty;

    private String shoppingDate;

    private String isSubmit;

    private String houseId;

    private String shoppingRecordTime;

    private String playId;

    /**
     * The setter keeps the reference it is given, so later changes to that MerchandiseInfo show
     * through this cart entry.
     */
    private MerchandiseInfo merInfo;
    
    private String tagString;

    private String type;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getTagString()
    {
        return tagString;
    }

    public void setTagString(String tagString)
    {
        this.tagString = tagString;
    }

    public String getShoppingId()
    {
        return shoppingId;
    }

    public void setShoppingId(String shoppingId)
    {
        this.shoppingId = shoppingId;
    }

    public String getMerchandiseId2()
    {
        return merchandiseId2;
    }

    public void setMerchandiseId2(String merchandiseId2)
    {
        this.merchandiseId2 = merchandiseId2;
    }

    public String getShoppingQty()
    {
        return shoppingQty;
    }

    public void setShoppingQty(String shoppingQty)
    {
        this.shoppingQty = shoppingQty;
    }

    public String getShoppingDate()
    {
        return shoppingDate;
    }

    public void setShoppingDate(String shoppingDate)
    {
        this.shoppingDate = shoppingDate;
    }

    public String getIsSubmit()
    {
        return isSubmit;
    }

    public void setIsSubmit(String isSubmit)
    {
        this.isSubmit = isSubmit;
    }

    public String getHouseId()
    {
        return houseId;
    }

    public void setHouseId(String houseId)
    {
        this.houseId = houseId;
    }

    public String getShoppingRecordTime()
    {
        return shoppingRecordTime;
    }

    public void setShoppingRecordTime(String shoppingRecordTime)
    {
        this.shoppingRecordTime = shoppingRecordTime;
    }

    public String getPlayId()
    {
        return playId;
    }

    public void setPlayId(String playId)
    {
        this.playId = playId;
    }

    public MerchandiseInfo getMerInfo()
    {
        return merInfo;
    }

    public void setMerInfo(MerchandiseInfo merInfo)
    {
        this.merInfo = merInfo;
    }

}
