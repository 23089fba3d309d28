/*
 * Two tests of the phone's door-intercom path. The first brings up a network namespace with
 * stubs/netns.sh and runs stubs/devices/Intercom.java there with a clip; it collects the unit's
 * printed lines in heard and sends commands to its stdin. It checks UDPSocket's handling of short
 * and repeated packets, a call placed from Login's menu, video on the VideoDisplay surface, talk
 * with audio both ways, unlock, hang-up, a second call, a busy refusal and the unit's hang-up. The
 * second test sends hand-built datagrams to port 8800 and checks how VideoDisplay joins them into
 * video and audio frames and how its receive loop ends. said() and type() are the first test's
 * only channels to the unit, and close() destroys the unit after each test.
 */
package com.welvaza.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Menu;
import android.widget.EditText;

import com.alviria.alviria.R;
import com.welvaza.local.udp.CallBack;
import com.welvaza.local.videotalk.DataPacket;
import com.welvaza.local.videotalk.UDPSocket;
import com.welvaza.local.videotalk.VideoDisplay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * A door-intercom call. The unit (stubs/devices/Intercom.java) and the phone's VideoDisplay both hold
 * UDP 8800, which one network stack cannot give twice, so the call test runs the unit as the README does:
 * its own process in the namespace of stubs/netns.sh (root), at 10.200.0.2, driven by its stdin and read
 * by what it prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Screen.class)
public class IntercomCallTest {

