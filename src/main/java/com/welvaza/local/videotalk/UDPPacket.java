/*
 * Pairs a ready datagram with a creation time, a type label and two counters, where sendTimes
 * starts at 0 and totalTimes comes from the caller. The first constructor builds the datagram
 * itself and labels it "ELEC".
 */
package com.welvaza.local.videotalk;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class UDPPacket
{
	public DatagramPacket packet = null;
	public Date sendDate = null;
	//数据包类型
	public String packetType = "";
	public int sendTimes = 0;
	public int totalTimes = 0;

	public UDPPacket(String remoteIP,int remotePort,int times,byte[] data) throws UnknownHostException
	{
		// Resolving the host name may block, and an UnknownHostException is passed on to the
		// caller.
		packet = new DatagramPacket(data, data.length,InetAddress.getByName(remoteIP),remotePort);
		sendDate = new Date();
		packetType = "ELEC";
		this.totalTimes = times;
	}

	public UDPPacket(DatagramPacket packet,Date date,String type,int times)
	{
		this.packet = packet;
		this.sendDate = date;
		this.packetType = type;
		this.totalTimes = times;
	}
}
