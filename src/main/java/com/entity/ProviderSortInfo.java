/*
 * Data holder for one provider category: ID, name, entry URL, community, images, enable and
 * per-platform usage flags, type ID, tag, remark and background image. It contains only getters
 * and setters. Unlike ProviderInfo it does not implement Serializable, so it cannot be written
 * with Java object serialization as it stands.
 */
package com.entity;

/* 代理商类别实体类
 */
public class ProviderSortInfo {
	//代理商类别ID，主键
	private int 	providerSortID;	
	//代理商类别名称
	private String 	providerSortName;
	//入口URL
	private String 	enterPointURL;
	//所属小区ID
	private int 	communityID;
	//ImgUrl
	private String 	imgUrl;	
	//是否有效
	private boolean isEnable;	
	//U9中使用
	private boolean 	useInU9;	
	//PC网页中使用
	private boolean 	useInPc;	
	//移动页面中使用
	private boolean 	useInMo;
	//类型编号
	private String 	typeID;
	//标签
	private String tag;
	//用于发布在APP上的图片地址
	private String imgUrlMobile;
	//备注
	private String remark;
	//背景图
	private String backgroundURL;
	
	/**
	 * providerSortID and communityID read as 0 when not set.
	 */
	public int getProviderSortID() {
		return providerSortID;
	}
	public void setProviderSortID(int providerSortID) {
		this.providerSortID = providerSortID;
	}
	public String getProviderSortName() {
		return providerSortName;
	}
	public void setProviderSortName(String providerSortName) {
		this.providerSortName = providerSortName;
	}
	public String getEnterPointURL() {
		return enterPointURL;
	}
	public void setEnterPointURL(String enterPointURL) {
		this.enterPointURL = enterPointURL;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getBackgroundURL() {
		return backgroundURL;
	}
	public void setBackgroundURL(String backgroundURL) {
		this.backgroundURL = backgroundURL;
	}
	/**
	 * The boolean accessors use the is/set form; isEnable, useInU9, useInPc and useInMo all
	 * default to false until set.
	 */
	public boolean isEnable() {
		return isEnable;
	}
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}
	public int getCommunityID() {
		return communityID;
	}
	public void setCommunityID(int communityID) {
		this.communityID = communityID;
	}
	public boolean isUseInU9() {
		return useInU9;
	}
	public void setUseInU9(boolean useInU9) {
		this.useInU9 = useInU9;
	}
	public boolean isUseInPc() {
		return useInPc;
	}
	public void setUseInPc(boolean useInPc) {
		this.useInPc = useInPc;
	}
	public boolean isUseInMo() {
		return useInMo;
	}
	public void setUseInMo(boolean useInMo) {
		this.useInMo = useInMo;
	}
	public String getTypeID() {
		return typeID;
	}
	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * imgUrlMobile is kept separate from imgUrl; each accessor pair reads or writes only its own
	 * field.
	 */
	public String getImgUrlMobile() {
		return imgUrlMobile;
	}
	public void setImgUrlMobile(String imgUrlMobile) {
		this.imgUrlMobile = imgUrlMobile;
	}
	
}
