/*
 * Runs a UDP intercom link over one shared DatagramSocket. The run loop blocks on receive, while
 * the static helpers build protocol packets and queue them in sendList for a sender thread that
 * resends each one until it is acknowledged or has used up its send count. A 4-byte datagram is
 * taken as an acknowledgement and is matched by ID against the queued packets. A longer datagram
 * with a nonzero ID is acknowledged by echoing its first four bytes, checked against recList for
 * duplicates, handed to the registered CallBacks on a separate thread, and may start or end a call
 * according to its command bytes. The constructor must run before run(), because it opens the
 * socket and starts the sender, callback and timeout threads.
 */
package com.welvaza.local.videotalk;

import android.content.Intent;
import android.util.Log;

import com.welvaza.local.udp.CallBack;
import com.welvaza.local.util.ByteConvert;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Runnable so the owner can run the receive loop on a thread of its own; all other work
 * happens on the threads the constructor starts.
 */
public class UDPSocket implements Runnable {

	private static final String LOGTAG = "TCUDP"; // 日志记录的TAG
	/**
	 * Read by UDPCallbackThread when data arrives; addCallBack moves an already registered
	 * callback to the end, so each callback appears in the list at most once.
	 */
	private static Vector<CallBack> mCallBacks = new Vector<CallBack>(); // 存放回调
	public static final int PORT = 7800; // UDP传输端口
	/**
	 * notifySendThread only signals once this is non-null; every new instance replaces it with a
	 * freshly started thread.
	 */
	private static Thread sendThread = null;  ///////////send数据包/////////
	private static boolean threadSending = true; // 发送线程运行标志
	private static DatagramSocket udpSendSocket = null; // 发送的Socket
	/**
	 * The monitor SendThread waits on while sendList is empty; notifySendThread wakes it after a
	 * packet is queued.
	 */
	private static byte[] sendListLock = new byte[0]; // 发送列表阻塞锁
	private static byte[] lock = new byte[0]; // 回调列表同步锁
	/**
	 * Target used by udpUnlock when it is given a null address.
	 */
	public static String callingIp = ""; // 正在对讲中的IP，用于开锁功能
	public static boolean CALL_RETURN = false; 
	public static boolean GET_DEV_RETURN = false;
	/**
	 * Outgoing packets that have not been acknowledged yet. An entry leaves when its ID is
	 * acknowledged, when its send count runs out, or when sending it throws.
	 */
	public static Vector<UDPPacket> sendList = new Vector<UDPPacket>();
	/**
	 * Recently received packets, used to detect retransmissions. PacketTimeoutThread prunes
	 * entries older than PACKET_RETRY_TIMEOUT, and run clears the whole list once it holds more
	 * than 15.
	 */
	public static Vector<UDPPacket> recList = new Vector<UDPPacket>();
	/**
	 * Window in milliseconds during which a packet with the same ID from the same IP counts as a
	 * duplicate.
	 */
	private final int PACKET_RETRY_TIMEOUT = 3200; //数据包重传时间
	private boolean ID_RETURN = false;
	/**
	 * Keeps its value between calls, so a call whose byte 68 matches neither branch reuses the
	 * previous call's type.
	 */
	private String videoType = "";

	private UDPCallbackThread udpCallbackThread;
	private PacketTimeoutThread packetTimeoutThread;

