/*
 * Robolectric tests of the two video screens, ShowUdpVideo and ShowVideo, run against a PassServer
 * on the fixed UDP port 17900 and TCP port 18900, which serves stubs/devices/clip.h264. run()
 * starts the server and opens the screen through open(). It waits for the picture that the
 * Host.Screen shadow draws to show testsrc's bars, checked by clip(), then takes a photo and
 * checks the saved JPEG the same way. It then leaves through leave(), looks for the hang-up in the
 * server's steps, and repeats the call with a wrong password and with the server closed. The two
 * remaining tests need no server: one checks how ShowUdpVideo's ReceiveThread accepts fragments,
 * reading the private videoDataQueue by reflection, and the other checks the byte layout of
 * ChangeData packets.
 */
package com.welvaza.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alviria.alviria.R;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.welvaza.local.util.ChangeData;

import devices.PassServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The UDP and TCP video through the house's pass server (ShowUdpVideo, ShowVideo). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Screen.class)
public class PassServerVideoTest {

	/**
	 * The ports are fixed, unlike the free ports WebServiceTest picks. open() points the house's
	 * UDP port and the camera's video port at them.
	 */
	static final int UDP = 17900, TCP = 18900;
	/** testsrc's bars, as a 640x480 picture of the clip shows them at y 150: x 120, 200 ... 520. */
	static final int[] BARS = { Color.CYAN, Color.MAGENTA, Color.BLUE, Color.YELLOW, Color.GREEN, Color.RED };
	/**
	 * The server is kept in a field so that close() still shuts it after each test when an
	 * assertion stops run() early.
	 */
	private PassServer server;

	@After
	public void close() {
		// The field is null in the fragment and packet tests, which start no server.
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void udpCameraDrawsTheClipTakesAPhotoAndHangsUp() throws Exception {
		// The server gets no TCP port (0), and the picture is expected to be 480 wide and 800
		// high, so clip() scales its sample points to that size.
		run(ShowUdpVideo.class, 0, 480, 800, "hang-up from");
	}

	@Test
	public void showVideoDrawsTheClipOverTcpTakesAPhotoAndHangsUp() throws Exception {
		// ShowVideo gets the server's TCP port and a 640x480 picture, where clip()'s sample points
		// need no scaling.
		run(ShowVideo.class, TCP, 640, 480, "TCP hang-up");
	}

	/**
	 * tcp is the PassServer's TCP video port, w and h are the size the drawn picture must have,
	 * and hangUp is the prefix of the server step that shows the hang-up arrived.
	 */
	private void run(Class<? extends Activity> screen, int tcp, int w, int h, String hangUp) throws Exception {
		// The server's password 123456 is the one open() passes as the DDNS password in the good
		// case; the wrong-password case passes 654321.
		server = new PassServer(UDP, "123456", "stubs/devices/clip.h264", tcp);
		server.start();
		Host.phone();
		// The time is taken before the screen opens so that the photo filter below finds only
		// files saved during this run.
		long start = System.currentTimeMillis();
		ActivityController<? extends Activity> c = open(screen, "123456");
		assertTrue(Host.waitFor(() -> Host.str(R.string.jie_shou_shi_pin).equals(Host.toast()), 5000));
		// The bitmap is read once and then polled by reference, so later checks see new frames
		// only if the shadow keeps drawing into this same Bitmap.
		Bitmap picture = ((Host.Screen) Shadow.extract(c.get().findViewById(R.id.surface))).bitmap;
		assertTrue(Host.waitFor(() -> clip(picture, w, h), 8000));
		// The photo toast is checked at once after the click, with no wait, so the save must
		// finish within the click.
		c.get().findViewById(R.id.btnTakePicture).performClick();
		assertEquals(Host.str(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia), Host.toast());
		// Names are compared as strings against start plus .jpg, which orders them by time only
		// while the saved names have as many digits as start.
		File[] photos = new File("/sdcard/uhome").listFiles((d, n) -> n.compareTo(start + ".jpg") >= 0);
		// Exactly one photo is allowed: a second save, or any other file that sorts after start,
		// fails here.
		assertEquals(1, photos.length);
		byte[] jpeg = Files.readAllBytes(photos[0].toPath());
		assertTrue(clip(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), w, h));
		leave(c);
		// The hang-up is checked on the server's side, in PassServer's steps list.
		assertTrue(Host.waitFor(() -> server.steps.stream().anyMatch(s -> s.startsWith(hangUp)), 3000));
		// The last toast is still the photo one, which proves that leaving the screen showed no
		// toast.
		assertEquals(Host.str(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia), Host.toast());

		// a wrong password; then no more toasts, from this screen or the one left
		ActivityController<? extends Activity> wrong = open(screen, "654321");
		// The wrong password must end in the shi_pin_yan_zheng_cuo_wu toast, and the screen then
		// finishes itself.
		assertTrue(Host.waitFor(() -> Host.str(R.string.shi_pin_yan_zheng_cuo_wu).equals(Host.toast()), 5000));
		assertTrue(wrong.get().isFinishing());
		leave(wrong);
		// The test sleeps past 3 s and then calls Host.idle(), so that any delayed toast from this
		// screen or the one left earlier would replace the last toast and fail the next check.
		Thread.sleep(3500);
		Host.idle();
		assertEquals(Host.str(R.string.shi_pin_yan_zheng_cuo_wu), Host.toast());

		// no answer from the pass server
		server.close();
		// With the server closed, nothing answers the screen's UDP request, and the screen must
		// show the zhong_kong_jie_wei_neng_lian_jie_shang toast.
		ActivityController<? extends Activity> silent = open(screen, "123456");
		assertTrue(Host.waitFor(() -> Host.str(R.string.zhong_kong_jie_wei_neng_lian_jie_shang).equals(Host.toast()), 5000));
		leave(silent);
	}

