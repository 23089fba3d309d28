/*
 * Holds one line of a purchase order: the order number it belongs to, its item number, the goods,
 * original and discounted quantity and price, discount, unit, discounted total and remark.
 * fromSoapObject fills a new instance from a ksoap2 SoapObject, reading each SD_ property by name
 * and converting numeric text. Nothing else in the class computes or checks values.
 */
package com.entity;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/* 采购单，即购物车订单的明细,一条订单可以有多条订单明细
 * */
public class OrderDetail implements Serializable {

	/**
	 * Fixed serialization ID; changing it makes previously serialized details unreadable.
	 */
	private static final long serialVersionUID = 3876633851199405642L;
	//订单编号
	private String shoplistno;
	//订单明细编号
	private int item;
	//商品编号
	private String goodsid;
	//商品名称
	private String gname;
    //规格
	private String gstyle;
	//数量(原始)
	private int goldnumber;
	//数量(折后)
	private float gdnumber;
	//单价(原始)
	private float goldprice;
	//单价 (折后)
	private float gdprice;
	//折扣
	private float gdiscount;
	//商品单位
	private String guint;
	//总金额(折后)
	private float gdmoney;
	//备注
	private String remark;
	public String getShoplistno() {
		return shoplistno;
	}
	public void setShoplistno(String shoplistno) {
		this.shoplistno = shoplistno;
	}
	public int getItem() {
		return item;
	}
	public void setItem(int item) {
		this.item = item;
	}
	public String getGoodsid() {
		return goodsid;
	}
	public void setGoodsid(String goodsid) {
		this.goodsid = goodsid;
	}
	public String getGname() {
		return gname;
	}
	public void setGname(String gname) {
		this.gname = gname;
	}
	public String getGstyle() {
		return gstyle;
	}
	public void setGstyle(String gstyle) {
		this.gstyle = gstyle;
	}
	public int getGoldnumber() {
		return goldnumber;
	}
	public void setGoldnumber(int goldnumber) {
		this.goldnumber = goldnumber;
	}
	public float getGdnumber() {
		return gdnumber;
	}
	public void setGdnumber(float gdnumber) {
		this.gdnumber = gdnumber;
	}
	public float getGoldprice() {
		return goldprice;
	}
	public void setGoldprice(float goldprice) {
		this.goldprice = goldprice;
	}
	public float getGdiscount() {
		return gdiscount;
	}
	public void setGdiscount(float gdiscount) {
		this.gdiscount = gdiscount;
	}
	public float getGdprice() {
		return gdprice;
	}
	public void setGdprice(float gdprice) {
		this.gdprice = gdprice;
	}
	public String getGuint() {
		return guint;
	}
	public void setGuint(String guint) {
		this.guint = guint;
	}
	public float getGdmoney() {
		return gdmoney;
	}
	public void setGdmoney(float gdmoney) {
		this.gdmoney = gdmoney;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * Returns null for a null input. Numeric properties are parsed as float, except SD_Item, which
	 * must be plain integer text. Any unparsable numeric text throws NumberFormatException out of
	 * the method, so the caller never receives a partly filled result.
	 */
	public static OrderDetail fromSoapObject(SoapObject sobj){
		OrderDetail orderDetail = null;
		if(sobj != null){
			orderDetail = new OrderDetail();
			orderDetail.shoplistno = sobj.getProperty("SD_ShopListNO").toString();
			orderDetail.item = Integer.parseInt(sobj.getProperty("SD_Item").toString());
			orderDetail.goodsid = sobj.getProperty("SD_goodsID").toString();
			orderDetail.gname = sobj.getProperty("SD_gName").toString();
			orderDetail.gstyle = sobj.getProperty("SD_gStyle").toString();
			// The text is parsed as a float first and then cast, so decimal text is accepted and
			// truncated toward zero: "3.0" gives 3 and "2.9" gives 2.
			orderDetail.goldnumber = (int)Float.parseFloat(sobj.getProperty("SD_goldNumber").toString());
			orderDetail.gdnumber = Float.parseFloat(sobj.getProperty("SD_gDNumber").toString());
			orderDetail.goldprice = Float.parseFloat(sobj.getProperty("SD_gOldPrice").toString());
			orderDetail.gdiscount = Float.parseFloat(sobj.getProperty("SD_gDiscount").toString());
			orderDetail.guint = sobj.getProperty("SD_gUint").toString();
			// The discounted price and discounted total are stored as received; neither is
			// recomputed here from the original price, quantity or discount.
			orderDetail.gdprice = Float.parseFloat(sobj.getProperty("SD_gDPrice").toString());
			orderDetail.gdmoney = Float.parseFloat(sobj.getProperty("SD_gDMoney").toString());
			orderDetail.remark = sobj.getProperty("SD_Remark").toString();
		}
		return orderDetail;
	}
	
	
}
