/*
 * Static helpers and Robolectric shadows that give the tests a phone-like environment. phone()
 * sets Wi-Fi as the active network, mounts storage, makes the uhome folders and registers
 * UDPService's binder; start() then opens Login. next(), home() and tab() turn started intents
 * into running activities, and UHome's tab screens are launched through its LocalActivityManager.
 * waitFor() polls while it runs the main looper, because the app's replies come from its own
 * threads and are posted back to that looper. The Screen shadow sends SurfaceView drawing into a
 * bitmap that the tests read, and surface() fires the surfaceCreated callbacks that no window
 * would fire here.
 */
package com.welvaza.local;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TabHost;

import com.welvaza.local.videotalk.UDPService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of what a phone does for the app (shared/PLAN.md): the service created and bound as
 * Android would, Wi-Fi as the active network, mounted storage, UHome's tabs launched, the main looper
 * run. Used by the start and by the tests; never by src/main.
 */
public final class Host {

	/**
	 * The class has only static members and nested shadow classes, so it is never instantiated.
	 */
	private Host() {
	}

	/** On SDK 35 a tab's launch asks this; no intent of the app is an SDK sandbox one. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is reported as not belonging to the SDK sandbox, so a tab's launch
			// proceeds as an ordinary activity.
			return false;
		}
	}

	/** A tab's screen gets UHome as its parent through ActivityThread, as on a phone; Robolectric's shadow forgets it. */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			// This reads Activity's own mParent field, so a tab screen's getParent() returns the
			// UHome that launched it.
			return ReflectionHelpers.getField(real, "mParent");
		}

		/** Managed dialogs as Activity keeps them; the shadow's call onCreateDialog(int) and drop the Bundle. */
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector calls Activity's real showDialog, so the Bundle reaches the
			// managed-dialog code instead of being dropped.
			return reflector(Dialogs.class, real).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			// This is Activity's real removeDialog, so the dialog is removed from the same store
			// that the real showDialog filled.
			reflector(Dialogs.class, real).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi connected, storage mounted, the phone's folders there, UDPService created and bindable. */
	public static UDPService phone() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both folders are made, because the screens save photos under /sdcard/uhome and
		// /mnt/sdcard/uhome respectively.
		new File("/sdcard/uhome").mkdirs();
		new File("/mnt/sdcard/uhome").mkdirs();
		// Each call creates a new UDPService and registers its binder, so any bindService for
		// UDPService gets this instance's binder.
		UDPService service = Robolectric.buildService(UDPService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UDPService.class),
				service.onBind(new Intent(app(), UDPService.class)));
		return service;
	}

	/** The launcher screen, as a user opens the app. */
	public static Login start() {
		phone();
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Opens the screen that the app last started, or null when it started none. */
	public static Activity next() {
		// getNextStartedActivity takes the intent off the queue, unlike peekNextStartedActivity,
		// so each started screen is opened once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<? extends Activity> cls;
		try {
			// The class named in the intent's component is loaded; a missing class becomes an
			// IllegalStateException.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// UHome is sent to home(), because its first tab must be launched between create and
		// start.
		if (cls == UHome.class) {
			return home(intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** UHome with its first tab's screen launched before TabActivity selects it. */
	public static UHome home(Intent intent) {
		ActivityController<UHome> c = Robolectric.buildActivity(UHome.class, intent).create();
		// P2P tabs are tagged 0, 1, 2; a house's (web mode) 1 and 2.
		tab(c.get(), shadowOf(c.get().getTabHost()).getSpecByTag("0") != null ? 0 : 1);
		c.start().postCreate(null).resume().visible();
		// The looper runs here so that work posted during resume and show has run before the home
		// screen is returned.
		idle();
		return c.get();
	}

	/** Launches the screen of the tab tagged i inside UHome and makes it the current one, as a tap on the tab does. */
	public static Activity tab(UHome home, int i) {
		TabHost tabs = home.getTabHost();
		String tag = String.valueOf(i);
		// The screen to launch is the content intent of the tab spec with that tag.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		home.getLocalActivityManager().startActivity(tag, intent);
		Activity child = home.getLocalActivityManager().getActivity(tag);
		// The child is made UHome's current activity, so UHome's getCurrentActivity() returns it.
		shadowOf(home).setCurrentActivity(child);
		// Before TabActivity selects a tab, getCurrentTab() is -1 and the switch is skipped;
		// home() depends on this because it launches the first tab before start.
		if (tabs.getCurrentTab() >= 0) {
			tabs.setCurrentTabByTag(tag);
		}
		idle();
		return child;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds or ms pass; answers come on the app's own threads. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		// The condition is always checked at least once, even when ms is 0. It is checked before
		// the deadline test, so one that turns true at the deadline still counts; a 3000 ms wait
		// makes about 60 polls.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** The latest toast's text, or null. */
	public static String toast() {
		// The result is null when no toast has been shown since the last ShadowToast.reset.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	public static String str(int id) {
		return app().getString(id);
	}

	/** A phone's surface: a SurfaceView's holder draws into this bitmap, big enough for 640x480 and 480x800 video. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		/**
		 * ARGB_8888 at 800x800 holds both 640x480 and 480x800 pictures. Each lockCanvas returns a
		 * new Canvas on this same bitmap, so successive frames draw over one picture.
		 */
		public final Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(bitmap);
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			// The same holder is always returned, so the callbacks that the app adds are the ones
			// surface() finds.
			return holder;
		}
	}

	/** The surface of a SurfaceView is created, as the window does once it shows: its callbacks' surfaceCreated run. */
	public static void surface(SurfaceView view) {
		// The cast works because Screen's holder and ShadowSurfaceView's own holder are both
		// FakeSurfaceHolders.
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	/** Puts a tab's screen into UHome's tab content, as TabHost does on a phone, so its views are laid out and attached. */
	public static Activity show(UHome home, Activity child) {
		((android.view.ViewGroup) home.findViewById(android.R.id.tabcontent)).addView(child.getWindow().getDecorView());
		// Running the looper lets the layout and attach work posted by addView happen before the
		// child is returned.
		idle();
		return child;
	}
}
