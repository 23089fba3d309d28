package com.welvaza.local.videotalk;

import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.welvaza.local.util.ByteConvert;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builds the UDP requests the app sends. Ints are little-endian (ByteConvert), text is zero-padded.
 * 
 * Every packet: 0-3 packet id (getId), 4-7 packet length, 8-11 PackType value.
 * 
 * To the controller (the password is the local password, 16 bytes at 20-35):
 * - remoteLogin: TP_VERIFYPWD, 12-15 tag, 20-35 password (36 bytes). Answer 12-15: 1 ok, 0 wrong.
 * - getDeviceList: TP_ELECTRIC, 12-15 tag, 16-19 ELEC_GETDEVICE, 20-35 password, 36-37 room id
 *   (short), 40-43 device id; 0 and 0 ask for the whole home (44 bytes). Answers: ELEC_RETROOM and
 *   ELEC_RETDEVICE list packets.
 * - ctlDevice: 16-19 ELEC_CTRLDEVICE, 20-35 password, 36-39 device id, 40-43 unit, 44-47 value
 *   (48 bytes). Answer ELEC_RETSTATUS.
 * - getSceneList: 16-19 ELEC_GETSCENCE, 20-35 password, 36-39 scene id, 0 for all (40 bytes).
 *   Answers: ElEC_RETSCENCE list packets.
 * - openScene: 16-19 ELEC_ACTIVESCENCE, 20-35 password, 36-39 scene id (40 bytes). Answer
 *   ELEC_RETACTISCENE.
 * TP_ELECTRIC answers: 12-15 the request's tag, 16-19 the Elec command; lists: 20-21 packet count,
 * 22-23 index from 1 (shorts), 24-27 record count (-1 failed), records from 28: room 20 bytes (id,
 * 16-byte GBK name), device 32 bytes (id, unit, Device code, 16-byte GBK name, room id short,
 * status short), scene 20 bytes (id, name); ELEC_RETSTATUS: 28-31 new status (-1 no such device,
 * -3 verify failed); ELEC_RETACTISCENE: 20-23 0 started.
 * 
 * Video:
 * - requestVideo: TP_CALL, 12-15 CMD_CALL, 20-35 password (36 bytes). Answer 12-15: MNT_OK (258),
 *   MNT_BUSY, MNT_VERFAIL, MNT_REFUSE.
 * - requestRemoteVideo: TP_TRANCMDBYSRV to the pass server, 12-15 terminal IPv4, 16-19 terminal
 *   port, 20-55 the requestVideo packet it forwards (56 bytes). Answer: the terminal's answer from
 *   20, so its result is at 32-35.
 * - queryTerminal: TP_GETUSERIP, 16-23 house id (long) (36 bytes). Answer 24-27 terminal IPv4, 28-31
 *   port, 32-35 state (1 online).
 * 
 * Intercom (one home, two devices): 8-11 0, 12-15 CallParameters command, 16-19 how it goes
 * (TRANS_BY_CENTER 1, NOT_TRANS_BY_CENTER 0).
 * - extensionRegister: TP_PHONE_REGISTER, 12-15 TYPE_REMOTE (16 bytes), sent to the indoor unit,
 *   which calls the phone back at the address it came from.
 * - transCallPermitted, transCallDenied, transCallTalk, transCallOver (to the indoor unit that
 *   passed the call on): ASW_TRANSCALL_PERMITTED, ASW_TRANSCALL_DENIED, CMD_TRANSTALK, CMD_TRANSOVER,
 *   76-91 the indoor unit's IP text, as an incoming call carries its caller's (92 bytes).
 * - callTalk, callOver, unlock (to the calling unit): CMD_TALK, CMD_OVER, CMD_UNLOCK (20 bytes).
 */
public class UDPProtocol {

	private static int id = (int) System.currentTimeMillis();

	/** A new non-zero id, for a packet or a request's tag. */
	public static synchronized int getId() {
		if (++id == 0) {
			++id;
		}
		return id;
	}

	private static byte[] packet(int length, int type) {
		byte[] p = new byte[length];
		put(p, 0, getId());
		put(p, 4, length);
		put(p, 8, type);
		return p;
	}

	private static void put(byte[] p, int offset, int value) {
		System.arraycopy(ByteConvert.intTobyte(value), 0, p, offset, 4);
	}

