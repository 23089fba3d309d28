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
	 * Type 0 is ConnectivityManager.TYPE_MOBILE. This checks the mobile network even when another
	 * network is the active one.
	 */
	public static boolean isMobileNetworkAvailable(Context paramContext) {
		boolean mobileNetworkAvailable = false;
		ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (localConnectivityManager == null)
			return mobileNetworkAvailable;
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getNetworkInfo(0);
		if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable())
				&& (localNetworkInfo.isConnected()))
			mobileNetworkAvailable = true;
		return mobileNetworkAvailable;
	}

	/**
	 * True only when the active network is mobile and telephony reports roaming; on Wi-Fi it is
	 * always false.
	 */
	public static boolean isNetworkRoaming(Context paramContext) {
		boolean isRoaming = false;
		ConnectivityManager localConnectivityManager = (ConnectivityManager) paramContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (localConnectivityManager == null)
			return isRoaming;
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getActiveNetworkInfo();
		if ((localNetworkInfo != null)
				&& (localNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			TelephonyManager localTelephonyManager = (TelephonyManager) paramContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if ((localTelephonyManager != null)
					&& (localTelephonyManager.isNetworkRoaming()))
				isRoaming = true;
		}
		return isRoaming;
	}

	/**
	 * True only when the active network is Wi-Fi and connected.
	 */
	public static boolean isWifiNetworkAvailable(Context paramContext) {
		NetworkInfo localNetworkInfo = ((ConnectivityManager) paramContext
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean WifiNetworkAvailable = false;
		if ((localNetworkInfo == null) || (!localNetworkInfo.isConnected()))
			return WifiNetworkAvailable;
		if (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			WifiNetworkAvailable = true;
		return WifiNetworkAvailable;
	}

	/**
	 * Returns the ConnectivityManager TYPE_* of the active connected network, or -1 when there is
	 * none.
	 */
	public static int getNetworkState(Context paramContext) {
		ConnectivityManager connMgr = (ConnectivityManager) paramContext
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
		// Uses isAvailable rather than isConnected, so it can return true while a connection is
		// still being set up.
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
