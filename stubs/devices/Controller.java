// Stand-in for the home's central controller that Login, LocalDeviceControl, LocalSceneControl and
// ExtensionRegisterThread talk to over UDP, reading the requests as UDPProtocol's comment lays them out. It
// checks the local password of a login, sends the room, device and scene lists of its data file (GBK names,
// at most 4 records a packet), sets a device's status on a control command, starts a scene (setting the
// statuses the scene lists) and records the address of each extension registration. Like the app's
// UDPSocket it answers each packet of 12+ bytes with its 4-byte id, drops a repeated one, and sends its own
// packets again until their 4-byte answer comes. Given an H.264 Annex B clip it is also the camera of the
// video request (TP_CALL): 258 go, 259 busy while it streams, 260 wrong password, 261 without a clip;
// on its TCP video port it sends the clip, looping, in random-sized writes while the client's "abcd"
// keep-alives come, and prints the 12-byte hang-up. As its house's pass server it answers a terminal query
// (TP_GETUSERIP) with its own address, online, and a video request passed through it (TP_TRANCMDBYSRV) as above.
// Run: java stubs/devices/Controller.java [UDP port, 7800] [data file, stubs/devices/controller.txt]
//   [H.264 clip, e.g. stubs/devices/clip.h264] [TCP video port, 8800]
package devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Controller {

	// PackType values
	static final int TP_CALL = 0, TP_VERIFYPWD = 17, TP_ELECTRIC = 20, TP_PHONE_REGISTER = 32776;
	static final int TP_GETUSERIP = 16, TP_TRANCMDBYSRV = 525; // to the pass server
	// video request answers
	static final int MNT_OK = 258, MNT_BUSY = 259, MNT_VERFAIL = 260, MNT_REFUSE = 261;
	// Elec commands
	static final int GETDEVICE = 0, RETDEVICE = 1, RETSTATUS = 3, CTRLDEVICE = 4, RETROOM = 5, GETSCENE = 8,
			RETSCENE = 9, ACTIVESCENE = 10, RETACTISCENE = 11;
	static final int PER_PACKET = 4, TRIES = 6, TV = 18;
	static final Charset GBK = Charset.forName("GBK");

	/** What it was asked, as printed. */
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final Map<Integer, DatagramPacket> unanswered = new ConcurrentHashMap<>();
	private final Map<String, Long> seen = new HashMap<>();
	private final AtomicInteger ids = new AtomicInteger((int) System.nanoTime());
	private String password;
	// the camera: its clip and TCP video port (null without a clip), and whether it streams now
	private final byte[] clip;
	private final ServerSocket video;
	private volatile boolean streaming;
	// the data file's lines, split into words, by id
	private final Map<Integer, String[]> rooms = new LinkedHashMap<>(), devices = new LinkedHashMap<>(),
			scenes = new LinkedHashMap<>();

	public Controller(int port, String dataFile) throws IOException {
		this(port, dataFile, null, 0);
	}

	public Controller(int port, String dataFile, String clipFile, int videoPort) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("password")) {
				password = w[1];
			} else if (w[0].equals("room")) {
				rooms.put(Integer.parseInt(w[1]), w);
			} else if (w[0].equals("device")) {
				devices.put(Integer.parseInt(w[1]), w);
			} else if (w[0].equals("scene")) {
				scenes.put(Integer.parseInt(w[1]), w);
			}
		}
		socket = new DatagramSocket(port);
		clip = clipFile == null ? null : Files.readAllBytes(Paths.get(clipFile));
		video = clipFile == null ? null : new ServerSocket(videoPort);
	}

	public static void main(String[] a) throws IOException {
		Controller c = new Controller(a.length > 0 ? Integer.parseInt(a[0]) : 7800,
				a.length > 1 ? a[1] : "stubs/devices/controller.txt", a.length > 2 ? a[2] : null,
				a.length > 3 ? Integer.parseInt(a[3]) : 8800);
		c.start();
		System.out.println("controller on UDP port " + c.socket.getLocalPort()
				+ (c.video != null ? ", video on TCP port " + c.video.getLocalPort() : ""));
	}

	public void start() {
		new Thread(() -> {
			while (!socket.isClosed()) {
				DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
				try {
					socket.receive(d);
				} catch (IOException e) {
					return;
				}
				byte[] p = Arrays.copyOf(d.getData(), d.getLength());
				if (p.length == 4) {
					unanswered.remove(in(p, 0));
				} else if (p.length >= 12) {
					send(new DatagramPacket(p, 4, d.getSocketAddress()));
					long now = System.currentTimeMillis();
					seen.values().removeIf(t -> now - t > 3200);
					if (seen.put(d.getSocketAddress() + "#" + in(p, 0), now) == null) {
						try {
							handle(p, d.getSocketAddress());
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "controller").start();
		if (video != null) {
			new Thread(() -> {
				try {
					while (true) {
						Socket s = video.accept();
						new Thread(() -> stream(s), "controller video").start();
					}
				} catch (IOException e) {
					// closed
				}
			}, "controller video port").start();
		}
	}

	public void close() {
		socket.close();
		timer.shutdownNow();
		try {
			if (video != null) {
				video.close();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void handle(byte[] p, SocketAddress from) {
		switch (in(p, 8)) {
		case TP_VERIFYPWD:
			boolean ok = ok(p);
			say("login from " + from + (ok ? ": ok" : ": wrong password"));
			send(from, answer(16, TP_VERIFYPWD).putInt(ok ? 1 : 0));
			break;
		case TP_ELECTRIC:
			electric(p, from, ok(p));
			break;
		case TP_CALL: // a video request (CMD_CALL)
			int result = call(p);
			System.out.println("video request from " + from + ": " + result);
			send(from, answer(16, TP_CALL).putInt(result));
			break;
		case TP_GETUSERIP: // the terminal asked for is itself
			try (DatagramSocket probe = new DatagramSocket()) {
				probe.connect(from); // the address the asker reaches this machine at
				System.out.println("terminal query from " + from);
				send(from, answer(36, TP_GETUSERIP).put(24, probe.getLocalAddress().getAddress())
						.putInt(28, socket.getLocalPort()).putInt(32, 1));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case TP_TRANCMDBYSRV: // the video request at 20-55 for the terminal, itself; its answer from 20
			int relayed = call(Arrays.copyOfRange(p, 20, 56));
			System.out.println("video request through the pass server from " + from + ": " + relayed);
			send(from, answer(36, TP_TRANCMDBYSRV).put(20, answer(16, TP_CALL).putInt(relayed).array()));
			break;
		case TP_PHONE_REGISTER:
			say("extension registered: " + from);
			break;
		default:
			say("not handled: type " + in(p, 8) + " from " + from);
		}
	}

	/** The answer to a video request: wrong password, no clip, busy while it streams, or go. */
	private int call(byte[] p) {
		return !ok(p) ? MNT_VERFAIL : video == null ? MNT_REFUSE : streaming ? MNT_BUSY : MNT_OK;
	}

	/** The local password at 20-35 is the data file's. */
	private boolean ok(byte[] p) {
		return new String(p, 20, 16, GBK).trim().equals(password);
	}

	private void electric(byte[] p, SocketAddress from, boolean ok) {
		int tag = in(p, 12);
		switch (in(p, 16)) {
		case GETDEVICE: // the app asks for the whole home (room 0, device 0)
			list(from, tag, RETROOM, ok ? rooms : null, 20);
			list(from, tag, RETDEVICE, ok ? devices : null, 32);
			break;
		case CTRLDEVICE:
			String[] d = devices.get(in(p, 36));
			int status = !ok ? -3 : d == null ? -1 : set(d, in(p, 44));
			say("device " + in(p, 36) + " set to " + in(p, 44) + ": status " + status);
			send(from, answer(32, TP_ELECTRIC).putInt(tag).putInt(RETSTATUS).putInt(28, status));
			break;
		case GETSCENE:
			list(from, tag, RETSCENE, ok ? scenes : null, 20);
			break;
		case ACTIVESCENE:
			String[] s = scenes.get(in(p, 36));
			if (ok && s != null) {
				for (int i = 3; i < s.length; i++) {
					String[] v = s[i].split(":");
					set(devices.get(Integer.parseInt(v[0])), Integer.parseInt(v[1]));
				}
			}
			say("scene " + in(p, 36) + (ok && s != null ? " started" : " not started"));
			send(from, answer(24, TP_ELECTRIC).putInt(tag).putInt(RETACTISCENE).putInt(!ok ? -3 : s == null ? -1 : 0));
			break;
		}
	}

	/** Sends the clip over and over in random-sized writes, at about its rate, while keep-alives come. */
	private void stream(Socket s) {
		streaming = true;
		long[] alive = { System.currentTimeMillis() };
		System.out.println("video to " + s.getRemoteSocketAddress());
		new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] b = new byte[12];
				while (true) {
					in.readFully(b, 0, 4);
					if (!"abcd".equals(new String(b, 0, 4, StandardCharsets.ISO_8859_1))) {
						in.readFully(b, 4, 8);
						System.out.println("video hang-up from " + s.getRemoteSocketAddress() + ": type " + in(b, 8));
						break;
					}
					alive[0] = System.currentTimeMillis();
				}
			} catch (IOException e) {
				// closed
			}
			alive[0] = 0;
		}, "controller keep-alives").start();
		Random random = new Random();
		try (s) {
			OutputStream out = s.getOutputStream();
			for (int at = 0, n; System.currentTimeMillis() - alive[0] < 3000; at = (at + n) % clip.length) {
				n = Math.min(clip.length - at, 1 + random.nextInt(4096));
				out.write(clip, at, n);
				Thread.sleep(n / 16);
			}
		} catch (IOException | InterruptedException e) {
			// the client left
		}
		System.out.println("video to " + s.getRemoteSocketAddress() + " stopped");
		streaming = false;
	}

	private void say(String s) {
		commands.add(s);
		System.out.println(s);
	}

	/** A TV takes its keys (volume, channel, mute) without changing its on/off status. */
	private int set(String[] device, int value) {
		if (Integer.parseInt(device[3]) != TV || value == 0 || value == 255) {
			device[6] = String.valueOf(value);
		}
		return Integer.parseInt(device[6]);
	}

	/** Sends records in packets of at most PER_PACKET; null sends a failed list (count -1). */
	private void list(SocketAddress to, int tag, int cmd, Map<Integer, String[]> records, int size) {
		List<String[]> all = records == null ? new ArrayList<>() : new ArrayList<>(records.values());
		int packets = Math.max(1, (all.size() + PER_PACKET - 1) / PER_PACKET);
		for (int i = 0; i < packets; i++) {
			List<String[]> part = all.subList(i * PER_PACKET, Math.min(all.size(), (i + 1) * PER_PACKET));
			ByteBuffer b = answer(28 + size * part.size(), TP_ELECTRIC).putInt(tag).putInt(cmd)
					.putShort((short) packets).putShort((short) (i + 1)).putInt(records == null ? -1 : part.size());
			for (String[] w : part) {
				b.putInt(Integer.parseInt(w[1]));
				if (size == 32) { // device id unit code name room status
					b.putInt(Integer.parseInt(w[2])).putInt(Integer.parseInt(w[3])).put(name(w[4]))
							.putShort(Short.parseShort(w[5])).putShort(Short.parseShort(w[6]));
				} else { // room or scene: id name
					b.put(name(w[2]));
				}
			}
			send(to, b);
		}
	}

	private static byte[] name(String s) {
		return Arrays.copyOf(s.getBytes(GBK), 16);
	}

	/** A new packet of the given length with a fresh id, its length and type, positioned at 12. */
	private ByteBuffer answer(int length, int type) {
		int id;
		do {
			id = ids.incrementAndGet();
		} while (id == 0);
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(length).putInt(type);
	}

	/** Sends a packet, again every 500 ms up to TRIES times until its 4-byte answer comes. */
	private void send(SocketAddress to, ByteBuffer b) {
		int id = b.getInt(0);
		unanswered.put(id, new DatagramPacket(b.array(), b.capacity(), to));
		for (int i = 0; i < TRIES; i++) {
			boolean last = i == TRIES - 1;
			timer.schedule(() -> {
				DatagramPacket d = last ? unanswered.remove(id) : unanswered.get(id);
				if (d != null) {
					send(d);
				}
			}, i * 500L, TimeUnit.MILLISECONDS);
		}
	}

	private void send(DatagramPacket d) {
		try {
			socket.send(d);
		} catch (IOException e) {
			// closed
		}
	}

	private static int in(byte[] p, int offset) {
		return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}
}