	private static void put(byte[] p, int offset, byte[] value, int max) {
		System.arraycopy(value, 0, p, offset, Math.min(value.length, max));
	}

	private static byte[] elec(int length, Elec cmd, String pwd, int tag) {
		byte[] p = packet(length, PackType.TP_ELECTRIC.getValue());
		put(p, 12, tag);
		put(p, 16, cmd.getValue());
		put(p, 20, pwd.getBytes(), 16);
		return p;
	}

	public byte[] remoteLogin(String pwd, int tag) {
		byte[] p = packet(36, PackType.TP_VERIFYPWD.getValue());
		put(p, 12, tag);
		put(p, 20, pwd.getBytes(), 16);
		return p;
	}

	public byte[] getDeviceList(String pwd, short roomId, int devId, int tag) {
		byte[] p = elec(44, Elec.ELEC_GETDEVICE, pwd, tag);
		put(p, 36, ByteConvert.shortToByte(roomId), 2);
		put(p, 40, devId);
		return p;
	}

	public byte[] ctlDevice(String pwd, int devId, int unit, int value, int tag) {
		byte[] p = elec(48, Elec.ELEC_CTRLDEVICE, pwd, tag);
		put(p, 36, devId);
		put(p, 40, unit);
		put(p, 44, value);
		return p;
	}

	public byte[] getSceneList(String pwd, int sceneId, int tag) {
		byte[] p = elec(40, Elec.ELEC_GETSCENCE, pwd, tag);
		put(p, 36, sceneId);
		return p;
	}

	public byte[] openScene(String pwd, int sceneId, int tag) {
		byte[] p = elec(40, Elec.ELEC_ACTIVESCENCE, pwd, tag);
		put(p, 36, sceneId);
		return p;
	}

	public byte[] requestVideo(String pwd) {
		byte[] p = packet(36, PackType.TP_CALL.getValue());
		put(p, 12, CallParameters.CMD_CALL, 4);
		put(p, 20, pwd.getBytes(), 16);
		return p;
	}

	public byte[] requestRemoteVideo(String pwd, String host, int port) throws UnknownHostException {
		byte[] p = packet(56, PackType.TP_TRANCMDBYSRV.getValue());
		put(p, 12, InetAddress.getByName(host).getAddress(), 4);
		put(p, 16, port);
		put(p, 20, requestVideo(pwd), 36);
		return p;
	}

	public byte[] queryTerminal(String houseId) {
		byte[] p = packet(36, PackType.TP_GETUSERIP.getValue());
		put(p, 16, ByteConvert.longToByte(Long.parseLong(houseId)), 8);
		return p;
	}

	public byte[] extensionRegister() {
		byte[] p = packet(16, PackType.TP_PHONE_REGISTER.getValue());
		put(p, 12, CallParameters.TYPE_REMOTE, 4);
		return p;
	}

	private static byte[] call(byte[] cmd, byte[] trans, byte[] ip) {
		byte[] p = packet(ip == null ? 20 : 92, PackType.TP_CALL.getValue());
		put(p, 12, cmd, 4);
		put(p, 16, trans, 4);
		if (ip != null) {
			put(p, 76, ip, 16);
		}
		return p;
	}

	public byte[] transCallPermitted(byte[] remoteIP, byte[] transInfo) {
		return call(CallParameters.ASW_TRANSCALL_PERMITTED, transInfo, remoteIP);
	}

	public byte[] transCallDenied(byte[] remoteIP, byte[] transInfo) {
		return call(CallParameters.ASW_TRANSCALL_DENIED, transInfo, remoteIP);
	}

	public byte[] transCallTalk(byte[] remoteIP, byte[] transInfo) {
		return call(CallParameters.CMD_TRANSTALK, transInfo, remoteIP);
	}

	public byte[] transCallOver(byte[] remoteIP, byte[] transInfo) {
		return call(CallParameters.CMD_TRANSOVER, transInfo, remoteIP);
	}

	public byte[] callTalk(int trans) {
		return call(CallParameters.CMD_TALK, ByteConvert.intTobyte(trans), null);
	}

	public byte[] callOver(int trans) {
		return call(CallParameters.CMD_OVER, ByteConvert.intTobyte(trans), null);
	}

	public byte[] unlock(int trans) {
		return call(CallParameters.CMD_UNLOCK, ByteConvert.intTobyte(trans), null);
	}
}
