/*
 * Converts ints, shorts and longs to and from big-endian byte arrays, using Data streams over
 * in-memory buffers; this is the opposite byte order to ByteConvert. Stream errors are printed,
 * and a default value is returned instead of an exception.
 */
package com.welvaza.local.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 进行数据类型的转换的类
 */
public class ConvertType {
	public ConvertType() {

	}

	/**
	 * getByteByInt(1) gives {0, 0, 0, 1}.
	 */
	public static byte[] getByteByInt(int some) {
		ByteArrayOutputStream boutput = new ByteArrayOutputStream();
		DataOutputStream doutput = new DataOutputStream(boutput);

		try {
			doutput.writeInt(some);
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] b = boutput.toByteArray();
		try {
			doutput.close();
			boutput.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
		return b;
	}
	
	public static byte[] getByteByShort(short some) {
		ByteArrayOutputStream boutput = new ByteArrayOutputStream();
		DataOutputStream doutput = new DataOutputStream(boutput);

		try {
			doutput.writeShort(some);
		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] b = boutput.toByteArray();
		try {
			doutput.close();
			boutput.close();

		} catch (IOException e) {

			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Reads the first four bytes. With fewer, the end-of-stream IOException is caught and -1 comes
	 * back, which is also what {ff, ff, ff, ff} decodes to.
	 */
	public static int getIntByByte(byte[] b) {
		ByteArrayInputStream binput = new ByteArrayInputStream(b);
		DataInputStream dinput = new DataInputStream(binput);
		int i = -1;

		try {
			i = dinput.readInt();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return i;
	}
	
	/**
	 * Input shorter than two bytes yields 0, as getLongByByte does with fewer than eight.
	 */
	public static short getShortByByte(byte[] b) {
		ByteArrayInputStream binput = new ByteArrayInputStream(b);
		DataInputStream dinput = new DataInputStream(binput);
		short i = 0;

		try {
			i = dinput.readShort();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return i;
	}
	
	public static long getLongByByte(byte[] b) {
		ByteArrayInputStream binput = new ByteArrayInputStream(b);
		DataInputStream dinput = new DataInputStream(binput);
		long i = 0;

		try {
			i = dinput.readLong();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return i;
	}

	/**
	 * Writes the lowest byte last, matching the order getLongByByte reads.
	 */
	public static byte[] getByteByLong(long number) {
		long temp = number;
		byte[] b = new byte[8];
		for (int i = 0; i < b.length; i++) {
			b[b.length - 1 - i] = (byte) (temp & 0xff);// 最低位自然不需移动
			temp = temp >> 8; // 向右移8位
		}
		return b;
	}
}
