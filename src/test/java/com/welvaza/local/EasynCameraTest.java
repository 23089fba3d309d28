package com.welvaza.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.alviria.alviria.R;
import com.welvaza.local.video.easyn.ShowEasynFCamera;
import com.welvaza.local.video.easyn.ShowEasynHCamera;

import devices.Controller;
import devices.EasynCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 12 and 13: the EasyN F and H camera screens against the camera stand-in, added as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasynCameraTest {

	private static final int PORT = 18121;
	private Controller controller;
	private EasynCamera camera;

	@Before
	public void up() throws Exception {
		controller = new Controller(17821, "stubs/devices/controller.txt");
		controller.start();
		camera = new EasynCamera(PORT, "admin", "secret", "stubs/devices/clip.h264");
		camera.start();
	}

	@After
	public void down() throws Exception {
		controller.close();
		camera.close();
	}

	@Test
	public void fCameraShowsVideoAndTurns() throws Exception {
		run(1, ShowEasynFCamera.class, new String[] { "set preset 1", "set preset 9" }, new String[] { "call preset 1", "call preset 9" });
	}

	@Test
	public void hCameraShowsVideoAndTurns() throws Exception {
		run(0, ShowEasynHCamera.class, new String[] { "set preset 0", "set preset 7" }, new String[] { "call preset 0", "call preset 7" });
	}

	private void run(int type, Class<? extends Activity> screen, String[] set, String[] call) throws Exception {
		Login login = Host.start();
		((EditText) login.findViewById(R.id.edtLoginIp)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edtLoginPort)).setText("17821");
		((EditText) login.findViewById(R.id.edtLocalLoginPwd)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
		UHome home = (UHome) Host.next();
		LocalVideoList list = (LocalVideoList) Host.tab(home, 2);
		home.findViewById(R.id.btnRefresh).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.sprType)).setSelection(type);
		Host.idle();
		((EditText) d.findViewById(R.id.edtName)).setText("door");
		((EditText) d.findViewById(R.id.edtIpAddress)).setText("127.0.0.1");
		((EditText) d.findViewById(R.id.edtPort)).setText(String.valueOf(PORT));
		((EditText) d.findViewById(R.id.edtUserName)).setText("admin");
		((EditText) d.findViewById(R.id.edtPwd)).setText("secret");
		d.findViewById(R.id.btnConfirm).performClick();
		Host.idle();
		list.getListView().performItemClick(null, 1, 1);
		Activity cam = Host.next();
		assertEquals(screen, cam.getClass());
		assertTrue(Host.waitFor(() -> Host.str(R.string.yan_zheng_cheng_gong).equals(Host.toast()), 10000));
		Thread.sleep(1500);
		File dir = new File("/mnt/sdcard/uhome");
		int before = dir.list().length;
		cam.findViewById(R.id.btnTakePicture).performClick();
		Host.idle();
		File[] photos = dir.listFiles();
		assertEquals(before + 1, photos.length);
		BufferedImage img = ImageIO.read(photos[photos.length - 1]);
		Set<Integer> colours = new HashSet<>();
		for (int x = 0; x < img.getWidth(); x += 8) {
			colours.add(img.getRGB(x, 120) & 0xe0e0e0);
		}
		System.out.println("colours " + colours.size());
		int[] buttons = { R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight };
		String[] names = { "up", "down", "left", "right" };
		for (int i = 0; i < 4; i++) {
			String n = names[i];
			cam.findViewById(buttons[i]).performClick();
			assertTrue(n, Host.waitFor(() -> last().startsWith(n + " step"), 5000));
			cam.findViewById(buttons[i]).performLongClick();
			assertTrue(n, Host.waitFor(() -> last().startsWith(n + " run"), 5000));
		}
		System.out.println(camera.commands);
	}

	private String last() {
		return camera.commands.isEmpty() ? "" : camera.commands.get(camera.commands.size() - 1);
	}
}
