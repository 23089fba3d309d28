// Stand-in for the EasyN network cameras that ShowEasynFCamera, ShowEasynHCamera, SetPositionPanel and
// CallPositionPanel talk to: the F kind (/videostream.cgi, /decoder_control.cgi, user and pwd URL-encoded in the query)
// and the H kind (/livestream/11 with "Authorization: user password", /web/cgi-bin/hi3510/ptzctrl.cgi and
// preset.cgi). It streams an H.264 Annex B clip one NAL unit at a time, looping, framed as each screen reads
// it; keeps a pan/tilt position and the presets; prints each command it gets. With cut set, each part of a
// stream goes out in two pieces, its first cut bytes and then the rest, as a network may deliver it.
// Run: java stubs/devices/EasynCamera.java PORT USER PASSWORD CLIPFILE
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EasynCamera {

	/** The commands received, as printed. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/** The streams being sent now. */
	public final AtomicInteger streams = new AtomicInteger();
	/** When above 0, the bytes of each stream part that go out before a pause and the rest. */
	public volatile int cut;
	private final ServerSocket server;
	private final String user, password;
	private final List<byte[]> units = new ArrayList<>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final Map<Integer, int[]> presets = new HashMap<>();
	private int pan, tilt;

	public EasynCamera(int port, String user, String password, String clip) throws IOException {
		this.user = user;
		this.password = password;
		byte[] b = Files.readAllBytes(Paths.get(clip));
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 2 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				starts.add(i > 0 && b[i - 1] == 0 ? i - 1 : i);
				i += 2;
			}
		}
		starts.add(b.length);
		for (int k = 0; k + 1 < starts.size(); k++) {
			// a unit longer than the screens' buffers goes in pieces; the decoder joins them
			for (int p = starts.get(k); p < starts.get(k + 1); p += 30000) {
				units.add(Arrays.copyOfRange(b, p, Math.min(starts.get(k + 1), p + 30000)));
			}
		}
		server = new ServerSocket(port);
	}

	public static void main(String[] a) throws IOException {
		new EasynCamera(Integer.parseInt(a[0]), a[1], a[2], a[3]).start();
		System.out.println("EasyN camera on port " + a[0]);
	}

	public void start() {
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					open.add(s);
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	public void close() throws IOException {
		server.close();
		for (Socket s : open) {
			s.close();
		}
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			String[] req = line(in).split(" ");
			Map<String, String> head = new HashMap<>();
			for (String h; !(h = line(in)).isEmpty();) {
				int c = h.indexOf(':');
				head.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			String path = req[1].split("\\?")[0];
			Map<String, String> q = new HashMap<>();
			for (String kv : req[1].substring(path.length()).replaceFirst("^\\?", "").split("&")) {
				String[] p = kv.split("=", 2);
				q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
			OutputStream out = s.getOutputStream();
			boolean fUser = user.equals(q.get("user")) && password.equals(q.get("pwd"));
			if (path.equals("/videostream.cgi") && fUser) {
				stream(out, true);
			} else if (path.equals("/livestream/11") && (user + " " + password).equals(head.get("authorization"))) {
				stream(out, false);
			} else if (path.equals("/decoder_control.cgi") && fUser) {
				int c = Integer.parseInt(q.get("command"));
				answer(out, c < 30 ? move(c / 2, "1".equals(q.get("onestep"))) : preset(c % 2 == 0, (c - 30) / 2 + 1));
			} else if (path.equals("/web/cgi-bin/hi3510/ptzctrl.cgi")) {
				answer(out, move(List.of("up", "down", "left", "right").indexOf(q.get("-act")), "1".equals(q.get("-step"))));
			} else if (path.equals("/web/cgi-bin/hi3510/preset.cgi")) {
				answer(out, preset("set".equals(q.get("-act")), Integer.parseInt(q.get("-number"))));
			} else {
				System.out.println("refused " + path);
				reply(out, "401 Unauthorized", "wrong user or password\r\n");
			}
		} catch (IOException | RuntimeException e) {
			// the screen went away, or sent what no camera takes
		} finally {
			open.remove(s);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new IOException("request cut short");
			}
			b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1).trim();
	}

	private static void reply(OutputStream out, String status, String body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private void answer(OutputStream out, String said) throws IOException {
		System.out.println(said);
		commands.add(said);
		reply(out, "200 OK", said + "\r\n");
	}

	/** dir 0 up, 1 down, 2 left, 3 right; a move that is not one step runs 10 steps. */
	private synchronized String move(int dir, boolean step) {
		int n = step ? 1 : 10;
		String[] name = { "up", "down", "left", "right" };
		tilt += dir == 0 ? n : dir == 1 ? -n : 0;
		pan += dir == 2 ? -n : dir == 3 ? n : 0;
		return name[dir] + (step ? " step" : " run") + ": pan " + pan + " tilt " + tilt;
	}

	private synchronized String preset(boolean set, int n) {
		if (set) {
			presets.put(n, new int[] { pan, tilt });
		} else if (presets.containsKey(n)) {
			pan = presets.get(n)[0];
			tilt = presets.get(n)[1];
		}
		return (set ? "set preset " : "call preset ") + n + ": pan " + pan + " tilt " + tilt;
	}

	private void begin(OutputStream out, String type) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Counts the stream while it is sent, and notes its start as "stream F" or "stream H". */
	private void stream(OutputStream out, boolean f) throws IOException {
		streams.incrementAndGet();
		commands.add("stream " + (f ? "F" : "H"));
		try {
			if (f) {
				streamF(out);
			} else {
				streamH(out);
			}
		} finally {
			streams.decrementAndGet();
		}
	}

	/** Multipart parts: a 54-byte head up to the length, the length padded to 5 and a blank line, the unit, CRLF. */
	private void streamF(OutputStream out) throws IOException {
		begin(out, "multipart/x-mixed-replace;boundary=ipcamera");
		for (int i = 0;; i = (i + 1) % units.size()) {
			byte[] u = units.get(i);
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write(String.format("--ipcamera\r\nContent-Type: video/h264\r\nContent-Length: %-5d\r\n\r\n", u.length)
					.getBytes(StandardCharsets.ISO_8859_1));
			part.write(u);
			part.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			send(out, part.toByteArray());
		}
	}

	/** A 151-byte description, then per unit an 8-byte interleave head (length at 4-7 big-endian) and a 12-byte RTP head. */
	private void streamH(OutputStream out) throws IOException {
		begin(out, "application/octet-stream");
		out.write(String.format("%-149s\r\n", "video H264/90000 RTP/AVP/TCP;unicast;interleaved=0-1")
				.getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0, seq = 0;; i = (i + 1) % units.size(), seq++) {
			byte[] u = units.get(i);
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			part.write(ByteBuffer.allocate(20).put(0, (byte) '$').putInt(4, u.length + 12).put(8, (byte) 0x80)
					.put(9, (byte) 96).putShort(10, (short) seq).putInt(12, seq * 9000).putInt(16, hashCode()).array());
			part.write(u);
			send(out, part.toByteArray());
		}
	}

	/** One part, in two pieces when cut says so, then a pause. */
	private void send(OutputStream out, byte[] part) throws IOException {
		int c = cut > 0 && cut < part.length ? cut : 0;
		if (c > 0) {
			out.write(part, 0, c);
			pause(out, 5);
		}
		out.write(part, c, part.length - c);
		pause(out, 20);
	}

	private static void pause(OutputStream out, int ms) throws IOException {
		out.flush();
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
