/*
 * Converts between primitives and byte arrays, least significant byte first, except getShort,
 * which takes its first argument as the high byte.
 */
package com.welvaza.local.util;

public class ByteConvert {
	public static byte[] intTobyte(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) (value >> 8 & 0xff);
		b[2] = (byte) (value >> 16 & 0xff);
		b[3] = (byte) (value >> 24 & 0xff);
		return b;
	}

	public static byte[] longToByte(long number) {
		long temp = number;
		byte[] b = new byte[8];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (temp & 0xff);// 最低位自然不需移动
			temp = temp >> 8; // 向右移8位
		}
		return b;
	}

	public static byte[] shortToByte(short value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) (value >> 8 & 0xff);
		return b;
	}

	public byte[] floatToByte(float x) {
		return intTobyte(Float.floatToRawIntBits(x));
	}

	/**
	 * Reads the last four bytes of the array.
	 */
	public static final int getInt(byte bytes[]) {
		return getInt(bytes, bytes.length - 1);
	}

	/**
	 * Reads the four bytes ending at i, with bytes[i] most significant. For example,
	 * intTobyte(0x12345678) gives {78,56,34,12} in hex, and reading that back returns 0x12345678.
	 * An i below 3 throws.
	 */
	public static final int getInt(byte bytes[], int i) {
		return (bytes[i] & 0xff) << 24 | (bytes[i - 1] & 0xff) << 16
				| (bytes[i - 2] & 0xff) << 8 | bytes[i - 3] & 0xff;
	}
	
	/**
	 * Reads eight bytes from i upward, the first one lowest.
	 */
	public static final long getLong(byte buff[], int i) {
        long res = 0;
        int n = 0;
        for (int shift = 0; n < 8; n++) {
            res |= (long) (buff[i + n] & 0xff) << shift;
            shift += 8;
        }
        return res;
    }

	public static final short getShort(byte b1, byte b2) {
		return (short) ((b1 & 0xff) << 8 | (b2 & 0xff));
	}
}
