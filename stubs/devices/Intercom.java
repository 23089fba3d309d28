// Stand-in for the intercom unit of the one-home-two-devices setting, which UDPSocket and VideoDisplay
// talk to. On UDP PORT (7800) it takes the phone's extension registration and calls the phone back at the
// address it came from (CMD_TRANSCALL: caller type door, MPEG-4 video, its IP text), acks every packet with
// its id and re-sends its own until acked, and prints the phone's answers (permitted, denied, talk,
// unlock, over). Once the call is permitted it streams the clip's frames (10 fps) from its UDP 8800 to the
// phone's 8800 in UDPPacketHead datagrams, from the clip's start; once the phone talks the frames carry an
// IMA ADPCM tone too, both sides' ADPCM starting afresh as the phone's does, and it prints the level of the
// phone's microphone ADPCM arriving on its 8800. stdin: "call" places another call, "over" hangs up.
// Run as root, in the namespace stubs/netns.sh makes (the phone holds 8800 too):
//   stubs/netns.sh up && ip netns exec intercom java stubs/devices/Intercom.java stubs/devices/clip.m4v [PORT]
package devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Intercom {

	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
			41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
			1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
			8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
			32767 };
	private static final int[] MOVES = { -1, -1, -1, -1, 2, 4, 6, 8 };
	/** The phone's answers by their command (bytes 12-15). */
	private static final Map<Integer, String> ANSWERS = Map.of(0x110, "permitted", 0x111, "denied (busy)",
			0x109, "trans-talk", 0x108, "trans-over", 2, "talk", 3, "over", 4, "unlock");

	private final DatagramSocket cmd, media;
	private final List<byte[]> frames = new ArrayList<>();
	private final Set<Integer> unacked = ConcurrentHashMap.newKeySet();
	private final Set<String> seen = ConcurrentHashMap.newKeySet();
	/** IMA ADPCM states {sample, step index} of the tone sent and of the microphone heard. */
	private final int[] enc = new int[2], dec = new int[2];
	private volatile InetSocketAddress phone;
	private volatile boolean streaming, talking;
	private volatile int frame;
	private int nextId = (int) System.currentTimeMillis(), sample;

	public Intercom(String clip, int port) throws IOException {
		byte[] b = Files.readAllBytes(Paths.get(clip));
		// a frame ends where a VOS, GOV or VOP start code follows its VOP; the headers go with the first
		int from = 0;
		boolean vop = false;
		for (int i = 0; i + 3 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				int c = b[i + 3] & 0xff;
				if (vop && (c == 0xb0 || c == 0xb3 || c == 0xb6)) {
					frames.add(Arrays.copyOfRange(b, from, i));
					from = i;
					vop = false;
				}
				vop |= c == 0xb6;
			}
		}
		frames.add(Arrays.copyOfRange(b, from, b.length));
		cmd = new DatagramSocket(port);
		media = new DatagramSocket(8800);
	}

	public static void main(String[] a) throws IOException {
		Intercom unit = new Intercom(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 7800);
		unit.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("call")) {
				unit.call();
			} else if (line.trim().equals("over")) {
				unit.hangUp();
			}
		}
	}

	public void start() {
		System.out.println("intercom unit on UDP " + cmd.getLocalPort() + " and 8800, " + frames.size() + " frames");
		new Thread(this::listen).start();
		new Thread(this::hear).start();
		new Thread(this::stream).start();
	}

	public void close() {
		cmd.close();
		media.close();
	}

	/** Calls the registered phone, as the door unit does. */
	public void call() {
		if (phone == null) {
			System.out.println("no phone registered yet");
			return;
		}
		System.out.println("calling " + phone);
		send(packet(0x107));
	}

	/** Hangs up from the unit's side. */
	public void hangUp() {
		if (phone == null) {
			return;
		}
		streaming = talking = false;
		System.out.println("hanging up");
		send(packet(0x108));
	}

	/** A call packet with the given command: caller type 1 (door), video type 1 (MPEG-4), this unit's IP text. */
	private byte[] packet(int command) {
		byte[] p = new byte[92];
		ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 92).putInt(12, command).putInt(64, 1).putInt(68, 1);
		try (DatagramSocket route = new DatagramSocket()) {
			route.connect(phone);
			byte[] ip = route.getLocalAddress().getHostAddress().getBytes();
			System.arraycopy(ip, 0, p, 76, ip.length);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return p;
	}

	/** Sends to the phone's UDPSocket every 500 ms, up to 6 times, until the phone acks the id. */
	private synchronized void send(byte[] p) {
		int id = ++nextId == 0 ? ++nextId : nextId;
		ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(0, id);
		unacked.add(id);
		SocketAddress to = phone;
		new Thread(() -> {
			for (int i = 0; i < 6 && unacked.contains(id); i++) {
				send(cmd, p, p.length, to);
				pause(500);
			}
		}).start();
	}

	private void listen() {
		byte[] b = new byte[2048];
		while (!cmd.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				cmd.receive(p);
			} catch (IOException e) {
				return;
			}
			ByteBuffer d = ByteBuffer.wrap(b, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
			if (p.getLength() == 4) {
				unacked.remove(d.getInt(0));
			}
			if (p.getLength() < 12) {
				continue;
			}
			send(cmd, b, 4, p.getSocketAddress());
			if (!seen.add(p.getAddress() + " " + d.getInt(0))) {
				continue;
			}
			int command = p.getLength() >= 16 ? d.getInt(12) : -1;
			if (d.getInt(8) == 32776) { // TP_PHONE_REGISTER
				boolean known = p.getSocketAddress().equals(phone);
				phone = (InetSocketAddress) p.getSocketAddress();
				System.out.println("phone registered from " + phone);
				if (!known) {
					call();
				}
			} else if (d.getInt(8) == 0 && ANSWERS.containsKey(command)) {
				System.out.println("phone: " + ANSWERS.get(command));
				if (command == 0x110) {
					frame = 0;
					streaming = true;
				} else if ((command == 0x109 || command == 2) && !talking) {
					Arrays.fill(enc, 0);
					Arrays.fill(dec, 0);
					talking = true;
				} else if (command == 0x108 || command == 3) {
					streaming = talking = false;
				}
			}
		}
	}

	/** Each frame goes as video bytes then 100 ms of tone, in datagrams of a 28-byte head and up to 512 bytes. */
	private void stream() {
		for (; !media.isClosed(); pause(100)) {
			InetSocketAddress to = phone;
			if (!streaming || to == null) {
				continue;
			}
			int seq = frame++;
			byte[] video = frames.get(seq % frames.size()), audio = talking ? tone(800) : new byte[0];
			byte[] all = Arrays.copyOf(video, video.length + audio.length);
			System.arraycopy(audio, 0, all, video.length, audio.length);
			int count = (all.length + 511) / 512;
			for (int i = 0; i < count; i++) {
				int n = Math.min(512, all.length - i * 512);
				byte[] d = new byte[28 + n];
				ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).putInt(0, count).putShort(4, (short) 512)
						.putShort(6, (short) i).putShort(8, (short) audio.length)
						.putShort(12, (short) (28 + all.length)).putInt(16, seq).putShort(20, (short) video.length);
				System.arraycopy(all, i * 512, d, 28, n);
				send(media, d, d.length, new InetSocketAddress(to.getAddress(), 8800));
			}
		}
	}

	/** The phone's microphone: a 28-byte head whose alen (8-9) counts the ADPCM bytes after it. */
	private void hear() {
		byte[] b = new byte[2048];
		while (!media.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				media.receive(p);
			} catch (IOException e) {
				return;
			}
			int n = Math.min(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(8), p.getLength() - 28);
			double sum = 0;
			for (int i = 28; i < 28 + n; i++) {
				sum += Math.pow(step(dec, b[i] & 15), 2) + Math.pow(step(dec, b[i] >> 4 & 15), 2);
			}
			System.out.println("microphone audio: " + n + " bytes, level " + (n > 0 ? (int) Math.sqrt(sum / n / 2) : 0));
		}
	}

	/** 440 Hz at 8 kHz, encoded as 4-bit IMA ADPCM, first sample in the low nibble. */
	private byte[] tone(int samples) {
		byte[] out = new byte[samples / 2];
		for (int i = 0; i < samples; i++, sample++) {
			int st = STEPS[enc[1]], diff = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000)) - enc[0];
			int c = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			for (int bit = 4; bit > 0; bit >>= 1, st >>= 1) {
				if (diff >= st) {
					c |= bit;
					diff -= st;
				}
			}
			step(enc, c);
			out[i / 2] |= c << i % 2 * 4;
		}
		return out;
	}

	/** Applies one code to an ADPCM state and returns the new sample. */
	private static int step(int[] s, int code) {
		int st = STEPS[s[1]], diff = st >> 3;
		diff += ((code & 4) != 0 ? st : 0) + ((code & 2) != 0 ? st >> 1 : 0) + ((code & 1) != 0 ? st >> 2 : 0);
		s[0] = Math.max(-32768, Math.min(32767, s[0] + ((code & 8) != 0 ? -diff : diff)));
		s[1] = Math.max(0, Math.min(88, s[1] + MOVES[code & 7]));
		return s[0];
	}

	private static void send(DatagramSocket s, byte[] b, int length, SocketAddress to) {
		try {
			s.send(new DatagramPacket(b, length, to));
		} catch (IOException e) {
			System.out.println("send failed: " + e);
		}
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
