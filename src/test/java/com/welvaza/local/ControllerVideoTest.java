/*
 * Drives the app in Robolectric against a Controller on local port 7805 and checks what
 * LocalShowVideo shows. The first test logs in, opens the camera list's first entry, and checks
 * that the clip's colour bars reach the SurfaceView's bitmap and the saved JPEG. It then checks
 * that a second viewer gets a busy toast. The second test starts the Controller without a clip and
 * checks the toasts for a refusal, a wrong password and no answer at all. The two tests share the
 * controller field, which close() shuts after each one; answer() opens a LocalShowVideo straight
 * from an EquipmentInfo and returns its toast, and clips() compares six sampled pixels with BARS.
 */
package com.welvaza.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.SurfaceView;
import android.widget.EditText;

import com.alviria.alviria.R;
import com.entity.EquipmentInfo;

import devices.Controller;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** The controller's own camera (LocalShowVideo from the camera list's built-in entry). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Screen.class)
public class ControllerVideoTest {

	/**
	 * The same port is typed into the login form and given to every Controller, so the app always
	 * talks to the instance that the test started.
	 */
	static final int PORT = 7805;
	static final String DATA = "stubs/devices/controller.txt";
	/** testsrc's bars, as the clip (stubs/native/build.sh) shows them at y 150: x 120, 200 ... 520. */
	static final int[] BARS = { Color.CYAN, Color.MAGENTA, Color.BLUE, Color.YELLOW, Color.GREEN, Color.RED };
	/**
	 * Each test assigns this before starting it, and close() shuts it after the test, so the next
	 * test can open the same PORT again.
	 */
	private Controller controller;

	@After
	public void close() {
		controller.close();
	}

	@Test
	public void controllerEntryDrawsTheClipAndItsPhotoIsTheClips() throws Exception {
		// This is the four-argument form, with the clip file and 8800, the same video port that
		// answer() puts into its EquipmentInfo.
		controller = new Controller(PORT, DATA, "stubs/devices/clip.h264", 8800);
		controller.start();
		// Taken before anything is saved. The photo filter keeps only names that sort at or after
		// start + ".jpg"; for names with the same number of digits this is numeric order, so start
		// 5000 keeps 5123.jpg and drops 4999.jpg.
		long start = System.currentTimeMillis();
		Login login = Host.start();
		((EditText) login.findViewById(R.id.edtLoginIp)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edtLoginPort)).setText(String.valueOf(PORT));
		((EditText) login.findViewById(R.id.edtLocalLoginPwd)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		// The login answer arrives on another thread, so waitFor keeps running the main looper
		// until Login has started its next screen.
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 5000));
		// Host.next() builds UHome with its first tab, and Host.tab then launches the screen of
		// the tab tagged 2, which the test casts to LocalVideoList.
		LocalVideoList cameras = (LocalVideoList) Host.tab((UHome) Host.next(), 2);
		shadowOf(cameras.getListView()).performItemClick(0);
		// Built from the intent that the item click started, and setup() runs it through to
		// resumed.
		ActivityController<LocalShowVideo> video = Robolectric
				.buildActivity(LocalShowVideo.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
		SurfaceView surface = video.get().findViewById(R.id.surface);
		// No window creates the surface under Robolectric, so the surfaceCreated callbacks run
		// only when Host.surface calls them.
		Host.surface(surface);
		// This is the Screen shadow's 800x800 bitmap. Every lockCanvas on this view draws into it,
		// so the test reads what the app drew.
		Bitmap screen = ((Host.Screen) Shadow.extract(surface)).bitmap;
		assertTrue(Host.waitFor(() -> clips(screen), 8000));

		video.get().findViewById(R.id.btnTakePicture).performClick();
		// The snapshot must raise the R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia toast within
		// 3 s before the file is looked for.
		assertTrue(Host.waitFor(() -> Host.str(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia).equals(Host.toast()), 3000));
		File[] photos = new File("/sdcard/uhome").listFiles((d, n) -> n.compareTo(start + ".jpg") >= 0);
		byte[] jpeg = Files.readAllBytes(photos[0].toPath());
		photos[0].delete();
		// The decoded JPEG must pass the same six-point check as the screen, so the photo holds
		// the clip's picture and is not a blank frame.
		assertTrue(clips(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));

		// a second viewer while the clip streams
		assertEquals(Host.str(R.string.zhong_kong_ji_zheng_mang), answer(PORT, "123456"));
		// The activity is torn down before close() shuts the controller.
		video.pause().stop().destroy();
	}

	@Test
	public void otherAnswersAndNoAnswerCloseTheScreenWithTheirToast() throws Exception {
		controller = new Controller(PORT, DATA); // no clip: no camera
		controller.start();
		Host.phone();
		// With the right password but no clip, the expected toast is R.string.ju_jue_lian_jie.
		assertEquals(Host.str(R.string.ju_jue_lian_jie), answer(PORT, "123456"));
		assertEquals(Host.str(R.string.shi_pin_yan_zheng_cuo_wu), answer(PORT, "654321"));
		try (DatagramSocket silent = new DatagramSocket()) {
			// The socket is bound but never answers, so answer() waits up to 7 s for the
			// no-connection toast; try-with-resources frees the port afterwards.
			assertEquals(Host.str(R.string.zhong_kong_jie_wei_neng_lian_jie_shang), answer(silent.getLocalPort(), "123456"));
		}
	}

	/** The toast a LocalShowVideo of the controller at port gets. */
	private static String answer(int port, String pwd) {
		EquipmentInfo e = new EquipmentInfo();
		e.setType("TCP");
		e.setIp("127.0.0.1");
		e.setPort(port);
		e.setVideoPort(8800);
		e.setPwd(pwd);
		ActivityController<LocalShowVideo> c = Robolectric
				.buildActivity(LocalShowVideo.class, new Intent().putExtra("equipInfo", e)).setup();
		// Reset after setup, so a toast left by an earlier answer() call cannot satisfy the wait
		// below at once.
		ShadowToast.reset();
		Host.surface(c.get().findViewById(R.id.surface));
		// The result is ignored; if no toast comes within 7 s, toast() returns null and the
		// caller's assertEquals fails.
		Host.waitFor(() -> Host.toast() != null, 7000);
		c.destroy();
		// ShadowToast keeps the text after destroy, so reading it here still gives this attempt's
		// toast.
		return Host.toast();
	}

	/** Whether the picture shows testsrc's bars. */
	private static boolean clips(Bitmap b) {
		for (int i = 0; i < BARS.length; i++) {
			// Sampled at y 150 and x = 120 + 80i, which gives 120, 200, 280, 360, 440 and 520 for
			// the six bars.
			int p = b.getPixel(120 + 80 * i, 150);
			// The colour distance is the sum of absolute channel differences and must stay within
			// 60; for example, (10, 250, 240) against cyan (0, 255, 255) gives 10 + 5 + 15 = 30,
			// which passes.
			if (Math.abs(Color.red(p) - Color.red(BARS[i])) + Math.abs(Color.green(p) - Color.green(BARS[i]))
					+ Math.abs(Color.blue(p) - Color.blue(BARS[i])) > 60) {
				return false;
			}
		}
		return true;
	}
}
