/*
 * Captures 8 kHz mono 16-bit microphone audio, encodes each block with ADPCMCodec, and sends it by
 * UDP to port 8800 of one address. Each datagram is a 28-byte UDPPacketHead header followed by the
 * encoded bytes. The constructor opens the socket, recorder and codec, and startRecord runs the
 * loop on a new thread. The loop ends when free clears the volatile recording flag or an error
 * occurs; free also releases the recorder and closes the socket, so it ends the object's use.
 */
package com.welvaza.local.videotalk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSend implements Runnable
{
	private volatile boolean recording; 							//标志是否正在录音
	private final int PORT = 8800;
	private short[] inBuffer;
	private byte[] outBuffer;
	private int inBufferLength = 2048;		/*短整型*/
	private int outBufferLength = 1024;
	/**
	 * Room for the 28-byte header plus a full encoder output buffer: 1024 + 28 = 1052 bytes.
	 */
	private int sendLength = outBufferLength + 28;
	private int bufferSize; 								//录音最小缓冲区大小
	
	private AudioRecord audioRecord  = null;				//系统录音类
	private DatagramSocket socket = null;					//音频发送UDP对象
	private DatagramPacket packet = null;
	private InetAddress address = null;
	private UDPPacketHead packetHead = null;
	private byte[] bytesSend;
	private ADPCMCodec adpcmEncoder = null; //ADPCM编解码器
	private int timestamp = 480;
	
	public AudioSend(String sendIP)		//构造函数
	{
		recording=true; 					//设置录音
		inBuffer = new short[inBufferLength];
		outBuffer = new byte[outBufferLength];
		packetHead = new UDPPacketHead();
		try
		{
			address = InetAddress.getByName(sendIP);
			socket = new DatagramSocket();
			bytesSend = new byte[sendLength];
			// The packet wraps bytesSend at its full length, so every datagram is 1052 bytes long
			// and the real payload size travels only in the header's alen field.
			packet = new DatagramPacket(bytesSend, sendLength, address, PORT);
			
		}
		catch (UnknownHostException e)
		{
			Log.d("AudioSend", "IP地址不存在");
			// Returning here leaves audioRecord and adpcmEncoder null; run then fails at
			// startRecording, its catch calls free, and the thread ends.
			return;
		}
		catch(SocketException e)
		{
			Log.d("AudioSend", "连接出错");
			return;
		}

		bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT); // 取得合适的缓冲大小
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize); //PCM采集设置
		
		adpcmEncoder = new ADPCMCodec(); //ADPCM编解码库
		adpcmEncoder.codecInit(); //调用JNI初始化编解码器
	}
	
	public void startRecord()
	{
		new Thread(this).start();
	}

	public void run()  								//录音线程主体
	{
		try
		{
			audioRecord.startRecording();  			//开始录音采集
			Log.d("AudioSend", "开始采集");
		} catch (Exception e) {
			Log.d("AudioSend", "音频初始化失败");
			e.printStackTrace();
			free();
			return;
		}

		int audioRecordLength = 0;
		int audioEncodeLength = 0;


		while (recording)
		{
			try
			{
				// Returns the number of shorts read, at most 2048, which becomes the encoder's
				// input length.
				audioRecordLength = audioRecord.read(inBuffer, 0, inBufferLength);
				audioEncodeLength = adpcmEncoder.audioencode(inBuffer, audioRecordLength, outBuffer);
				
				System.out.println("-------- audioRecordLength = " + audioRecordLength);
				System.out.println("-------- audioEncodeLength = " + audioEncodeLength);
				
				// Setting alen also recomputes tlen in the header as alen + 28 + slen; slen stays
				// 0 here, so 512 encoded bytes give a tlen of 540.
				packetHead.setAlen((short) audioEncodeLength);
				// The checksum field carries the same value, 480, in every packet, because
				// timestamp is never changed.
				packetHead.setChecksum(timestamp);
				// getHead rebuilds the 28 header bytes from the current fields, so it has to come
				// after the setters above.
				System.arraycopy(packetHead.getHead(), 0, bytesSend, 0, 28);
				System.arraycopy(outBuffer, 0, bytesSend, 28, audioEncodeLength);
				// Any exception, including a failed send, calls free and leaves the loop; free
				// then runs a second time after the loop.
				socket.send(packet);
			}catch (Exception e) {
				e.printStackTrace();
				free();
				break;
			}
		}
		free();
		Log.d("AudioSend", "AudioRecord Auto Free Successful!");

	}

	public void free() {
		Log.d("AudioSend", "Come to Free AudioRecord!");
		// Clearing the flag stops the loop in run, and the 500 ms sleep comes before release so
		// that a read already in progress on the recording thread can return first.
		recording = false;
		try
		{
			Thread.sleep(500);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Nulling the reference makes a second call to free skip release; the socket is simply
		// closed again, which DatagramSocket treats as a no-op.
		if (audioRecord != null)
		{
			audioRecord.release(); 			//释放录音资源
			audioRecord = null;
		}
		if (socket != null)
		{
			socket.close();
		}
		Log.d("AudioSend", "AudioRecord Free Successful!");
	}
}
