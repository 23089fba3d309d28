// Stand-in for the house's pass server that ShowUdpVideo and ShowVideo shake hands with over UDP
// (houseInfo's IP and Port). It checks the MD5 of the DDNS password carried by ChangeData's 72-byte
// request and answers with that request's id; the 8-byte request echoing it gets a code at 32-35:
// 0x104 for a wrong password, else go, which is 0x102 (as ShowVideo reads it) when the server also
// serves a TCP video port, and 0 (as ShowUdpVideo reads it) when it relays the video over UDP.
// A type-514 request gets an RTP port at 28-31, answered to the handshake's socket; heartbeats
// (type 526) naming that port get an H.264 Annex B clip, looping, a frame per 100 ms, in datagrams
// with a 28-byte header (fragment count 0-3, payload size 4-5, index 6-7, frame serial 16-19),
// until they stop or a hang-up comes. On the TCP video port it streams the same clip to a client
// that passed the handshake and reads its "abcd" keep-alives and 12-byte hang-up. Prints each step.
// Run: java stubs/devices/PassServer.java UDPPORT DDNSPASSWORD CLIPFILE [TCPVIDEOPORT]
package devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PassServer {

	/** The steps taken, as printed. */
	public final List<String> steps = Collections.synchronizedList(new ArrayList<>());
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final String md5;
	private final int go;
	private final List<byte[]> frames = new ArrayList<>();
	/** First request's id and the code it earned, per client socket. */
	private final Map<SocketAddress, int[]> asked = new ConcurrentHashMap<>();
	/** The handshake socket of each client address that gave the right password. */
	private final Map<InetAddress, SocketAddress> passed = new ConcurrentHashMap<>();
	private final Map<Integer, Relay> relays = new ConcurrentHashMap<>();

	public PassServer(int udpPort, String password, String clip, int tcpPort) throws IOException, NoSuchAlgorithmException {
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
		go = tcpPort > 0 ? 0x102 : 0;
		// a frame: the units up to and including a picture's slice (NAL type 1 or 5)
		byte[] b = Files.readAllBytes(Paths.get(clip));
		int start = 0;
		boolean slice = false;
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				int s = i > 0 && b[i - 1] == 0 ? i - 1 : i;
				if (slice) {
					frames.add(Arrays.copyOfRange(b, start, s));
					start = s;
				}
				slice = (b[i + 3] & 0x1f) == 1 || (b[i + 3] & 0x1f) == 5;
				i += 2;
			}
		}
		frames.add(Arrays.copyOfRange(b, start, b.length));
		udp = new DatagramSocket(udpPort);
		tcp = tcpPort > 0 ? new ServerSocket(tcpPort) : null;
	}

	public static void main(String[] a) throws Exception {
		new PassServer(Integer.parseInt(a[0]), a[1], a[2], a.length > 3 ? Integer.parseInt(a[3]) : 0).start();
	}

	public void start() {
		log("UDP " + udp.getLocalPort() + (tcp != null ? ", TCP video " + tcp.getLocalPort() : "") + ", " + frames.size() + " frames");
		new Thread(this::serveUdp).start();
		if (tcp != null) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = tcp.accept();
						new Thread(() -> stream(s)).start();
					}
				} catch (IOException e) {
				}
			}).start();
		}
	}

	public void close() {
		udp.close();
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException e) {
		}
		relays.values().forEach(r -> r.out.close());
	}

	private void log(String s) {
		steps.add(s);
		System.out.println("pass server: " + s);
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void send(SocketAddress to, byte[] b) throws IOException {
		udp.send(new DatagramPacket(b, b.length, to));
	}

	private void serveUdp() {
		byte[] b = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				udp.receive(p);
				ByteBuffer in = ByteBuffer.wrap(b, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
				SocketAddress from = p.getSocketAddress();
				int type = p.getLength() >= 12 ? in.getInt(8) : 0;
				int[] first = asked.get(from);
				if (p.getLength() == 72 && type == 525) {
					boolean ok = md5.equals(new String(b, 32, 32, StandardCharsets.ISO_8859_1));
					log("request " + in.getInt(0) + " from " + from + ": password " + (ok ? "right" : "wrong"));
					asked.put(from, new int[] { in.getInt(0), ok ? go : 0x104 });
					send(from, Arrays.copyOf(b, 4));
				} else if (p.getLength() == 8 && first != null && first[0] == in.getInt(0)) {
					asked.remove(from);
					if (first[1] == 0x104) {
						passed.remove(p.getAddress());
					} else {
						passed.put(p.getAddress(), from);
					}
					log("second request from " + from + ": code 0x" + Integer.toHexString(first[1]));
					send(from, le(36).putInt(first[0]).putInt(36).putInt(525).putInt(32, first[1]).array());
				} else if (type == 514 && passed.containsKey(p.getAddress())) {
					Relay r = new Relay();
					relays.put(r.out.getLocalPort(), r);
					log("RTP port " + r.out.getLocalPort() + " for " + from);
					send(passed.get(p.getAddress()), le(36).putInt(in.getInt(0)).putInt(36).putInt(514).putInt(28, r.out.getLocalPort()).array());
				} else if (type == 526 && relays.containsKey(in.getInt(16))) {
					Relay r = relays.get(in.getInt(16));
					r.to = from;
					r.beat = System.currentTimeMillis();
					if (r.getState() == Thread.State.NEW) {
						log("heartbeat from " + from + ": video starts");
						r.start();
					}
				} else if (type == 19) {
					log("hang-up from " + from);
					relays.values().stream().filter(r -> from.equals(r.to)).forEach(r -> r.beat = 0);
				}
			} catch (IOException e) {
				if (udp.isClosed()) {
					return;
				}
				e.printStackTrace();
			}
		}
	}

	/** Sends the clip from its own port to the heartbeats' socket while they keep coming. */
	private class Relay extends Thread {
		final DatagramSocket out;
		volatile SocketAddress to;
		volatile long beat;

		Relay() throws SocketException {
			out = new DatagramSocket();
		}

		public void run() {
			int serial = 0;
			try {
				for (int f = 0; System.currentTimeMillis() - beat < 3000; f = (f + 1) % frames.size(), serial++) {
					byte[] frame = frames.get(f);
					int count = (frame.length + 511) / 512;
					for (int i = 0; i < count; i++) {
						int n = Math.min(512, frame.length - i * 512);
						ByteBuffer d = le(28 + n).putInt(count).putShort((short) n).putShort((short) i).putInt(16, serial);
						d.position(28);
						d.put(frame, i * 512, n);
						out.send(new DatagramPacket(d.array(), d.capacity(), to));
					}
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
			}
			relays.remove(out.getLocalPort());
			out.close();
			log("video to " + to + " stopped after " + serial + " frames");
		}
	}

	private void stream(Socket s) {
		if (!passed.containsKey(s.getInetAddress())) {
			log("TCP video refused to " + s.getRemoteSocketAddress() + ": password not passed");
			close(s);
			return;
		}
		log("TCP video to " + s.getRemoteSocketAddress());
		new Thread(() -> {
			try {
				OutputStream o = s.getOutputStream();
				for (int f = 0;; f = (f + 1) % frames.size()) {
					o.write(frames.get(f));
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
			}
		}).start();
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] b = new byte[12];
			while (true) {
				in.readFully(b, 0, 4);
				if (!"abcd".equals(new String(b, 0, 4, StandardCharsets.ISO_8859_1))) {
					in.readFully(b, 4, 8);
					log("TCP hang-up from " + s.getRemoteSocketAddress() + ": type " + le(12).put(b).getInt(8));
					break;
				}
				log("keep-alive from " + s.getRemoteSocketAddress());
			}
		} catch (IOException e) {
			log("TCP video to " + s.getRemoteSocketAddress() + " closed");
		}
		close(s);
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