	/**
	 * 构造函数
	 */
	public UDPSocket() {
		// 初始化UDP Socket，用于发送
		try {
			// The socket is static and created once. Sending, acknowledging and receiving all
			// share its local port, so peers' replies come back to that port. If creation fails it
			// stays null, and later send and receive calls throw.
			if (udpSendSocket == null) {
				udpSendSocket = new DatagramSocket();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 启动发送线程，用于mSocket的发送
		sendThread = new SendThread();
		sendThread.start();

		udpCallbackThread = new UDPCallbackThread();
		udpCallbackThread.start();
		
		packetTimeoutThread = new PacketTimeoutThread();
		packetTimeoutThread.start();
		
	}

	public void run() {
		
		// 循环，用于mSocket的接收
		while (true) {

			Log.v(LOGTAG, "---<UDPSocket>thread receiver start"+" -- "+"sendList:"+sendList.size()+"  "+"recList:"+recList.size());
			
			if (recList.size() > 15) {
				recList.clear();
			}
			
			// 10 KiB buffer; a longer datagram is cut to the buffer size by DatagramPacket.
			byte[] msg = new byte[1024*10];
			// 使用预定义的数据包及其大小生成一个新的DatagramPacket对象，阻塞读取
			DatagramPacket packet = new DatagramPacket(msg, msg.length);
			try {
				udpSendSocket.receive(packet);

			} catch (Exception e) {
				e.printStackTrace();
				try {
					// A receive failure pauses the loop for ten minutes before it listens again.
					Thread.sleep(10 * 60 * 1000); // 睡眠10分钟
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			handleReceivedData(packet);
		}
	}

	/**
	 * 处理接收的UDP数据包，如果有效，则回调
	 * 
	 * @param packet
	 */
	public void handleReceivedData(DatagramPacket packet) {
		// The arrival time goes in sendDate, which the duplicate check and the timeout thread read
		// as the receive time; the type is null and the count 0 because this packet is never sent.
		final UDPPacket mUDPPacket = new UDPPacket(packet, new Date(), null, 0); // 收到的数据包
		byte[] id = new byte[4]; // 数据包ID的数组
		byte[] recData = new byte[packet.getLength()]; // 收到的数据
		int dataLen = packet.getLength(); // 数据长度
		String ipAddr = packet.getAddress().getHostAddress(); // IP地址
		String callType = null;  //呼叫类型
		
		// 将收到的数据copy到recData
		System.arraycopy(packet.getData(), 0, recData, 0, packet.getLength());
		
		// 获得数据包ID
		System.arraycopy(recData, 0, id, 0, 4);
		// 将ID转换成int值
		int pakId = ByteConvert.getInt(id, 3);

		// 判断是否为发送出去的指令返回的ID(4个字节)
		if (dataLen == 4) {
			Log.v(LOGTAG, "---<UDPSocket>receive 4Byte packet data");
			int i;
			for (i = 0; i < sendList.size(); i++) {
				// SendThread may remove entries at the same time, so the index is checked again
				// before get.
				if (sendList.isEmpty() || i >= sendList.size()) {
					continue;
				}
				UDPPacket uPacket = sendList.get(i);
				DatagramPacket pak = uPacket.packet; // 已经发送出去的包
				byte[] tempId = new byte[4];
				// 将packet的数据copy到tempId
				System.arraycopy(pak.getData(), 0, tempId, 0, 4);

				int listId = ByteConvert.getInt(tempId, 3); // 将ID转换成int值

				if (listId == pakId) { // 有效的ID
					Log.v(LOGTAG, "---<UDPSocket>receive effective packet");
					ID_RETURN = true;
					if (!sendList.isEmpty()) {
						sendList.remove(uPacket);
					}
					return;
				}
			}
			return;
		}

		// 这里开始，说明是接收解析的数据(没设定最大值)
		if (dataLen >= 12) {
			
			if (pakId != 0) {
				boolean same = false;
				//回复收到
				returnID(recData, ipAddr, packet.getPort());
				//解析数据包否是重复的
				if (recList.size() > 0) {
					for (int i = 0; i < recList.size(); i++) {
						same = false;
						UDPPacket checkPak = recList.get(i);
						//包IP
						String checkIp = checkPak.packet.getAddress().getHostAddress();
						//包时间
						long checkDate = checkPak.sendDate.getTime();
						
						byte[] checkPakId = new byte[4];
						//从包中提取pakid值
						System.arraycopy(checkPak.packet.getData(), 0, checkPakId, 0, 4);
						
						//包ID
						int checkId = ByteConvert.getInt(checkPakId, 3);
						
						//重传时间内，pakid一样，Ip一样，算重复了
						if (checkId == pakId && checkIp.equals(ipAddr) && (System.currentTimeMillis()-checkDate<PACKET_RETRY_TIMEOUT)) {
							Log.v(LOGTAG, "---<UDPSocket>receive duplicate command");
							same = true;
							break;
						}
					}
				}
				if (same) {
					return;
				}
			}
		} else {
			return;
		}

		// 打印
		StringBuffer sb = new StringBuffer("Receive data: ");
		for (int i = 0; i < recData.length; i++) {
			String temp = Integer.toHexString(recData[i] & 0xFF).toUpperCase();
			if (temp.length() == 1) {
				sb.append("0" + temp + " ");
			} else {
				sb.append(temp + " ");
			}
		}
		Log.v(LOGTAG, "---<UDPSocket>receive data, come from:" + ipAddr + ":" + packet.getPort() + " - length:" + recData.length);
		Log.d(LOGTAG, sb.toString());

		// 回调处理
		recList.add(mUDPPacket);

		packetTimeoutThread.putData(mUDPPacket);
		
		if (udpCallbackThread != null) {
			// Callbacks receive the raw bytes of every accepted packet, including those the
			// command branches below also handle.
			udpCallbackThread.pushData(recData);
		}
		
		// 处理收到的数据命令字(回复命令)
		if (recData[8] == 0x00 && recData[9] == 0x06) { // 视频传输相关，获取最新信息
			Log.v(LOGTAG,
					"---<UDPSocket>receive \"video config\" command"
							+ ", CallParameters.VIDEO_CONFIG_LENGTH="
							+ CallParameters.VIDEO_CONFIG_LENGTH);
			
			if (recData.length < 80) {
				Log.w(LOGTAG, "---<UDPSocket>\"video config\" packet too short, length:" + recData.length);
				return;
			}
			// The config length is read through ByteConvert.getInt at offset 79, and the data
			// starts at offset 80. Example: a 120-byte packet allows a length from 0 to 40;
			// anything else is rejected before the shared config fields change.
			int configLength = ByteConvert.getInt(recData, 79); // 转换成int
			if (configLength < 0 || configLength > recData.length - 80) {
				Log.w(LOGTAG, "---<UDPSocket>\"video config\" length out of range:" + configLength);
				return;
			}
			CallParameters.VIDEO_CONFIG_LENGTH = configLength;
			CallParameters.VIDEO_CONFIG_DATA = new byte[CallParameters.VIDEO_CONFIG_LENGTH];
			System.arraycopy(recData, 80, CallParameters.VIDEO_CONFIG_DATA, 0,
					CallParameters.VIDEO_CONFIG_LENGTH);
		} else if (dataLen >= 16 && recData[8] == 0x00 && recData[9] == 0x00 && recData[10] == 0x00 && recData[11] == 0x00) {
			
			// 92 bytes are needed because the caller IP occupies the 16 bytes at offset 76 (76 +
			// 16 = 92).
			if (dataLen >= 92 && recData[12] == 0x07 && recData[13] == 0x01 && recData[14] == 0x00 && recData[15] == 0x00) { // 一户两机呼叫
				
				Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call\" command");
				
				// While a call is in progress, any new call is answered with a denial queued for
				// up to 4 sends.
				if (CallParameters.CALL_BUSY) {
					udpTransCallDenied(ipAddr, CallParameters.NOT_TRANS_BY_CENTER, 4);
					return;
				}

				// Busy is set before the permit is sent, so a second call arriving in the meantime
				// is denied.
				CallParameters.CALL_BUSY = true;
				
				// 判断视频格式
				if (recData[68] == 0x00) {
					videoType = "VIDEO_H264";
				} else if (recData[68] == 0x01) {
					videoType = "VIDEO_MPEG4";
				}
				
				// 判断呼叫哪里来的
				if (recData[64] == 0x00) {
					callType = "TYPE_CENTER";
				} else if (recData[64] == 0x01) {
					callType = "TYPE_DOOR";
				} else if (recData[64] == 0x02) {
					callType = "TYPE_XC";
				} else if (recData[64] == 0x03) {
					callType = "TYPE_USER";
				}
				
				//android获取锁-唤醒设备-黑屏也能接听
				UDPService.acquireLock();
				
				// 允许呼叫，并且赶紧发送允许指令
				udpTransCallPermitted(ipAddr, CallParameters.NOT_TRANS_BY_CENTER, 4);
				
				
				// The 16-byte field is decoded with the default charset, and trim removes trailing
				// NUL padding, because String.trim drops all characters up to U+0020.
				byte[] ipInBytes = new byte[16];
				System.arraycopy(recData, 76, ipInBytes, 0, 16);
				String incomeIp = new String(ipInBytes).trim();
				
				// 显示呼叫界面
				Intent it = new Intent().setClass(UDPService.context, VideoDisplay.class)
											.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
											.putExtra("callType", callType)
											.putExtra("videoType", videoType)
											.putExtra("sendIP", incomeIp) // 数据包中携带的IP
											.putExtra("mainDevIP", ipAddr); // 主屏IP地址，用于发送call_talk
				UDPService.context.startActivity(it);

				RingtonePlayer.stopPlayer();
				RingtonePlayer.initPlayer(UDPService.context);
				RingtonePlayer.startPlayer();
				
			} else if (recData[12] == 0x09 && recData[13] == 0x01 && recData[14] == 0x00 && recData[15] == 0x00) { // 一户两机应答通话
				CallParameters.CALL_BUSY = false;
				CallParameters.isSendCallOver = false;
				Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call-answer\" command");
				
				// 停止播放提示音
				RingtonePlayer.stopPlayer();

				if(UDPService.context != null){
					Intent finishIt = new Intent("FinishMonitorGateway");//此处说明对应的Action  
					UDPService.context.sendBroadcast(finishIt);
				}
			
			} else if ((recData[12] == 0x08 && recData[13] == 0x01 && recData[14] == 0x00 && recData[15] == 0x00) 
					|| (recData[12] == 0x03 && recData[13] == 0x00 && recData[14] == 0x00 && recData[15] == 0x00)) { // 一户两机应答挂断
				CallParameters.CALL_BUSY = false;
				Log.v(LOGTAG, "---<UDPSocket>receive \"one-home-two-dev call-over\" command");
				// 停止播放提示音
				RingtonePlayer.stopPlayer();
				if(UDPService.context != null){
					Intent finishIt = new Intent("FinishMonitorGateway");//此处说明对应的Action  
					UDPService.context.sendBroadcast(finishIt);
				}
				return;
			}
		}
	}

	/**
	 * notify wakes the single sender thread; before any instance exists this does nothing.
	 */
	public static void notifySendThread() {
		if (sendThread != null) {
			synchronized (sendListLock) {
				sendListLock.notify();
			}
		}
	}
	
	/**
	 * 应答允许对讲
	 * 
	 * @param remoteIP
	 * @param transInfo
	 * @param times
	 */
	public static void udpTransCallPermitted(String remoteIP, byte[] transInfo, int times) {
		// Every send helper follows the same steps: build the payload with UDPProtocol, address it
		// to PORT, and queue it with a type label and times, the maximum number of sends.
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.transCallPermitted(remoteIP.getBytes(), transInfo);

		try {
			// getByName may do a DNS lookup for a hostname. Any failure is only printed, and
			// nothing is queued.
			InetAddress remoteAddress = InetAddress.getByName(remoteIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_ONE_HOME_TWO_DEV_CALL_PERMITTED, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-permitted\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 应答禁止对讲
	 * 
	 * @param remoteIP
	 * @param transInfo
	 * @param times
	 */
	public static void udpTransCallDenied(String remoteIP, byte[] transInfo, int times) {
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.transCallDenied(remoteIP.getBytes(), transInfo);

		try {
			InetAddress remoteAddress = InetAddress.getByName(remoteIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_ONE_HOME_TWO_DEV_CALL_DENIED, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-denied\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应答通话
	 * 
	 * @param remoteIP
	 * @param transInfo
	 * @param times
	 */
	public static void udpTransCallTalk(String remoteIP, byte[] transInfo, int times) {
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.transCallTalk(remoteIP.getBytes(), transInfo);

		try {
			InetAddress remoteAddress = InetAddress.getByName(remoteIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_ONE_HOME_TWO_DEV_CALL_TALK, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-answer\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 应答挂断
	 * 
	 * @param remoteIP
	 * @param transInfo
	 * @param times
	 */
	public static void udpTransCallOver(String remoteIP, byte[] transInfo, int times) {
		// Busy is cleared before the packet is built, so it stays cleared even if queuing fails.
		CallParameters.CALL_BUSY = false;
		
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.transCallOver(remoteIP.getBytes(), transInfo);

		try {
			InetAddress remoteAddress = InetAddress.getByName(remoteIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_ONE_HOME_TWO_DEV_CALL_OVER, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"one-home-two-dev call-over\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发起通话
	 * @param sendIP
	 * @param times
	 */
	public static void udpCallTalk(String sendIP, int times) {
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.callTalk(1);

		try {
			InetAddress remoteAddress = InetAddress.getByName(sendIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_CALL_TALK, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"call-talk\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 挂断
	 * @param sendIP
	 * @param dstIP
	 * @param times
	 */
	public static void udpCallOver(String sendIP, String dstIP, int times) {
		CallParameters.CALL_BUSY = false;
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.callOver(1);

		try {
			InetAddress remoteAddress = InetAddress.getByName(sendIP);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_CALL_OVER, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"call-over\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void udpUnlock(String remoteIP, int times) {
		
		UDPProtocol protocol = new UDPProtocol();
		byte[] sendData = protocol.unlock(1);

		try {
			// A null remoteIP falls back to callingIp, the peer of the current call.
			InetAddress remoteAddress = InetAddress.getByName(remoteIP != null ? remoteIP : callingIp);

			DatagramPacket udpPacket = new DatagramPacket(sendData, sendData.length, remoteAddress, PORT);
			UDPPacket mUDPPacket = new UDPPacket(udpPacket, new Date(), CallParameters.CALLTYPE_CALL_UNLOCK, times);
			sendList.add(mUDPPacket);
			notifySendThread();
			Log.v(LOGTAG, "---<UDPSocket>send \"unlock\" command");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * UDP数据包接收后，回复此数据包ID
	 * 
	 * @param sendData
	 * @param ip
	 * @param port
	 */
	private void returnID(byte[] sendData, String ip, int port) {
		// The echo is sent once, right away, without going through sendList, and goes to the
		// sender's source port rather than PORT.
		byte[] send = new byte[4];

		try {
			System.arraycopy(sendData, 0, send, 0, 4);
			// 初始化发送的DatagramPacket
			DatagramPacket udpPacket = new DatagramPacket(send, send.length, InetAddress.getByName(ip), port);
			udpSendSocket.send(udpPacket);
			Log.v(LOGTAG, "---<UDPSocket>return \"packet id\" to sender");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 发送UDP数据包
	 * 
	 * @param remoteIP
	 *            远程IP
	 * @param targetPort
	 *            远程端口
	 * @param sendData
	 *            要发送的数据
	 */
	public static void sendUdpData(String remoteIP, int targetPort, byte[] sendData) {
		try {
			// Uses UDPPacket's address-based constructor with 6 as its third argument.
			// Construction errors are logged and nothing is queued.
			UDPPacket mUDPPacket = new UDPPacket(remoteIP, targetPort, 6, sendData);
			sendList.add(mUDPPacket);
			notifySendThread();
		} catch (Exception e) {
			Log.e(LOGTAG, "发送数据失败！" + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 添加UDP回调
	 * @param cb
	 */
	public static synchronized void addCallBack(CallBack cb) {
		try {
			if (cb != null) {
				// 添加回调
				synchronized (lock) {
					// 已存在的回调先移除，再添加到末尾
					if (mCallBacks == null) {
						mCallBacks = new Vector<CallBack>();
					} else {
						mCallBacks.remove(cb);
					}
					mCallBacks.add(cb);
				}
			}
		} catch (Exception e) {
			Log.i(LOGTAG, "添加回调失败!");
			e.printStackTrace();
		}

	}

	/**
	 * 移除UDP回调
	 * 
	 * @param cb
	 */
	public static void removeCallBack(CallBack cb) {
		synchronized (lock) {
			mCallBacks.remove(cb);
		}
	}

	/**
	 * 发送线程
	 */
	private class SendThread extends Thread {
		public void run() {
			threadSending = true;
			while (threadSending) {
				Log.v(LOGTAG, "---<UDPSocket>thread sender start"+" -- "+"sendList:"+sendList.size()+"  "+"recList:"+recList.size());
				// 如果发送列表为空，则阻塞线程
				if (sendList.size() == 0) {

					synchronized (sendListLock) {
						try {
							// Checked again inside the monitor so the thread does not wait when a
							// packet was queued between the outer check and here.
							if (sendList.size() == 0) {
								sendListLock.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					continue;
				}

				int i = 0;
				// One pass sends each pending packet once, sleeping 500 ms after each. Example: a
				// lone packet with times 4 goes out at about 0, 500, 1000 and 1500 ms and is
				// dropped at about 2000 ms if no acknowledgement has removed it. After a removal i
				// still advances, so the entry that shifts into slot i waits for the next pass.
				while (i < sendList.size()) {
					UDPPacket dPacket = null;
					try {
						dPacket = sendList.get(i);

						// 如果没超过发送次数，则进行发送操作
						if (dPacket.sendTimes < dPacket.totalTimes) {

							// 发送
							udpSendSocket.send(dPacket.packet);
							dPacket.sendTimes++;

							Log.v(LOGTAG,
									"---<UDPSocket>send \""
											+ dPacket.packetType
											+ "\" command, send to:"
											+ dPacket.packet.getAddress()
													.getHostAddress() + ":"
											+ dPacket.packet.getPort() + ", send times="+dPacket.sendTimes);
							
							StringBuffer sb = new StringBuffer("Send data: ");
							byte[] sendData = dPacket.packet.getData();
							for (byte b : sendData) {
								String temp = Integer.toHexString(b & 0xFF).toUpperCase();
								if (temp.length() == 1) {
									sb.append("0" + temp + " ");
								} else {
									sb.append(temp + " ");
								}
							}
							Log.d(LOGTAG, sb.toString());

						} else {
							// 没有收到回复，执行超时操作
							if (!sendList.isEmpty()) {
								sendList.remove(dPacket);
							}
							Log.v(LOGTAG, "---<UDPSocket>" + dPacket.packetType
									+ " send timeout");
						}
						Thread.sleep(500);
						i++;
					} catch (Exception e) {
						// Any exception, including an interrupted sleep, drops the current packet
						// and restarts the outer loop, which waits again if the list is now empty.
						if (sendList != null && !sendList.isEmpty()) {
							sendList.remove(dPacket);
						}
						e.printStackTrace();
						break;
					}

				}
			}
		}
	}

	/**
	 * UDP回调接收线程
	 */
	private static class UDPCallbackThread extends Thread {
		/**
		 * This field shadows the outer class's lock, so every synchronized (lock) in this class
		 * uses the queue's own monitor.
		 */
		private byte[] lock = new byte[0];
		private Stack<byte[]> recDatas = new Stack<byte[]>();

		public void pushData(byte[] recData) {
			synchronized (lock) {
				recDatas.push(recData);
				// Notifies only a thread parked in wait; a busy thread finds the data on its next
				// check.
				if (getState() == Thread.State.WAITING) {
					lock.notify();
				}
			}
		}

		public void run() {
			byte[] data;
			try {
				while (!isInterrupted()) {
					synchronized (lock) {
						if (recDatas.isEmpty()) {
							lock.wait();
						}
					}
					// Index 0 is the bottom of the Stack, so data is delivered oldest first, not
					// last-in-first-out.
					data = recDatas.remove(0);
					synchronized (lock) {
						// Callbacks run while holding the queue's monitor, so pushData blocks
						// until every callback has returned.
						for (int i = 0; i < mCallBacks.size(); i++) {
							if (mCallBacks.isEmpty() || i >= mCallBacks.size()) {
								continue;
							}
							try {
								// A callback that throws is logged, and the remaining callbacks
								// still receive the data.
								mCallBacks.get(i).onReceive(data);
							} catch (Exception e) {
								Log.w(LOGTAG, "UDP回调出错! " + e.getMessage());
								e.printStackTrace();
							}
						}
					}

				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private class PacketTimeoutThread extends Thread {
		private byte[] lock = new byte[0];
		/**
		 * Maps each received packet to the time it was registered; ConcurrentHashMap lets the
		 * iterator below remove entries while iterating.
		 */
		private Map<UDPPacket, Long> waitPackages = new ConcurrentHashMap<UDPPacket, Long>();

		public void putData(UDPPacket udpPacket) {
			synchronized (lock) {
				// The map is cleared when it holds more than 30 entries, so it stays small even if
				// pruning falls behind.
				if (waitPackages.size() > 30) {
					waitPackages.clear();
				}
				waitPackages.put(udpPacket, System.currentTimeMillis());
				
				if (getState() == Thread.State.WAITING) {
					lock.notify();
				}
			}
		}

		public void run() {
			try {
				while (!isInterrupted()) {
					Log.v(LOGTAG, "wait remove packet=" + waitPackages.size() + " sendListCount=" + recList.size());
					synchronized (lock) {
						
						// Sleeps until putData adds a packet when there is nothing to prune; it
						// only waits once per loop and then scans anyway.
						if (waitPackages.isEmpty() || recList.isEmpty()) {
							lock.wait();
						}

						Set<Map.Entry<UDPPacket, Long>> entries = waitPackages
								.entrySet();

						Iterator<Map.Entry<UDPPacket, Long>> iterator = entries
								.iterator();
						Map.Entry<UDPPacket, Long> entry = null;
						while (iterator.hasNext()) {
							entry = iterator.next();
							if (entry != null) {
								// Example: a packet registered at 10000 ms is removed from both
								// recList and the map on the first scan at or after 13200 ms. With
								// the 1 s sleep, that can be up to about a second late.
								if ((entry.getValue() + PACKET_RETRY_TIMEOUT) <= System.currentTimeMillis()) {
									recList.remove(entry.getKey());
									waitPackages.remove(entry.getKey());
								}
							} else{
								entries.remove(entry);
							}
						}
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
