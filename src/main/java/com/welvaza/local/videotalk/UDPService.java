package com.welvaza.local.videotalk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 后台服务：UDPSocket 的接收线程、对讲时的唤醒锁、一户多机的分机登记线程
 */
public class UDPService extends Service {
	public static Context context;
	private static PowerManager.WakeLock wakeLock;
	private ExtensionRegisterThread registerThread;
	private final ServicesBinder binder = new ServicesBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		new Thread(new UDPSocket()).start();
		binder.startExtensionRegisterThread();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private class ServicesBinder extends Binder implements IServicesBinder {
		@Override
		public boolean startExtensionRegisterThread() {
			if (registerThread != null) {
				registerThread.interrupt();
			}
			String remoteIp = getSharedPreferences("login", MODE_PRIVATE).getString("remoteIp", null);
			if (remoteIp == null) {
				return false;
			}
			registerThread = new ExtensionRegisterThread(UDPService.this, remoteIp);
			registerThread.start();
			return true;
		}
	}

	/**
	 * 来电时点亮屏幕并保持唤醒，直到 releaseLock
	 */
	public static synchronized void acquireLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "UDPService:call");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public static synchronized void releaseLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