	/**
	 * The reader thread fills this list while said() reads it on the test thread, so it is a
	 * synchronized list.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
	private Process unit;

	@After
	public void close() {
		if (unit != null) {
			unit.destroy();
		}
	}

	@Test
	public void unitCallsAndThePhoneAnswersUnlocksAndHangsUp() throws Exception {
		// The namespace script must exit with 0 before the unit is started inside it.
		assertEquals(0, new ProcessBuilder("sh", "stubs/netns.sh", "up").inheritIO().start().waitFor());
		// The unit runs with this JVM's java launcher on the source file, and its error output is
		// merged into stdout so errors also reach heard.
		unit = new ProcessBuilder("ip", "netns", "exec", "intercom", System.getProperty("java.home") + "/bin/java",
				"stubs/devices/Intercom.java", "stubs/devices/clip.m4v").redirectErrorStream(true).start();
		// Each line the unit prints is added to heard until its output ends.
		new Thread(() -> new BufferedReader(new InputStreamReader(unit.getInputStream())).lines().forEach(heard::add)).start();
		// the phone's ringtone, and its microphone hearing a 1 kHz tone
		List<MediaPlayer> ring = new ArrayList<>();
		// Every media source gets an empty MediaInfo so players can be created, and the create
		// listener records each player; the first one is checked as the ringtone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ring.add(player));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int offset, int n, boolean blocking) {
				for (int i = 0; i < n; i++) {
					// sin(pi*i/4) repeats every 8 samples, with an amplitude of 3000.
					a[offset + i] = (short) (3000 * Math.sin(Math.PI * i / 4));
				}
				try {
					// n/8 ms is the time n samples take at 8000 per second: 1024 samples sleep for
					// 128 ms.
					Thread.sleep(n / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				return n;
			}
		});
		// The unit must announce its UDP 7800 line within 20 s before the phone side starts.
		assertTrue(said("intercom unit on UDP 7800", 20000));

		Login login = Host.start();
		// a short packet with 0 at 8-11 leaves the phone receiving; a resent packet reaches the app once
		List<Integer> got = Collections.synchronizedList(new ArrayList<>());
		// The callback records each packet's first four bytes, read as a little-endian id.
		CallBack count = b -> got.add(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
		UDPSocket.addCallBack(count);
		try (DatagramSocket s = new DatagramSocket()) {
			for (int id : new int[] { 0x7101, 0x7102, 0x7102, 0x7103 }) {
				// 0x7101 is sent as 12 bytes and the others as 16, and 0x7102 is sent twice.
				byte[] p = ByteBuffer.allocate(id == 0x7101 ? 12 : 16).order(ByteOrder.LITTLE_ENDIAN).putInt(0, id).array();
				// The packets go to the local port of UDPSocket's static udpSendSocket, read by
				// reflection.
				s.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(),
						((DatagramSocket) ReflectionHelpers.getStaticField(UDPSocket.class, "udpSendSocket")).getLocalPort()));
			}
		}
		// Seeing 0x7103 means the earlier packets were handled, and the repeated 0x7102 must have
		// reached the callback exactly once.
		assertTrue(Host.waitFor(() -> got.contains(0x7103), 3000));
		assertEquals(1, Collections.frequency(got, 0x7102));
		// The callback is removed so the call's own traffic is not counted.
		UDPSocket.removeCallBack(count);
		// Menu item Menu.FIRST + 3 on Login opens the dialog whose text field takes the unit's
		// address; its neutral button places the call.
		shadowOf(login).clickMenuItem(Menu.FIRST + 3);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("10.200.0.2");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(said("phone: permitted", 8000));
		// The ringtone player must be playing within 3 s of the unit's permit.
		assertTrue(Host.waitFor(() -> !ring.isEmpty() && ring.get(0).isPlaying(), 3000));
		// The call screen is built from the intent that the app started for the call.
		ActivityController<VideoDisplay> call = Robolectric.buildActivity(VideoDisplay.class,
				shadowOf(Host.app()).getNextStartedActivity()).setup();
		Bitmap screen = ((Host.Screen) Shadow.extract(call.get().findViewById(R.id.video_surface))).bitmap;
		// testsrc's magenta and green bars
		assertTrue(Host.waitFor(() -> near(screen.getPixel(200, 150), Color.MAGENTA) && near(screen.getPixel(440, 150), Color.GREEN), 8000));

		call.get().findViewById(R.id.btnTalk).performClick();
		// The first press's audioDecode is kept before the second press, so the end of the call
		// can check that this player stopped even if the field now holds another one.
		Object decode = ReflectionHelpers.getField(call.get(), "audioDecode");
		call.get().findViewById(R.id.btnTalk).performClick(); // pressed twice
		// Talk must stop the ringtone.
		assertFalse(ring.get(0).isPlaying());
		assertTrue(said("phone: trans-talk", 3000) && said("phone: talk", 3000));
		short[] played = ReflectionHelpers.getField(ReflectionHelpers.getField(call.get(), "audioDecode"), "audioDecodedData");
		// A peak over 6000 in audioDecodedData shows that the unit's audio was decoded for
		// playback.
		assertTrue(Host.waitFor(() -> peak(played) > 6000, 3000)); // the unit's tone, decoded for the AudioTrack
		// The unit reports the microphone audio it received; the expected line is matched as
		// printed.
		assertTrue(said("microphone audio: 1024 bytes, level 21", 3000));
		call.get().findViewById(R.id.btnUnlock).performClick();
		assertTrue(said("phone: unlock", 3000));
		call.get().findViewById(R.id.btnHangUp).performClick();
		// The screen is finishing at once after the hang-up click, without a wait.
		assertTrue(call.get().isFinishing());
		call.pause().stop().destroy();
		assertFalse(ReflectionHelpers.<Boolean>getField(decode, "playing")); // the first press's player stops too
		assertTrue(said("phone: trans-over", 3000) && said("phone: over", 3000));

		// the unit calls again; a call while that one is on is refused; the unit's hang-up closes the screen
		type("call");
		// The unit's new call must start VideoDisplay again within 5 s.
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 5000));
		ActivityController<VideoDisplay> second = Robolectric.buildActivity(VideoDisplay.class,
				shadowOf(Host.app()).getNextStartedActivity()).setup();
		type("call");
		assertTrue(said("phone: denied (busy)", 5000));
		// The refused call starts no screen.
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());
		type("over");
		// The unit's "over" must finish the second call screen.
		assertTrue(Host.waitFor(() -> second.get().isFinishing(), 5000));
		second.pause().stop().destroy();
	}

	/** A frame's datagrams join into video then audio; a packet of another frame drops the frame. */
	@Test
	public void framesJoinTheirPacketsAndDropOnAnotherFramesPacket() throws Exception {
		// The screen is started with H.264 video and local addresses and with no unit, so only the
		// datagrams below reach it.
		ActivityController<VideoDisplay> call = Robolectric.buildActivity(VideoDisplay.class, new Intent()
				.putExtra("videoType", "VIDEO_H264").putExtra("sendIP", "127.0.0.1").putExtra("mainDevIP", "127.0.0.1")).setup();
		Vector<DataPacket> video = ReflectionHelpers.getField(call.get(), "videoDataVector");
		Vector<DataPacket> audio = ReflectionHelpers.getField(call.get(), "audioDataVector");
		// Bytes 0 to 1099 are stored modulo 256, so any misplaced byte shows up in the array
		// comparisons.
		byte[] frame = new byte[1100];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) i;
		}
		// The screen's socket must exist before sending, otherwise the first datagrams could reach
		// an unbound port 8800 and be lost.
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(call.get(), "dSocket") != null, 3000));
		try (DatagramSocket unit = new DatagramSocket()) {
			int[][] packets = { { 1, 3, 0, 0, 512 }, { 1, 3, 1, 512, 1024 }, { 1, 3, 2, 1024, 1100 }, // frame 1
					{ 2, 2, 0, 0, 512 }, { 3, 2, 1, 512, 1024 }, { 4, 1, 0, 0, 300 } }; // frame 2 broken by 3; frame 4
			for (int[] p : packets) { // frame, count, index, bytes from, to: the first 1000 video, the rest audio
				// A multi-packet frame declares the whole 1100 bytes; a single-packet frame
				// declares its own length, which is 300 for frame 4.
				int total = p[1] == 1 ? p[4] : frame.length;
				// The 28-byte head holds an int packet count at 0, a short index at 6, a short
				// audio length at 8, an int frame number at 16 and a short video length at 20. For
				// 1100 bytes that is 1000 video and 100 audio; for 300 bytes it is 300 video and 0
				// audio.
				byte[] d = new byte[28 + p[4] - p[3]];
				ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).putInt(0, p[1]).putShort(6, (short) p[2])
						.putShort(8, (short) Math.max(0, total - 1000)).putInt(16, p[0]).putShort(20, (short) Math.min(1000, total));
				System.arraycopy(frame, p[3], d, 28, p[4] - p[3]);
				unit.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), 8800));
			}
		}
		// Only frames 1 and 4 complete. Frame 2 is dropped when frame 3's packet arrives, and
		// frame 3 never gets its index 0.
		assertTrue(Host.waitFor(() -> video.size() == 2, 3000));
		assertEquals(1, video.get(0).getFrameSeq());
		// Frame 1's video must be bytes 0 to 999 and its audio bytes 1000 to 1099, joined in index
		// order.
		assertArrayEquals(Arrays.copyOf(frame, 1000), Arrays.copyOf(video.get(0).getData(), video.get(0).getDataLength()));
		assertArrayEquals(Arrays.copyOfRange(frame, 1000, 1100), Arrays.copyOf(audio.get(0).getData(), audio.get(0).getDataLength()));
		assertEquals(4, video.get(1).getFrameSeq());
		// 5 s without packets: the receive loop ends rather than spinning on its closed socket
		ThreadPoolExecutor pool = ReflectionHelpers.getField(call.get(), "mExecutorService");
		assertTrue(Host.waitFor(() -> pool.getActiveCount() == 0, 8000));
		call.pause().stop().destroy();
	}

	private boolean said(String line, long ms) {
		// Any line printed so far counts, matched by prefix, so an earlier occurrence of the same
		// line also satisfies a later check.
		return Host.waitFor(() -> heard.stream().anyMatch(l -> l.startsWith(line)), ms);
	}

	private void type(String command) throws Exception {
		// Commands end with a newline and are flushed, so the unit reads each one at once.
		unit.getOutputStream().write((command + "\n").getBytes());
		unit.getOutputStream().flush();
	}

	private static boolean near(int p, int c) {
		// Matches when the summed channel difference is under 60, the same tolerance as clips() in
		// ControllerVideoTest.
		return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 60;
	}

	private static int peak(short[] pcm) {
		int max = 0;
		for (short s : pcm) {
			// The result is the largest absolute sample; {-7000, 300} gives 7000.
			max = Math.max(max, Math.abs(s));
		}
		return max;
	}
}
