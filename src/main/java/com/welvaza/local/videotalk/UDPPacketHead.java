/*
 * Builds the fixed 28-byte header that goes in front of audio and video payloads, from fields that
 * callers set one at a time. getHead writes every field into a fresh array in little-endian order,
 * with the low byte at the lower offset. setAlen and setSlen keep tlen equal to alen + 28 + slen.
 * getSendPacket joins the last head that was built with the data array, so getHead has to be
 * called first.
 */
package com.welvaza.local.videotalk;

import java.io.Serializable;

public class UDPPacketHead implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * getHead's offsets only produce the 28-byte layout while this stays 28.
	 */
	private int headLength = 28;
	private byte[] head = new byte[this.headLength];
	/**
	 * dataLength and data are independent: setData does not update dataLength, and getSendPacket
	 * copies exactly dataLength bytes, so a data array shorter than that makes arraycopy throw.
	 */
	private int dataLength = 512;
	private byte[] data = new byte[this.dataLength];
	private int packet_cnt = 1;			/*int */
	private short packet_size = 512;	/*short*/
	private short packet_idx = 0; 		/*short*/
	private short alen = 0;				/*short*/
	private short atype = 0;			/*short*/
	private short tlen = 28;			/*short*/
	private short dead = 0;				/*short*/
	private int seq = 0;				/*int*/
	private short slen = 0;				/*short*/
	private int vtype = 1;				/*int*/
	private int checksum = 0;			/*int*/
	
	public int getPacket_cnt() {
		return packet_cnt;
	}
	public void setPacket_cnt(int packet_cnt) {
		this.packet_cnt = packet_cnt;
	}
	public short getPacket_size() {
		return packet_size;
	}
	public void setPacket_size(short packet_size) {
		this.packet_size = packet_size;
	}
	public short getPacket_idx() {
		return packet_idx;
	}
	public void setPacket_idx(short packet_idx) {
		this.packet_idx = packet_idx;
	}
	public short getAlen() {
		return alen;
	}
	public void setAlen(short alen) {
		this.alen = alen;
		// tlen has no setter and is recomputed here and in setSlen; alen 512 with slen 0 gives
		// 540, and the short cast wraps past 32767.
		tlen = (short)(this.alen + 28 + slen);
	}
	public short getAtype() {
		return atype;
	}
	public void setAtype(short atype) {
		this.atype = atype;
	}
	public short getTlen() {
		return tlen;
	}
	public short getDead() {
		return dead;
	}
	public void setDead(short dead) {
		this.dead = dead;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public short getSlen() {
		return slen;
	}
	public void setSlen(short slen) {
		this.slen = slen;
		tlen = (short)(this.alen + 28 + this.slen);
	}
	public int getVtype() {
		return vtype;
	}
	public void setVtype(int vtype) {
		this.vtype = vtype;
	}
	public int getChecksum() {
		return checksum;
	}
	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}
	
	public int getDataLength()
	{
		return dataLength;
	}
	public void setDataLength(int dataLength)
	{
		this.dataLength = dataLength;
	}
	public byte[] getData() 
	{
		
		return data;
	}
	public void setData(byte[] data) 
	{
		this.data = data;
	}
	public int getHeadLength()
	{
		return headLength;
	}
	public void setHeadLength(int headLength)
	{
		this.headLength = headLength;
	}
	public byte[] getHead() 
	{
		//增加初始化数据方法，对head进行清空。
		this.head = new byte[headLength];
		// Offsets are counted back from headLength; a value below 28 gives negative indices and an
		// exception, and a larger one leaves zero bytes at the front. With 28, the fields sit as
		// packet_cnt at 0-3, packet_size 4-5, packet_idx 6-7, alen 8-9, atype 10-11, tlen 12-13,
		// dead 14-15, seq 16-19, slen 20-21, vtype 22-23 and checksum 24-27.
		this.head[headLength-25] = (byte)((packet_cnt >> 24)&0xFF);
		this.head[headLength-26] = (byte)((packet_cnt >> 16)&0xFF);
		this.head[headLength-27] = (byte)((packet_cnt >> 8)&0xFF);
		this.head[headLength-28] = (byte)(packet_cnt&0xFF);
		
		this.head[headLength-23] = (byte)((packet_size >> 8)&0xFF);
		this.head[headLength-24] = (byte)(packet_size&0xFF);
		
		this.head[headLength-21] = (byte)((packet_idx >> 8)&0xFF);
		this.head[headLength-22] = (byte)(packet_idx&0xFF);
		
		this.head[headLength-19] = (byte)((alen >> 8)&0xFF);
		this.head[headLength-20] = (byte)(alen&0xFF);
		
		this.head[headLength-17] = (byte)((atype >> 8)&0xFF);
		this.head[headLength-18] = (byte)(atype&0xFF);
		
		this.head[headLength-15] = (byte)((tlen >> 8)&0xFF);
		this.head[headLength-16] = (byte)(tlen&0xFF);
		
		this.head[headLength-13] = (byte)((dead >> 8)&0xFF);
		this.head[headLength-14] = (byte)(dead&0xFF);
		
		this.head[headLength-9] = (byte)((seq >> 24)&0xFF);
		this.head[headLength-10] = (byte)((seq >> 16)&0xFF);
		this.head[headLength-11] = (byte)((seq >> 8)&0xFF);
		this.head[headLength-12] = (byte)(seq&0xFF);
		
		this.head[headLength-7] = (byte)((slen >> 8)&0xFF);
		this.head[headLength-8] = (byte)(slen&0xFF);
		
		// vtype is an int, but only its low two bytes are written, so only values up to 65535
		// arrive intact.
		this.head[headLength-5] = (byte)((vtype >> 8)&0xFF);
		this.head[headLength-6] = (byte)(vtype&0xFF);
		
		this.head[headLength-1] = (byte)((checksum >> 24)&0xFF);
		this.head[headLength-2] = (byte)((checksum >> 16)&0xFF);
		this.head[headLength-3] = (byte)((checksum >> 8)&0xFF);
		this.head[headLength-4] = (byte)(checksum&0xFF);
		
		
		return this.head;
	}
	public byte[] getSendPacket()
    {
        // The default sizes give a 28 + 512 = 540-byte array; head is taken from the last getHead
        // call and is all zeros if there was none.
        byte[] sendPacket = new byte[this.headLength + this.dataLength];
        System.arraycopy(this.head, 0, sendPacket, 0, headLength);
        System.arraycopy(this.data, 0, sendPacket, headLength, dataLength);

        return sendPacket;
    }
}
