/*
 * Holds one piece of a video frame that was split into several packets. It keeps a private copy of
 * the bytes, how many of them are used, the frame's sequence number, the number of pieces, this
 * piece's index and the frame type, and exposes them through getters only.
 */
package com.welvaza.local.videotalk;

import java.io.Serializable;

public class DataPacket implements Serializable
{
	private static final long serialVersionUID = 1L;
	private byte[] data = null;
	private int usedlen = 0;
	//帧序号
	private int frameSeq = 0;
	//帧被分包数量
	private int packetCount = 0;
	//帧被分包的序号
	private int packetIndex = 0;
	//帧类型 0为普通帧1为关键帧
	private int frameType = 0;
	
	public DataPacket(byte[] data, int usedlen, int frameSeq, int packetCount, int packetIndex, int frameType)
	{
		super();
		// Cloning means that later reuse of the caller's buffer cannot change this packet; a null
		// data throws NullPointerException here.
		this.data = data.clone();
		this.usedlen = usedlen;
		this.frameSeq = frameSeq;
		this.packetCount = packetCount;
		this.packetIndex = packetIndex;
		this.frameType = frameType;
	}	
	
	public byte[] getData() {
		return data;
	}

	public int getDataLength() {
		return usedlen;
	}
	
	public int getFrameSeq()
	{
		return frameSeq;
	}
	public int getPacketCount()
	{
		return packetCount;
	}
	public int getPacketIndex()
	{
		return packetIndex;
	}
	public int getFrameType()
	{
		return frameType;
	}
}
