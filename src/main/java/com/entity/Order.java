/*
 * Holds one purchase order header with provider and householder contact details, total amount,
 * discount, received time, state and remark. fromSoapObject builds an instance from a ksoap2
 * SoapObject by reading named properties and converting numeric and timestamp text. The accessors
 * read or overwrite the same fields afterwards. Because the class is Serializable, an instance can
 * be passed through Java serialization.
 */
package com.entity;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/*  用户的采购单，即购物车订单，一个订单可能包含多个订单明细
 * */
public class Order implements Serializable{

	/**
	 * Fixed serialization ID; changing it makes previously serialized orders unreadable.
	 */
	private static final long serialVersionUID = 6254658245700215799L;
	private static final String TAG=Order.class.getSimpleName();
	//订单编号
	private String shopListNO;
	//代理商编号
	private String providerID;
    //代理商名称
	private String pName;
    //代理商电话
	private String pTel;
    //代理商地址
	private String pAddr;
    //户主编号
	private String clientID;
    //户主名字
	private String cName;
    //户主电话
	private String cTel;
	//户主地址
	private String cAddr;
	//代理商logo
	private String pImgUrl;
	//订单总金额
	private double oldAllMoney;
	//总折扣
	private float allDiscount;
	//订单接收日期时间
	private Date dateTime;
	//订单状态
	private int state;
	//订单备注
	private String remark;
	public String getpImgUrl() {
		return pImgUrl;
	}
	public void setpImgUrl(String pImgUrl) {
		this.pImgUrl = pImgUrl;
	}
	public String getShopListNO() {
		return shopListNO;
	}
	public void setShopListNO(String shopListNO) {
		this.shopListNO = shopListNO;
	}
	public String getProviderID() {
		return providerID;
	}
	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}
	public String getpName() {
		return pName;
	}
	public void setpName(String pName) {
		this.pName = pName;
	}
	public String getpTel() {
		return pTel;
	}
	public void setpTel(String pTel) {
		this.pTel = pTel;
	}
	public String getpAddr() {
		return pAddr;
	}
	public void setpAddr(String pAddr) {
		this.pAddr = pAddr;
	}
	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getcName() {
		return cName;
	}
	public void setcName(String cName) {
		this.cName = cName;
	}
	public String getcTel() {
		return cTel;
	}
	public void setcTel(String cTel) {
		this.cTel = cTel;
	}
	public String getcAddr() {
		return cAddr;
	}
	public void setcAddr(String cAddr) {
		this.cAddr = cAddr;
	}
	public double getOldAllMoney() {
		return oldAllMoney;
	}
	public void setOldAllMoney(double oldAllMoney) {
		this.oldAllMoney = oldAllMoney;
	}
	public float getAllDiscount() {
		return allDiscount;
	}
	public void setAllDiscount(float allDiscount) {
		this.allDiscount = allDiscount;
	}
	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * Returns null for a null input. Text that is not a valid number makes parseDouble or parseInt
	 * throw NumberFormatException out of the method, whereas a bad timestamp is only logged.
	 */
	public static Order fromSoapObject(SoapObject sobj){
		Order order = null;
		if(sobj != null){
			order = new Order();
			order.shopListNO = sobj.getProperty("ShopListNO").toString();
			order.providerID = sobj.getProperty("SL_ProviderID").toString();
			order.pName = sobj.getProperty("SL_PName").toString();
			order.pTel = sobj.getProperty("SL_PTel").toString();
			order.pAddr = sobj.getProperty("SL_PAddr").toString();
			order.clientID = sobj.getProperty("SL_ClientID").toString();
			order.cName = sobj.getProperty("SL_CName").toString();
			order.cTel = sobj.getProperty("SL_CTel").toString();
			order.cAddr = sobj.getProperty("SL_CAddr").toString();
			
			// The logo URL comes from the property named Temp.
			order.pImgUrl = sobj.getProperty("Temp").toString();
			
			order.oldAllMoney = Double.parseDouble(sobj.getProperty("SL_OldAllMoney").toString());
			
			String str = sobj.getProperty("SL_DateTime").toString();
			// The pattern expects year-month-day, a literal T and 24-hour time, read in the
			// device's default time zone. parse(String) stops where the match ends, so trailing
			// fractional seconds or a zone suffix are ignored.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The exception is caught and logged, so dateTime stays null while the remaining
			// fields are still filled; callers must allow a null date.
			try {
				order.dateTime = format.parse(str);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "无法格式化时间："+str);
			}
			// Integer.parseInt needs plain integer text, so "1" works but "1.0" throws.
			order.state = Integer.parseInt(sobj.getProperty("SL_State").toString());
			order.remark = sobj.getProperty("SL_Remark").toString();
			
		}
		return order;
	}
	
	
}
