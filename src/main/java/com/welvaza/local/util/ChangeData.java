/*
 * Builds little-endian byte packets with fixed field offsets. Each constructor fills just one of
 * five preset buffers, chosen by which overload is called, and leaves the others zeroed; the
 * matching getter returns that buffer. The three ...ToByte methods build and return new arrays and
 * use no instance state, so the no-argument constructor is enough to call them. Numbers go through
 * ByteConvert and strings through getBytes with the platform's default charset.
 */
package com.welvaza.local.util;

import java.util.Arrays;

public class ChangeData {

	/**
	 * Eight ints at offsets 0–28, the md5 string's bytes from 32 and way at 68. md5 bytes beyond
	 * 36 spill into way's slot and are then overwritten by way; beyond 40 the copy throws.
	 */
	private byte[] buf = new byte[72];
	/**
	 * id at 0 and size at 4.
	 */
	private byte[] secondUdpBuf = new byte[8];
	/**
	 * id, size and type at 0, 4 and 8.
	 */
	private byte[] hangUp = new byte[12];
	/**
	 * Ints at 0, 4 and 8, userId as eight bytes at 16, then ip, port and times at 24, 28 and 32;
	 * bytes 12–15 and 36–39 stay zero.
	 */
	private byte[] sendRtp = new byte[40];
	/**
	 * Starts as the 48-byte header and is replaced by a longer copy once the payload is known.
	 */
	private byte[] sendVideo = new byte[(12 + 36)];//12+12+24

	public ChangeData() {
	}

	public ChangeData(int id, int size) {
		byte[] temp = ByteConvert.intTobyte(id);
		System.arraycopy(temp, 0, secondUdpBuf, 0, temp.length);

		temp = ByteConvert.intTobyte(size);
		System.arraycopy(temp, 0, secondUdpBuf, 4, temp.length);
	}

	public ChangeData(int id, int size, int type) {
		byte[] temp = ByteConvert.intTobyte(id);
		System.arraycopy(temp, 0, hangUp, 0, temp.length);

		temp = ByteConvert.intTobyte(size);
		System.arraycopy(temp, 0, hangUp, 4, temp.length);

		temp = ByteConvert.intTobyte(type);
		System.arraycopy(temp, 0, hangUp, 8, temp.length);
	}

	public ChangeData(int id, int size, int type, int recvIp, int recvPort, int sendId, int sendSize, int sendType,
			String md5, int way) {
		byte[] temp = ByteConvert.intTobyte(id);
		System.arraycopy(temp, 0, buf, 0, temp.length);

		temp = ByteConvert.intTobyte(size);
		System.arraycopy(temp, 0, buf, 4, temp.length);

		temp = ByteConvert.intTobyte(type);
		System.arraycopy(temp, 0, buf, 8, temp.length);

		temp = ByteConvert.intTobyte(recvIp);
		System.arraycopy(temp, 0, buf, 12, temp.length);

		temp = ByteConvert.intTobyte(recvPort);
		System.arraycopy(temp, 0, buf, 16, temp.length);

		temp = ByteConvert.intTobyte(sendId);
		System.arraycopy(temp, 0, buf, 20, temp.length);

		temp = ByteConvert.intTobyte(sendSize);
		System.arraycopy(temp, 0, buf, 24, temp.length);

		temp = ByteConvert.intTobyte(sendType);
		System.arraycopy(temp, 0, buf, 28, temp.length);

		temp = md5.getBytes();
		System.arraycopy(temp, 0, buf, 32, temp.length);

		temp = ByteConvert.intTobyte(way);
		System.arraycopy(temp, 0, buf, 68, temp.length);
	}

	/**
	 * Ints at 0–20, six shorts at 24–34, seq at 36, sLen at 40, vType at 42, checkSum at 44 and
	 * sData's bytes from 48, the buffer growing to hold them.
	 */
	public ChangeData(int id, int size, int type, int recvIp, int recvPort, int packetCnt, short packetSize,
			short packetIdx, short aLen, short aType, short tLen, short dead, int seq, short sLen, short vType,
			int checkSum, String sData) {
		byte[] temp = ByteConvert.intTobyte(id);
		System.arraycopy(temp, 0, sendVideo, 0, temp.length);

		temp = ByteConvert.intTobyte(size);
		System.arraycopy(temp, 0, sendVideo, 4, temp.length);

		temp = ByteConvert.intTobyte(type);
		System.arraycopy(temp, 0, sendVideo, 8, temp.length);

		temp = ByteConvert.intTobyte(recvIp);
		System.arraycopy(temp, 0, sendVideo, 12, temp.length);

		temp = ByteConvert.intTobyte(recvPort);
		System.arraycopy(temp, 0, sendVideo, 16, temp.length);

		temp = ByteConvert.intTobyte(packetCnt);
		System.arraycopy(temp, 0, sendVideo, 20, temp.length);

		temp = ByteConvert.shortToByte(packetSize);
		System.arraycopy(temp, 0, sendVideo, 24, temp.length);

		temp = ByteConvert.shortToByte(packetIdx);
		System.arraycopy(temp, 0, sendVideo, 26, temp.length);

		temp = ByteConvert.shortToByte(aLen);
		System.arraycopy(temp, 0, sendVideo, 28, temp.length);

		temp = ByteConvert.shortToByte(aType);
		System.arraycopy(temp, 0, sendVideo, 30, temp.length);

		temp = ByteConvert.shortToByte(tLen);
		System.arraycopy(temp, 0, sendVideo, 32, temp.length);

		temp = ByteConvert.shortToByte(dead);
		System.arraycopy(temp, 0, sendVideo, 34, temp.length);

		temp = ByteConvert.intTobyte(seq);
		System.arraycopy(temp, 0, sendVideo, 36, temp.length);

		temp = ByteConvert.shortToByte(sLen);
		System.arraycopy(temp, 0, sendVideo, 40, temp.length);

		temp = ByteConvert.shortToByte(vType);
		System.arraycopy(temp, 0, sendVideo, 42, temp.length);

		temp = ByteConvert.intTobyte(checkSum);
		System.arraycopy(temp, 0, sendVideo, 44, temp.length);

		temp = sData.getBytes();
		// Arrays.copyOf keeps the header and zero-pads to the new length, so an empty sData leaves
		// exactly 48 bytes.
		sendVideo = Arrays.copyOf(sendVideo, 48 + temp.length);
		System.arraycopy(temp, 0, sendVideo, 48, temp.length);
	}

