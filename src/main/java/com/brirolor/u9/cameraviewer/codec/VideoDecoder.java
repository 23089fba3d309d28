package com.brirolor.u9.cameraviewer.codec;

/**
 * 类VideoDecoder.java的实现描述：视频解码类
 * 
 */
public class VideoDecoder {
	static {
		// Both libraries load once, when the class is first used. A missing library throws
		// UnsatisfiedLinkError at that point.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("video_decode");
	}

	/**
	 * 播放解码方法
	 * @param yuvBuff 解码后YUV视频数据
	 * @param outPtr 输出长度
	 * @param inPtr 输入长度
	 */
	public native int decode(byte[] yuvBuff, int outPtr, byte[] inPtr);
	/**
	 * 初始化视频解码
	 * @param width 宽
	 * @param height 高
	 * @param pixfmt 像素格式
	 * @param codeID 解码器编号
	 * @param flags 解码标识
	 */
	public native int init(int width, int height, int pixfmt, int codeID, int flags);
	/**
	 * 释放编码资源
	 */
	public native int release();
	
}
