package com.entity;

/**
 * 登录历史：用户名（即IP）和密码
 */
public class User {
	private String userName;
	private String userPwd;

	public User(String userName, String userPwd) {
		this.userName = userName;
		this.userPwd = userPwd;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPwd() {
		return userPwd;
	}
}
