/*
 * Sends the registration packet built by UDPProtocol to one remote address about once a minute,
 * skipping the send whenever the device is not on Wi-Fi, until the thread is interrupted.
 */
package com.welvaza.local.videotalk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.welvaza.local.util.NetworkUtil;

public class ExtensionRegisterThread extends Thread
{
	private String remoteIP = null;
	private Context mContext = null;
	public ExtensionRegisterThread(Context context,String remoteIP)
	{
		this.remoteIP = remoteIP;
		this.mContext = context;
	}
	
	@Override
	public void run()
	{
		try
		{
			UDPProtocol protocol = new UDPProtocol();
			byte[] data = protocol.extensionRegister();
			
			while(!isInterrupted())
			{
				//手机断开wifi之后，不再发送自动添加分机命令
				if(NetworkUtil.getNetworkState(mContext) == ConnectivityManager.TYPE_WIFI)
					UDPSocket.sendUdpData(remoteIP,UDPSocket.PORT,data);
				Thread.sleep(60000);	
			}		
		}
		catch(Exception e)
		{
			// An interrupt during the sleep lands here and is the normal way out; any other
			// exception also ends the loop.
			Log.v("ExtensionRegisterThread", "分机登记线程结束!");
		}
	}
}
