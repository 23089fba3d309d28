/*
 * Declares two groups of native video decoder calls, Decoder* and TcDecode*, backed by the ffmpeg
 * and video_decode libraries loaded when the class initialises.
 */
package com.welvaza;

public class DecodeRegister {

	public native int DecoderInit(int pixfmt);
	public native int DecoderNal(byte[] In, int insize, byte[] Out);
	public native int DecoderRelease();
	
	public native int TcDecodeInit(int width, int height);
	public native int TcDecodeFrame(byte[] InFrame, int InSize, byte[] OutFrame, int DeinterFlag);
	
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("video_decode");
	}

}
