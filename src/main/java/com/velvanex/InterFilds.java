package com.velvanex;

/**
 * 值定义
 */
public class InterFilds {
	/**
	 * 地址
	 */
	public static final String WebserviceAddress = "/WebService/SysOpen_V2.asmx";

	/**
	 * 布防webservice地址
	 */
	public static final String ALARMWS = "/webservice/U_home2Service.asmx";

	/**
	 * namespace
	 */
	public static final String NAMESPACE = "http://vendor-one.example/";

	/**
	 * 布防 namespace
	 */
	public static final String NAMESPACE2 = "http://vendor-two.example/";
	/**
	 * 缩略图 URL
	 */
	public static final String BREVIARYURL = "/WebService/Aspx/GetThumbnail.aspx";// 获取，保存截图

}
