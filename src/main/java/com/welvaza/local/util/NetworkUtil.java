/*
 * Answers connectivity questions from the system ConnectivityManager, and from TelephonyManager
 * for roaming. Each static method queries current state on every call and keeps nothing between
 * calls. Missing network info makes the boolean checks return false and getNetworkState return -1.
 */
package com.welvaza.local.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 查看网络连接情况的工具类
 */
public class NetworkUtil {
	/**
	 * This checks the mobile network even when another network is the active one.
	 */
	public static boolean isMobileNetworkAvailable(Context context) {
		boolean mobileNetworkAvailable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return mobileNetworkAvailable;
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((networkInfo != null) && (networkInfo.isAvailable())
				&& (networkInfo.isConnected()))
			mobileNetworkAvailable = true;
		return mobileNetworkAvailable;
	}

	/**
	 * True only when the active network is mobile and the telephony service reports roaming;
	 * roaming while another network type is active reads false.
	 */
	public static boolean isNetworkRoaming(Context context) {
		boolean isRoaming = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return isRoaming;
		NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		if ((networkInfo != null)
				&& (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if ((telephonyManager != null)
					&& (telephonyManager.isNetworkRoaming()))
				isRoaming = true;
		}
		return isRoaming;
	}

	/**
	 * True only when the active network is connected and is Wi-Fi.
	 */
	public static boolean isWifiNetworkAvailable(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean wifiNetworkAvailable = false;
		if ((networkInfo == null) || (!networkInfo.isConnected()))
			return wifiNetworkAvailable;
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			wifiNetworkAvailable = true;
		return wifiNetworkAvailable;
	}

	/**
	 * Returns the ConnectivityManager type constant of the connected active network, such as
	 * TYPE_WIFI, or -1 when none is connected.
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		int networkType = -1;
		if (activeInfo != null && activeInfo.isConnected()) {
			networkType = activeInfo.getType();
		}
		return networkType;
	}
	 
	/**
	 * 检查网络
	 */
	public static boolean checkNetwork(Context context) {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (manager != null) {
			info = manager.getActiveNetworkInfo();
			if (info != null && info.isAvailable())
				flag = true;
		}
		return flag;
	}
}
