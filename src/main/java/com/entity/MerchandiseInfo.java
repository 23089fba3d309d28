/*
 * Holds one merchandise item as a Serializable bean whose setters store values unchanged. Only
 * price, sort ID and the recommendation flag are primitives, defaulting to 0.0, 0 and false; the
 * rest are strings that stay null until set.
 */
package com.entity;

import java.io.Serializable;

public class MerchandiseInfo implements Serializable {

	private static final long serialVersionUID = -3962173600642300148L;
	private String merchandiseId;

	private String merchandiseName;

	private String merchandiseBrand;

	private String merchandiseModel;

	/**
	 * The price is a binary double, so decimal amounts are stored approximately and sums can show
	 * rounding: 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private double merchandisePrice;

	private String merchandiseUnit;

	/**
	 * The count is text while the sort ID is an int; arithmetic on the count needs a parse first.
	 */
	private String merchandiseCount;

	private String merchandiseImagePath;

	private boolean isRecomment;

	private String remark;

	private int merchandiseSortID;
	
	private String providerID;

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

	public String getMerchandiseBrand() {
		return merchandiseBrand;
	}

	public void setMerchandiseBrand(String merchandiseBrand) {
		this.merchandiseBrand = merchandiseBrand;
	}

	public String getMerchandiseModel() {
		return merchandiseModel;
	}

	public void setMerchandiseModel(String merchandiseModel) {
		this.merchandiseModel = merchandiseModel;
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

	public String getMerchandiseCount() {
		return merchandiseCount;
	}

	public void setMerchandiseCount(String merchandiseCount) {
		this.merchandiseCount = merchandiseCount;
	}

	public String getMerchandiseImagePath() {
		return merchandiseImagePath;
	}

	public void setMerchandiseImagePath(String merchandiseImagePath) {
		this.merchandiseImagePath = merchandiseImagePath;
	}

	/**
	 * The boolean accessors are named isRecomment and setRecomment, so bean tools see the property
	 * as "recomment".
	 */
	public boolean isRecomment() {
		return isRecomment;
	}

	public void setRecomment(boolean isRecomment) {
		this.isRecomment = isRecomment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getMerchandiseSortID() {
		return merchandiseSortID;
	}

	public void setMerchandiseSortID(int merchandiseSortID) {
		this.merchandiseSortID = merchandiseSortID;
	}

	public String getProviderID() {
		return providerID;
	}

	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}
}
