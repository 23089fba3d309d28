/*
 * Carries the outcome of submitting a cart: a success flag that defaults to false, plus the
 * accompanying result text.
 */
package com.entity;

public class SubmitCartInfo {

	private boolean isResultSuccess;
	private String  resultText;
	
	public boolean isResultSuccess() {
		return isResultSuccess;
	}
	public void setResultSuccess(boolean isResultSuccess) {
		this.isResultSuccess = isResultSuccess;
	}
	public String getResultText() {
		return resultText;
	}
	public void setResultText(String resultText) {
		this.resultText = resultText;
	}
	
}