	public ChangeData(int id, int size, int type, long userId, int ip, int port, int times) {
		byte[] temp = ByteConvert.intTobyte(id);
		System.arraycopy(temp, 0, sendRtp, 0, temp.length);

		temp = ByteConvert.intTobyte(size);
		System.arraycopy(temp, 0, sendRtp, 4, temp.length);

		temp = ByteConvert.intTobyte(type);
		System.arraycopy(temp, 0, sendRtp, 8, temp.length);

		temp = ByteConvert.longToByte(userId);
		System.arraycopy(temp, 0, sendRtp, 16, temp.length);

		temp = ByteConvert.intTobyte(ip);
		System.arraycopy(temp, 0, sendRtp, 24, temp.length);

		temp = ByteConvert.intTobyte(port);
		System.arraycopy(temp, 0, sendRtp, 28, temp.length);

		temp = ByteConvert.intTobyte(times);
		System.arraycopy(temp, 0, sendRtp, 32, temp.length);
	}

	/**
	 * Bytes 0–3 end up holding 9000 and bytes 4–7 zero, because the second eight-byte write only
	 * replaces zero upper bytes. The user's bytes go from 8 and the password's from 40. A user
	 * longer than 32 bytes runs into the password area and is overwritten there; a password longer
	 * than 68 bytes makes the copy throw.
	 */
	public byte[] loginToByte(String user, String password) {
		byte[] loginByte = new byte[108];
		byte[] temp = ByteConvert.longToByte(9000);
		System.arraycopy(temp, 0, loginByte, 0, temp.length);

		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, loginByte, 4, temp.length);

		temp = user.getBytes();
		System.arraycopy(temp, 0, loginByte, 8, temp.length);

		temp = password.getBytes();
		System.arraycopy(temp, 0, loginByte, 40, temp.length);

		temp = "".getBytes();
		System.arraycopy(temp, 0, loginByte, 72, temp.length);
		return loginByte;
	}

	/**
	 * Each longToByte writes eight bytes at four-byte steps, overlapping the previous write only
	 * where it held zeros. The packet therefore ends as 9000 and 5001, as little-endian ints in
	 * bytes 0–7, followed by twelve zero bytes.
	 */
	public byte[] heartBeatToByte() {
		byte[] packet = new byte[20];
		byte[] temp = ByteConvert.longToByte(9000);
		System.arraycopy(temp, 0, packet, 0, temp.length);

		temp = ByteConvert.longToByte(5001);
		System.arraycopy(temp, 0, packet, 4, temp.length);

		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, packet, 8, temp.length);

		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, packet, 12, temp.length);

		temp = ByteConvert.intTobyte(0);
		System.arraycopy(temp, 0, packet, 16, temp.length);
		return packet;
	}
	
	/**
	 * Traced the same way, the packet holds 9000, 1, 9000 and dwServerIndex as little-endian ints
	 * at 0, 4, 8 and 12, then sixteen zero bytes. A negative index's sign-extended upper bytes are
	 * cleared by the zero written at 16.
	 */
	public byte[] requestVideoToByte(int dwServerIndex) {
		byte[] packet = new byte[32];
		byte[] temp = ByteConvert.longToByte(9000);
		System.arraycopy(temp, 0, packet, 0, temp.length);

		temp = ByteConvert.longToByte(1);
		System.arraycopy(temp, 0, packet, 4, temp.length);

		temp = ByteConvert.longToByte(9000);
		System.arraycopy(temp, 0, packet, 8, temp.length);

		temp = ByteConvert.longToByte(dwServerIndex);
		System.arraycopy(temp, 0, packet, 12, temp.length);

		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, packet, 16, temp.length);

		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, packet, 20, temp.length);
		
		temp = ByteConvert.longToByte(0);
		System.arraycopy(temp, 0, packet, 24, temp.length);
		
		temp = ByteConvert.intTobyte(0);
		System.arraycopy(temp, 0, packet, 28, temp.length);
		return packet;
	}

	/**
	 * Getters return the arrays themselves, so a caller's changes show in later calls on the same
	 * instance.
	 */
	public byte[] getBuf() {
		return buf;
	}

	public byte[] getHangBuf() {
		return hangUp;
	}

	public byte[] getSecondUdpBuf() {
		return secondUdpBuf;
	}

	public byte[] getUdpRtp() {
		return sendRtp;
	}

	public byte[] getVideo() {
		return sendVideo;
	}
}
