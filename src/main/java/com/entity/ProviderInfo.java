/*
 * Plain data holder for one provider: identity, contact details, corporation and licence number,
 * sort and community IDs, page and logo image addresses, visibility flag, login name and password,
 * mobile number, level and notice text. It has no logic beyond getters and setters. It implements
 * Serializable, so an instance can be passed along through Java serialization.
 */
package com.entity;

import java.io.Serializable;

public class ProviderInfo implements Serializable {
	/**
	 * Explicit serialization ID of 1; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	//主键编号，不可改
	private String 	providerID;	
	//代理商姓名
	private String 	providerName;	
	//代理商地址
	private String 	providerAddress;
	//代理商电话
	private String 	providerPhone;
	//代理商qq
	private String 	providerQQ;
	//代理商联系人（负责人）
	private String 	providerLinkman;
	//所属集团公司
	private String 	provdierCorporation;
	//营业执照注册号
	private String 	providerConfigNumber;
	//代理商排序ID
	private int		providerSortID;
	//小区ID
	private int 	communityID;	
	//备注
	private String remark;	
	//进入页面图片地址
	private String providerFaciaImg;	
	//logo图片地址
	private String providerLogoImg;
	//是否在显示页隐藏
	private boolean isVisible;
	//登录名
	private String loginName;
	/**
	 * Login password paired with loginName, stored and returned exactly as set.
	 */
	private String loginPwd;
	//联系手机
	private String providerMobil;
	//代理商等级
	private int pLevel = -1;
	private String pPrompt;//代理商公告
	
	
	public String getProviderID() {
		return providerID;
	}
	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	public String getProviderAddress() {
		return providerAddress;
	}
	public void setProviderAddress(String providerAddress) {
		this.providerAddress = providerAddress;
	}
	public String getProviderPhone() {
		return providerPhone;
	}
	public void setProviderPhone(String providerPhone) {
		this.providerPhone = providerPhone;
	}
	public String getProviderQQ() {
		return providerQQ;
	}
	public void setProviderQQ(String providerQQ) {
		this.providerQQ = providerQQ;
	}
	public String getProviderLinkman() {
		return providerLinkman;
	}
	public void setProviderLinkman(String providerLinkman) {
		this.providerLinkman = providerLinkman;
	}
	public String getProvdierCorporation() {
		return provdierCorporation;
	}
	public void setProvdierCorporation(String provdierCorporation) {
		this.provdierCorporation = provdierCorporation;
	}
	public String getProviderConfigNumber() {
		return providerConfigNumber;
	}
	public void setProviderConfigNumber(String providerConfigNumber) {
		this.providerConfigNumber = providerConfigNumber;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getProviderSortID() {
		return providerSortID;
	}
	public void setProviderSortID(int providerSortID) {
		this.providerSortID = providerSortID;
	}
	/**
	 * communityID and providerSortID are ints and read as 0 when never set.
	 */
	public int getCommunityID() {
		return communityID;
	}
	public void setCommunityID(int communityID) {
		this.communityID = communityID;
	}
	public String getProviderFaciaImg() {
		return providerFaciaImg;
	}
	public void setProviderFaciaImg(String providerFaciaImg) {
		this.providerFaciaImg = providerFaciaImg;
	}
	public String getProviderLogoImg() {
		return providerLogoImg;
	}
	public void setProviderLogoImg(String providerLogoImg) {
		this.providerLogoImg = providerLogoImg;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	/**
	 * Returns whatever setLoginPwd last stored, or null if it was never called.
	 */
	public String getLoginPwd() {
		return loginPwd;
	}
	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}
	/**
	 * The getter and setter follow the JavaBeans boolean form, isVisible and setVisible. The flag
	 * defaults to false until set.
	 */
	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	public String getProviderMobil() {
		return providerMobil;
	}
	public void setProviderMobil(String providerMobil) {
		this.providerMobil = providerMobil;
	}
	/**
	 * Returns -1 until setpLevel is called, because the field starts at -1 rather than the int
	 * default of 0.
	 */
	public int getpLevel() {
		return pLevel;
	}
	public void setpLevel(int pLevel) {
		this.pLevel = pLevel;
	}
	public String getpPrompt() {
		return pPrompt;
	}
	public void setpPrompt(String pPrompt) {
		this.pPrompt = pPrompt;
	}
	
}
