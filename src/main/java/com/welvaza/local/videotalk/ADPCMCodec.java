/*
 * Exposes native audio encode and decode functions from the video_decode library, loaded when the
 * class is first used; codecInit starts both, decoder first, and returns 0 whatever they report.
 */
package com.welvaza.local.videotalk;

public class ADPCMCodec {

	static{
		System.loadLibrary("video_decode");
	}
	public int codecInit()
	{
		decodeInit();
		encodeInit();
		return 0;
	}
	public native int audioencode(short[] inBuffer, int inLength , byte[] outBuffer);
	public native int audiodecode(byte[] inBuffer, int inLength, short[] outBuffer);
	public native int encodeInit();
	public native int decodeInit();
}
