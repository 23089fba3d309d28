/*
 * Data holder for one pending purchased item: buying and shopping IDs, quantity, date and
 * requested send time, delivery flag, provider and category, and the merchandise's ID, name,
 * price, unit and image path. It has only getters and setters and does not implement Serializable.
 */
package com.entity;

public class WaitDealMerInfo {
	private int buyingId;
	private String buyingRemark;
	private int shoppingId;
	private int shoppingQty;
	/**
	 * The shopping date and requested send time are kept as raw strings and are not parsed
	 * anywhere in this class.
	 */
	private String shoppingDate;
	private String questSendTime;
	/**
	 * deliver defaults to false until setDeliver is called.
	 */
	private boolean deliver;
	private String providerId;
	private String providerName;
	public String getProviderId() {
		return providerId;
	}
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	/**
	 * providerSortId is declared further down. Java lets accessors refer to a field declared after
	 * them, so the order of fields here has no effect.
	 */
	public int getProviderSortId() {
		return providerSortId;
	}
	public boolean isDeliver() {
		return deliver;
	}
	public void setDeliver(boolean deliver) {
		this.deliver = deliver;
	}
	public void setProviderSortId(int providerSortId) {
		this.providerSortId = providerSortId;
	}
	private int providerSortId;
	private String merchandiseId;
	private String merchandiseName;
	/**
	 * The price is a double and the quantity an int; nothing here multiplies them into a line
	 * total.
	 */
	private double merchandisePrice;
	private String merchandiseUnit;
	private String merchandiseImagePath;
	public int getBuyingId() {
		return buyingId;
	}
	public void setBuyingId(int buyingId) {
		this.buyingId = buyingId;
	}
	public String getBuyingRemark() {
		return buyingRemark;
	}
	public void setBuyingRemark(String buyingRemark) {
		this.buyingRemark = buyingRemark;
	}
	public int getShoppingId() {
		return shoppingId;
	}
	public void setShoppingId(int shoppingId) {
		this.shoppingId = shoppingId;
	}
	public int getShoppingQty() {
		return shoppingQty;
	}
	public void setShoppingQty(int shoppingQty) {
		this.shoppingQty = shoppingQty;
	}
	public String getShoppingDate() {
		return shoppingDate;
	}
	public void setShoppingDate(String shoppingDate) {
		this.shoppingDate = shoppingDate;
	}
	public String getQuestSendTime() {
		return questSendTime;
	}
	public void setQuestSendTime(String questSendTime) {
		this.questSendTime = questSendTime;
	}
	public String getMerchandiseId() {
		return merchandiseId;
	}
	public void setMerchandiseId(String merchandiseId) {
		this.merchandiseId = merchandiseId;
	}
	public String getMerchandiseName() {
		return merchandiseName;
	}
	public void setMerchandiseName(String merchandiseName) {
		this.merchandiseName = merchandiseName;
	}
	public double getMerchandisePrice() {
		return merchandisePrice;
	}
	public void setMerchandisePrice(double merchandisePrice) {
		this.merchandisePrice = merchandisePrice;
	}
	public String getMerchandiseUnit() {
		return merchandiseUnit;
	}
	public void setMerchandiseUnit(String merchandiseUnit) {
		this.merchandiseUnit = merchandiseUnit;
	}

	public String getMerchandiseImagePath() {
		return merchandiseImagePath;
	}

	public void setMerchandiseImagePath(String merchandiseImagePath) {
		this.merchandiseImagePath = merchandiseImagePath;
	}

	
}