	/** The screen as VideoList opens a camera of the house (pass server at UDP), its surface shown. */
	private static ActivityController<? extends Activity> open(Class<? extends Activity> screen, String ddnsPassword) {
		// The house's Ip and Port are the PassServer's address. HouseIP and HousePort point at
		// port 7800 on this machine, where nothing in this test listens.
		HouseInfo house = new HouseInfo();
		house.setHouseID("1001");
		house.setIp("127.0.0.1");
		house.setPort(UDP);
		house.setHouseIP("127.0.0.1");
		house.setHousePort(7800);
		house.setdDNS_Password(ddnsPassword);
		EquipmentInfo camera = new EquipmentInfo();
		// The camera always gets the TCP port, even for the UDP screen, whose server was given no
		// TCP port.
		camera.setVideoPort(TCP);
		// Robolectric's shown toasts are cleared before the screen is built, so toasts from an
		// earlier screen cannot satisfy the waits that follow.
		ShadowToast.reset();
		ActivityController<? extends Activity> c = Robolectric
				.buildActivity(screen, new Intent().putExtra("houseInfo", house).putExtra("equipInfo", camera)).setup();
		// Host.surface is called only after setup(), once the view exists.
		Host.surface(c.get().findViewById(R.id.surface));
		return c;
	}

	/** Leaving the screen: it stops and its surface goes. */
	private static void leave(ActivityController<? extends Activity> c) {
		// The screen is paused and stopped first. The holder's callbacks are then called by hand,
		// so the screen's surfaceDestroyed code runs before destroy().
		c.pause().stop();
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) c.get().findViewById(R.id.surface)).getHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceDestroyed(holder);
		}
		c.destroy();
	}

	/** Whether a w x h picture shows testsrc's bars. */
	private static boolean clip(Bitmap b, int w, int h) {
		for (int i = 0; i < BARS.length; i++) {
			// One pixel is sampled for each bar, at x = 120 + 80i and y = 150 on a 640x480 frame,
			// scaled to w x h. For 480x800, bar 0 is read at (90, 250) and bar 5 at (390, 250). A
			// pixel passes while the sum of its RGB differences from the bar's colour is at most
			// 60.
			int p = b.getPixel((120 + 80 * i) * w / 640, 150 * h / 480);
			if (Math.abs(Color.red(p) - Color.red(BARS[i])) + Math.abs(Color.green(p) - Color.green(BARS[i]))
					+ Math.abs(Color.blue(p) - Color.blue(BARS[i])) > 60) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void fragmentsJoinAFrameFromItsIndexZeroAndSerial() throws Exception {
		ShowUdpVideo screen = Robolectric.buildActivity(ShowUdpVideo.class).setup().get();
		// The test reads the private videoDataQueue by reflection and treats it as a Collection of
		// byte arrays.
		Field f = ShowUdpVideo.class.getDeclaredField("videoDataQueue");
		f.setAccessible(true);
		Collection<?> queue = (Collection<?>) f.get(screen);
		try (DatagramSocket in = new DatagramSocket(); DatagramSocket out = new DatagramSocket()) {
			// The receive thread reads from in; the null and the Handler are its other arguments.
			Thread receiver = screen.new ReceiveThread(in, null, new Handler());
			receiver.start();
			// count, index, serial, payload byte: a fragment before any index 0, a frame's start, another
			// serial's fragment, its own, one past its count; the count is not checked against the start's
			int[][] fragments = { { 2, 1, 5, 1 }, { 2, 0, 6, 2 }, { 2, 1, 7, 3 }, { 2, 1, 6, 4 }, { 2, 2, 6, 5 }, { 3, 1, 6, 6 } };
			for (int[] g : fragments) {
				// Each packet is 29 bytes, little-endian: the count at 0, the index as a short at
				// 6, the serial at 16, and one payload byte at 28 after the 28-byte header.
				byte[] d = ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN).putInt(g[0]).putShort(6, (short) g[1])
						.putInt(16, g[2]).put(28, (byte) g[3]).array();
				out.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), in.getLocalPort()));
			}
			// Each accepted fragment's payload is queued as its own entry, in arrival order. Of
			// the six packets only payloads 2, 4 and 6 (serial 6, indexes 0, 1 and 1) are
			// accepted; 1, 3 and 5 are dropped.
			assertTrue(Host.waitFor(() -> queue.size() == 3, 2000));
			// The pause lets any later, wrongly accepted packet arrive, so the final size check
			// would catch it.
			Thread.sleep(200);
			Object[] got = queue.toArray();
			assertArrayEquals(new byte[] { 2 }, (byte[]) got[0]);
			assertArrayEquals(new byte[] { 4 }, (byte[]) got[1]);
			assertArrayEquals(new byte[] { 6 }, (byte[]) got[2]);
			assertEquals(3, queue.size());
			receiver.interrupt();
		}
	}

	@Test
	public void packetsHoldTheirLastFieldsAndPayload() {
		ChangeData d = new ChangeData();
		assertEquals(20, d.heartBeatToByte().length);
		// requestVideoToByte writes its argument as a little-endian int at offset 12.
		assertEquals(7, ByteBuffer.wrap(d.requestVideoToByte(7)).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
		byte[] video = new ChangeData(0, 20, 526, 0, 0, 1, (short) 512, (short) 0, (short) 0, (short) 0, (short) 28, (short) 0, 0,
				(short) 2, (short) 0, 0, "ab").getVideo();
		// The video packet's header takes the first 48 bytes and the payload string fills the
		// rest, so the array is 50 bytes long here.
		assertEquals("ab", new String(video, 48, video.length - 48));
	}
}
