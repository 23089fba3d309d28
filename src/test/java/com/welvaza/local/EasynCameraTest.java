/*
 * Runs the app's ShowEasynFCamera and ShowEasynHCamera screens against an EasynCamera on port
 * 18121 and a Controller on 17821, which up() starts before each test and down() closes after it.
 * Both tests call run(), which logs in, adds the camera through the camera list's add dialog and
 * opens it. It then checks the verification toast, a stream restart, a snapshot compared with
 * frames decoded from the clip, pan and tilt commands, preset setting and calling, and the failure
 * toasts. expect() reads the commands that the camera logged and clears them, so each check sees
 * only commands sent after the previous one. clipFrames() decodes the clip with DecodeRegister for
 * the photo comparison.
 */
package com.welvaza.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.Spinner;

import com.alviria.alviria.R;
import com.entity.EquipmentInfo;
import com.welvaza.DecodeRegister;
import com.welvaza.local.video.easyn.ShowEasynFCamera;
import com.welvaza.local.video.easyn.ShowEasynHCamera;

import devices.Controller;
import devices.EasynCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The EasyN F and H camera screens against the camera stand-in, added as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasynCameraTest {

	private static final int PORT = 18121;
	/** Characters that a URL's query reserves, as a user may put them in a camera's password. */
	private static final String PASSWORD = "se&c ret#";
	private Controller controller;
	private EasynCamera camera;

	@Before
	public void up() throws Exception {
		controller = new Controller(17821, "stubs/devices/controller.txt");
		controller.start();
		camera = new EasynCamera(PORT, "admin", PASSWORD, "stubs/devices/clip.h264");
		camera.start();
	}

	@After
	public void down() throws Exception {
		controller.close();
		camera.close();
	}

	@Test
	public void fCameraShowsVideoTurnsAndKeepsPresets() throws Exception {
		camera.cut = 58; // each part's length text comes in two pieces
		// Spinner item 1 adds the F kind, which has nine presets; R.string.lian_jie_chao_shi is
		// the toast expected when the camera fails.
		run(1, ShowEasynFCamera.class, 9, R.string.lian_jie_chao_shi);
	}

	@Test
	public void hCameraShowsVideoTurnsAndKeepsPresets() throws Exception {
		camera.cut = 6; // each part's 20-byte head comes in two pieces
		// Spinner item 0 adds the H kind, which has eight presets numbered from 0;
		// R.string.lian_jie_chu_cuo is its failure toast.
		run(0, ShowEasynHCamera.class, 8, R.string.lian_jie_chu_cuo);
	}

	/** Login, camera tab, add the camera of spinner item type, open it; presets 1-9 of the F kind are 0-7 on the H kind. */
	private void run(int type, Class<? extends Activity> screen, int presets, int failed) throws Exception {
		Login login = Host.start();
		((EditText) login.findViewById(R.id.edtLoginIp)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edtLoginPort)).setText("17821");
		((EditText) login.findViewById(R.id.edtLocalLoginPwd)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 10000));
		UHome home = (UHome) Host.next();
		LocalVideoList list = (LocalVideoList) Host.tab(home, 2);
		// Tapping btnRefresh shows the add dialog that the latest-dialog lookup below takes and
		// fills in.
		home.findViewById(R.id.btnRefresh).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.sprType)).setSelection(type);
		// The looper runs so that the spinner's new selection is handled before the form's fields
		// are filled.
		Host.idle();
		// The values line up one-to-one with the field ids in the next array.
		String[] form = { "door", "127.0.0.1", String.valueOf(PORT), "admin", PASSWORD };
		int[] fields = { R.id.edtName, R.id.edtIpAddress, R.id.edtPort, R.id.edtUserName, R.id.edtPwd };
		for (int i = 0; i < form.length; i++) {
			((EditText) d.findViewById(fields[i])).setText(form[i]);
		}
		d.findViewById(R.id.btnConfirm).performClick();
		// The new camera is opened at list position 1, after the entry already at position 0.
		Activity cam = open(list, screen);
		assertTrue(Host.waitFor(() -> Host.str(R.string.yan_zheng_cheng_gong).equals(Host.toast()), 10000));

		// stopped and started again at once: the old stream ends, a new one takes its place
		camera.commands.clear();
		// A stop and an immediate restart; the camera must then log a new "stream" command, and
		// its stream count must settle at 1, which shows that the old stream ended.
		new Instrumentation().callActivityOnStop(cam);
		new Instrumentation().callActivityOnRestart(cam);
		expect("stream");
		assertTrue(Host.waitFor(() -> camera.streams.get() == 1, 5000));
		// The pause lets frames reach the screen before the snapshot.
		Thread.sleep(1000);

		// the photo is one of the clip's pictures, as the decoder makes them from the whole file
		File dir = new File("/mnt/sdcard/uhome");
		// File names are listed before the tap, so the snapshot is the one file not in this set;
		// get() throws if no new file appears.
		Set<String> before = new HashSet<>(Arrays.asList(dir.list()));
		cam.findViewById(R.id.btnTakePicture).performClick();
		File photo = Arrays.stream(dir.listFiles()).filter(f -> !before.contains(f.getName())).findFirst().get();
		BufferedImage img = ImageIO.read(photo);
		photo.delete();
		// The starting value of 255 is the largest possible mean channel difference; each frame's
		// mean lowers it if smaller.
		double best = 255;
		for (byte[] frame : clipFrames()) {
			long sum = 0;
			// Every fourth pixel in both directions is sampled, which gives 160 x 120 points times
			// 3 channels, the divisor used below.
			for (int y = 0; y < 480; y += 4) {
				for (int x = 0; x < 640; x += 4) {
					// Decoder output is two little-endian bytes per pixel, read as 5-6-5 RGB and
					// widened by shifting: v 0xF800 gives red 248, green 0, blue 0.
					int v = frame[(y * 640 + x) * 2] & 0xff | (frame[(y * 640 + x) * 2 + 1] & 0xff) << 8;
					int c = img.getRGB(x, y);
					sum += Math.abs((v >> 11 << 3) - (c >> 16 & 0xff)) + Math.abs(((v >> 5 & 63) << 2) - (c >> 8 & 0xff))
							+ Math.abs(((v & 31) << 3) - (c & 0xff));
				}
			}
			best = Math.min(best, sum / (160.0 * 120 * 3));
		}
		// The photo's mean difference from its closest decoded frame must be under 8 per channel.
		assertTrue("photo differs by " + best, best < 8);

		int[] buttons = { R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight };
		String[] names = { "up", "down", "left", "right" };
		for (int i = 0; i < 4; i++) {
			cam.findViewById(buttons[i]).performClick();
			// A click must send "<direction> step" and a long click "<direction> run" to the
			// camera.
			expect(names[i] + " step");
			cam.findViewById(buttons[i]).performLongClick();
			expect(names[i] + " run");
		}
		// F presets are numbered from 1 and H presets from 0, so the first button expects "set
		// preset 1:" on F and "set preset 0:" on H.
		int first = presets == 9 ? 1 : 0;
		String[] kinds = { "set_%s_pos", "call_%s_pos" };
		String[] nth = { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine" };
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < presets; i++) {
				cam.findViewById(k == 0 ? R.id.btnSetPos : R.id.btnCallPos).performClick();
				Activity panel = Host.next();
				// The panel's buttons are found by name, such as set_one_pos or call_nine_pos,
				// through the panel's resources.
				panel.findViewById(panel.getResources().getIdentifier(String.format(kinds[k], nth[i]), "id", panel.getPackageName())).performClick();
				expect((k == 0 ? "set preset " : "call preset ") + (first + i) + ":");
			}
		}

		// a wrong password, then the camera gone: the screen's toast, and it closes
		((EquipmentInfo) list.getListAdapter().getItem(1)).setPwd("wrong");
		// The first pass tries the wrong password while the camera runs, and its camera.close()
		// makes the second pass face no camera. Both passes must finish the screen with the same
		// failure toast.
		for (int k = 0; k < 2; k++) {
			ShadowToast.reset();
			Activity again = open(list, screen);
			assertTrue(Host.waitFor(again::isFinishing, 10000));
			assertEquals(Host.str(failed), Host.toast());
			camera.close();
		}
	}

	/** The pictures the decoder makes of the whole clip, fed in 1000-byte pieces. */
	private static List<byte[]> clipFrames() throws Exception {
		// The whole clip is fed in 1000-byte pieces, and the last piece is shorter: a 2500-byte
		// clip goes in as 1000, 1000 and 500 bytes.
		byte[] clip = Files.readAllBytes(Paths.get("stubs/devices/clip.h264"));
		List<byte[]> frames = new ArrayList<>();
		DecodeRegister decoder = new DecodeRegister();
		decoder.DecoderInit(0);
		for (int at = 0; at < clip.length; at += 1000) {
			// A new 640x480 buffer at 2 bytes per pixel is used for each piece, so frames already
			// kept are not overwritten.
			byte[] out = new byte[640 * 480 * 2];
			// A positive return counts as a decoded picture in out; the other pieces only advance
			// the decoder.
			if (decoder.DecoderNal(Arrays.copyOfRange(clip, at, Math.min(clip.length, at + 1000)), Math.min(1000, clip.length - at), out) > 0) {
				frames.add(out);
			}
		}
		decoder.DecoderRelease();
		return frames;
	}

	private Activity open(LocalVideoList list, Class<? extends Activity> screen) {
		// The looper runs first so the list includes the camera just added before position 1 is
		// clicked.
		Host.idle();
		list.getListView().performItemClick(null, 1, 1);
		Activity a = Host.next();
		assertEquals(screen, a.getClass());
		return a;
	}

	private void expect(String command) {
		// The command text is the failure message; the wait accepts any logged command that starts
		// with it.
		assertTrue(command, Host.waitFor(() -> camera.commands.stream().anyMatch(c -> c.startsWith(command)), 5000));
		// Clearing after each match means the next expect() sees only later commands.
		camera.commands.clear();
	}
}
