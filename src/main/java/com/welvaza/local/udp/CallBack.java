/*
 * Callback that passes received bytes to onReceive, plus five distinct int type codes.
 */
package com.welvaza.local.udp;

public interface CallBack {
	
	int TYPE_DEVICE_LIST = 1;
	int TYPE_SCENE_LIST = 2;
	int TYPE_LOGIN = 3;
	int TYPE_CONTROL_ELE = 4;
	int TYPE_CONTROL_SCENE = 5;
	
	public void onReceive(byte[] b);
}
