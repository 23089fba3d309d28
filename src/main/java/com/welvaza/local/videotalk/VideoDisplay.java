/*
 * Runs the display side of an intercom call: it receives audio and video over UDP port 8800, plays
 * the audio and draws MPEG-4 video on a SurfaceView. onCreate wires the Talk, Hang-up and Unlock
 * buttons and a broadcast receiver, then calls receiveData, which runs the receive loop in run()
 * on a cached thread pool and starts watchdog timers. The receive loop reassembles multi-packet
 * frames and splits each frame into the video and audio Vectors, which serve as queues. The first
 * video payload starts Mpeg4VideoDecode, and Talk starts AudioDecode, which drain those queues.
 * The timers set noReceivedPacket and noAudioPacket, the receive loop clears them, and a flag
 * still set on the next tick ends the call. onPause ends every call and tears down through
 * releaseAll and mediaRelease.
 */
package com.welvaza.local.videotalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.alviria.alviria.R;
import com.welvaza.DecodeRegister;
import com.welvaza.local.util.ByteConvert;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own receive task: run() below is the network loop, submitted to
 * mExecutorService by receiveData.
 */
public class VideoDisplay extends Activity implements Runnable
{    
	/* 主机音视频流向发送端口 */
    private final int PORT = 8800;
    /* Audio数据包列表 */
    private Vector<DataPacket> audioDataVector = new Vector<DataPacket>();
    /* Video数据包列表 */
    private Vector<DataPacket> videoDataVector = new Vector<DataPacket>();
    /* 接收主机发过来音视频数据的UDPsocket */
    private DatagramSocket dSocket = null;
    /* 接收主机发过来音视频数据的UDPpacket */
    private DatagramPacket dPacket = null;
    /* 音频解码 */
    private AudioDecode audioDecode = null;
    /* 是否启动接收数据 */
    private boolean receiving = true;
    /* 是否继续视频解码 */
    private boolean videoDecoding = true;
    /* 视频解码 */
    private DecodeRegister ffmpegDecoder = null;
	/* 通话180秒倒计时(自动挂机) */
	private Timer autoCallOver = null;
	/* 检查音频数据接收情况 */
	private Timer checkAudioData = null;
	/* 检查是否有心跳包 */
	private Timer checkData = null;
	/* 是否没有音频数据包 */
	private boolean noAudioPacket = false;
	/* 是否没有心跳包 */
	private boolean noReceivedPacket = false;
	/* checkData，checkAudioData各自检查和修改前同步 */
	private byte[] receivedDataSync = new byte[0];
	/* 接收的主机视频类型 */
	private String videoType = "";
	/* 发送到该IP地址 */
	private String sendIP = "";
	/* 接收到的主机IP */
	private String incomeIP = "";
	/* 用来标记视频解码任务是否开始执行 */
	private boolean startVideoDecode = false; 
	/* 执行解码的服务 */
	private ExecutorService mExecutorService = null;
	/* 对讲时用来显示视频的SurfaceView */
 	private SurfaceView mSurfaceView = null;
 	/* 用来存储解码后的图像 */
 	private Bitmap videoBitmap = null;
 	/* 广播接收器 */
 	private BroadcastReceiver mMasterResetReceiver = null;
 	/* 录音并发送语音的类 */
 	private AudioSend mAudioSend = null;
 	
    /* Button  */
    private Button talk = null;
    private Button hangUp = null; 
    private Button unlock = null;
    
    
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.video_phone);
		mSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
		mSurfaceView.setKeepScreenOn(true);// 常亮

		/* 讲话 */  
		talk = (Button) findViewById(R.id.btnTalk);
		talk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RingtonePlayer.stopPlayer();// 停止门铃播放与震动
				
				// playAudio starts the audio decoder and the 180-second limit only when they are
				// null, so pressing Talk again does not start a second player.
				playAudio();
				
				// The recorder is created once per call; later presses only send the talk commands
				// again.
				if (null == mAudioSend) 
				{
					mAudioSend = new AudioSend(sendIP);
					mAudioSend.startRecord();
				}
				
				/* 6,通知主机切换到音视频对接状态 */
		        UDPSocket.udpTransCallTalk(incomeIP, CallParameters.NOT_TRANS_BY_CENTER, 4);
				// Both the host at incomeIP and the peer at sendIP are told to switch to talk.
				UDPSocket.udpCallTalk(sendIP, 4);
			}
		});
		
		/* 挂机 */
		hangUp = (Button) findViewById(R.id.btnHangUp);
		hangUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Resources are not released here: finish leads to onPause, which calls
				// releaseAll.
				callOver();// 挂机操作
				if (!VideoDisplay.this.isFinishing())
				{
					VideoDisplay.this.finish();
				}
			}
		});   
		
		
		/* 开锁 */
		unlock = (Button) findViewById(R.id.btnUnlock);
		unlock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				UDPSocket.udpUnlock(sendIP, 4);
				RingtonePlayer.stopPlayer();// 停止门铃播放与震动
			}
		});
		
		
		/* 获取Intent中的数据 */
		final Intent intent = this.getIntent();
		// videoType decides in run() whether video decoding starts; only "VIDEO_MPEG4" starts it.
		videoType = intent.getStringExtra("videoType");
		sendIP = intent.getStringExtra("sendIP");
		incomeIP = intent.getStringExtra("mainDevIP");
		
		/* 创建一个线程池的Executor */
		mExecutorService = Executors.newCachedThreadPool();
		
		/* 屏幕关闭及关闭Activity广播接收器 */
		mMasterResetReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// One receiver handles both actions: screen-off and the FinishMonitorGateway
				// broadcast that the timer tasks below send to end the call.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					if (!VideoDisplay.this.isFinishing())
					{
						System.out.println("<VideoDisplay>接收到屏幕关闭广播");
						VideoDisplay.this.finish();
					}
				}
				
				/* 当本类要关闭时发广播finish监控 */
				if (intent.getAction().equals("FinishMonitorGateway")) 
				{
					if (!VideoDisplay.this.isFinishing())
					{
						System.out.println("<VideoDisplay>接收到关闭Activity广播");
						VideoDisplay.this.finish();
					}
				}
			}
		};
		// The same receiver object is registered with two filters, so the single
		// unregisterReceiver in onDestroy removes both.
		registerReceiver(mMasterResetReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(mMasterResetReceiver, new IntentFilter("FinishMonitorGateway"));
		
		// This must follow the reads of the Intent extras, because run() reads videoType and
		// sendIP is used by the buttons.
		receiveData();// 接收主机发过来的数据
	}


	/*暂停监控*/
	@Override  
    protected void onPause()
	{  
        super.onPause();
        // Any pause ends the call, so all cleanup is done here and not in onDestroy.
        if (!isFinishing())// onPause()时结束Activity
		{
			finish();
		}
        
        UDPSocket.sendList.clear();

        /* 通知对方挂机 */
        if (CallParameters.isSendCallOver) 
		{
			callOver();
		}
        // releaseAll sets CallParameters.isSendCallOver to true before it stops the media.
        releaseAll();
        RingtonePlayer.stopPlayer();// 停止门铃播放与震动
        /* 解锁Power Lock */ 
		UDPService.releaseLock();
    }


	/*关闭监控系统*/
	@Override  
    protected void onDestroy()
	{  
        super.onDestroy();
        System.out.println("<VideoDisplay>onDestroy");
        if (mMasterResetReceiver != null) 
		{
			unregisterReceiver(mMasterResetReceiver);
		}
    }


	/* 接数据 */
	public void receiveData()
	{
		/* 接收主机发过来的音视频数据 */
		mExecutorService.execute(this);
		
		/* 接收到心跳包的处理 */
		if (null == checkData) 
		{
			checkData = new Timer();
			// Heartbeat check: the first tick comes after 5 s and then one every 3 s. Each tick
			// sets noReceivedPacket, and each received packet clears it. If it is still set at the
			// next tick, for example set at 5 s with no packet by 8 s, the call is ended.
			checkData.schedule(new CheckData(), 5000, 3000);
		}
		 
		/* 接收到音视频数据的处理 */
		if (null == checkAudioData)
		{
			checkAudioData = new Timer();
			// The audio check starts at 30 s. Its first run cancels checkData, so the heartbeat
			// check covers only the opening 30 s.
			checkAudioData.schedule(new CheckAudioData(), 30000, 3000);
		}
	}


	/* 解码Mpeg4视频 */
	public void playMpeg4Video()
	{
		// Each call submits a new decode task; run() guards this with startVideoDecode so it
		// happens once per session.
		mExecutorService.execute(new Mpeg4VideoDecode());
	}
	
	
	/* 解码音频 */
	public void playAudio()
	{
		/* 音频解码线程 */
		if (null == audioDecode)
		{
			audioDecode = new AudioDecode();
			mExecutorService.execute(audioDecode);
		}
		
		if (null == checkAudioData)
		{
			checkAudioData = new Timer();
			checkAudioData.schedule(new CheckAudioData(), 0, 3000);
		}
		
		if (null == autoCallOver)
		{
			autoCallOver = new Timer();
			// A one-shot task 180000 ms (180 s) after the first Talk ends the call.
			autoCallOver.schedule(new AutoCallOver(), 180000);
		}
	}
	                 
 
	
	/* 接收到主机发过来的音视频数据 */
	@Override
	public void run()
	{
		// Each packet is read as a 28-byte header followed by up to 512 payload bytes, so 540
		// bytes in all.
		byte[] receivePacket = new byte[540];// 一个UDP数据包540字节
		byte[] tempAllData = new byte[37800];// 70个UDP包数据大小=37800
		byte[] tempAudioData = new byte[10800];// 20个UDP包数据大小=10800 > 10240
		byte[] tempVideoData = new byte[27000];// 50个UDP包数据大小=27000 > 25600
		int tempAllDataLength = 0;
		try
		{
			dSocket = new DatagramSocket(PORT);// 视频端口
			// With this timeout, 5 s without any packet throws from receive, and the catch below
			// ends the loop for good.
			dSocket.setSoTimeout(5000);
			// dPacket is reused, so getData() always returns receivePacket, and each receive
			// overwrites the previous packet's bytes.
			dPacket = new DatagramPacket(receivePacket, receivePacket.length);
			
			// Stale frames from an earlier session are dropped before receiving starts.
			audioDataVector.clear();
			videoDataVector.clear();
		} catch (SocketException ex)
		{
			ex.printStackTrace();
			return;// 当上句抛异常被捕获时应该退回，不执行下面的循环
		}

		/* Process the received voice packet */
		while (receiving)
		{
			byte[] packetData;// 该包的实际数据
			int packetLength;// 该包的实际数据长度
			int frameSeq;// 帧序号
			int packetCount;// 该帧包的数量
			int packetIndex;// 包下标
			int frameType;// 帧类型
			int audioLen;// 音频数据长度
			int videoLen;// 视频数据长度
			
            try
			{
                dSocket.receive(dPacket);
				packetData = dPacket.getData();
				packetLength = dPacket.getLength();
				
                synchronized (receivedDataSync)
                {
					// Any packet counts as a heartbeat for CheckData.
					noReceivedPacket = false;
				}

            	/* Process some Headers here ... */
				frameSeq = ByteConvert.getInt(packetData, 19);
				packetCount = ByteConvert.getInt(packetData, 3);
				packetIndex = ByteConvert.getShort(packetData[7], packetData[6]);
				frameType = ByteConvert.getShort(packetData[23], packetData[22]);
				audioLen = ByteConvert.getShort(packetData[9], packetData[8]);
				videoLen = ByteConvert.getShort(packetData[21], packetData[20]);
				
				
				// Only the first video-bearing packet of an MPEG-4 stream starts the decoder, and
				// startVideoDecode prevents repeats until mediaRelease clears it.
				if ((videoLen > 0) && !startVideoDecode && videoType.equals("VIDEO_MPEG4"))
				{
					System.out.println("<VideoDisplay>解码MPEG4");
					startVideoDecode = true;
					playMpeg4Video();
				} 
				
				if (audioLen > 0)
				{
                    synchronized (receivedDataSync)
                    {
						noAudioPacket = false;
					}
				}
			} catch (Exception e) 
			{
				if (dSocket != null) 
				{
					dSocket.close();
					dSocket = null;
				}
				// The socket is closed, so a receive error ends the loop; the flag is cleared as in mediaRelease.
				startVideoDecode = false;
				e.printStackTrace();
				return;// 当上句抛异常被捕获时应该退回，不执行下面的处理
			}
			
			/* 一帧的第一个包，继续接收该帧剩余的包 */
			if ((packetLength > 28) && (packetIndex == 0) && (packetCount <= 50))
			{
				System.arraycopy(packetData, 28, tempAllData, tempAllDataLength, packetLength - 28);
				
				/* 记录tempAllData中已有数据的长度 */
                tempAllDataLength = packetLength - 28;
                // The sequence number of the first packet is kept so that packets from a different
                // frame are rejected.
                int firstFrameSeq = frameSeq;
                // The remaining packetCount − 1 packets are read here directly in a row, not
                // through the outer loop.
                for (int i = 1; i < packetCount; i++)
				{
					try
					{
						dSocket.receive(dPacket);
						packetData = dPacket.getData();
						packetLength = dPacket.getLength();
					} catch (Exception ex)
					{
						if (dSocket != null) 
						{
							dSocket.close();
							dSocket = null;
						}
						ex.printStackTrace();
						return;
					}
					frameSeq = ByteConvert.getInt(packetData, 19);
					packetIndex = ByteConvert.getShort(packetData[7], packetData[6]);
					// A packet is accepted only if it has the same frame, an in-range index and a
					// payload that still fits. Otherwise both lengths are zeroed so that the whole
					// frame is dropped. For example, 3 full packets give 3 × 512 = 1536 payload
					// bytes.
					if ((frameSeq == firstFrameSeq) && (packetIndex < packetCount) && (packetLength >= 28)
							&& (packetLength - 28 <= tempAllData.length - tempAllDataLength))
					{
						System.arraycopy(packetData, 28, tempAllData, tempAllDataLength, packetLength - 28);
						/*跳过28字节包头*/
						tempAllDataLength += (packetLength - 28);
					} else
					{
						audioLen = 0;
						videoLen = 0;
						break;
					}
                }
                
				// The payload holds the video bytes first and the audio right after them. With
				// videoLen 1000 and audioLen 512, video is bytes 0–999 and audio is bytes
				// 1000–1511 of tempAllData.
				if ((videoLen > 0) && (videoLen < 25600))
				{
					System.arraycopy(tempAllData, 0, tempVideoData, 0, videoLen);
					videoDataVector.add(new DataPacket(tempVideoData, videoLen, firstFrameSeq, packetCount, packetIndex, frameType));
				}
				if ((audioLen > 0) && (audioLen < 10240) && (videoLen >= 0)
						&& (audioLen <= tempAllData.length - videoLen))
				{
					System.arraycopy(tempAllData, videoLen, tempAudioData, 0, audioLen);
					audioDataVector.add(new DataPacket(tempAudioData, audioLen, firstFrameSeq, packetCount, packetIndex, frameType));
				}
				
				// The fill count is reset so the next frame is written from offset 0.
				tempAllDataLength = 0;
			}
		}
	}

	
	/*UDP主动挂机*/
	public void callOver()
	{
		/* 7,通知主机结束通话 */
        UDPSocket.udpTransCallOver(incomeIP, CallParameters.NOT_TRANS_BY_CENTER, 4);
        
        /* 8,通知对方切换到待机状态 */
		UDPSocket.udpCallOver(sendIP, null, 4);
	}


	/* 释放音视频的各个资源 */
	public void releaseAll()
	{
		System.out.println("<MonitorGateway>释放音视频资源");
		CallParameters.isSendCallOver = true;
		CallParameters.isVideoConfigSendSuccess = false;
		
		if (null == mAudioSend) 
		{
			System.out.println("!!!!!!!!!!!!!!!!!! mAudioSend为空 !!!!!!!!!!!!!!!!!!");
		} else 
		{
			mAudioSend.free();
			System.out.println("!!!!!!!!!!!!!!!!!! 释放mAudioSend !!!!!!!!!!!!!!!!!!");
		}
		
		mediaRelease();
	}


	/*自定义函数：释资源*/
	public void mediaRelease()
	{
		/* 标志其没有启动初始化过程 */
		startVideoDecode = false;
		
		/* 停止自动挂机与音频检查定时器 */
		if (autoCallOver != null)
		{
			autoCallOver.cancel();
		}
		if (null != checkAudioData)
		{
			checkAudioData.cancel();
		}
		
		/* 不要检查心跳包了 */
		if (null != checkData)
		{
			checkData.cancel();
		}
		
		
		videoDecoding = false;// 停止视频解码线程
		// receiving is cleared before the socket is closed. The receive blocked in run() then
		// throws, and the loop exits.
		receiving = false;// 停止接收音视频线程
		
		if (audioDecode != null)
		{
            audioDecode.stopAudioPlayer();
        }
        
        if (ffmpegDecoder != null)
		{
			synchronized (ffmpegDecoder)
			{
				// This takes the same lock the decode thread holds around DecoderNal, so the
				// release cannot run in the middle of a decode.
				ffmpegDecoder.DecoderRelease();// 释放视频解码软解码资源
			}
		}
		
		if (dSocket != null) 
		{
			// Closing the socket makes a blocked receive() in run() throw, which ends the receive
			// thread.
			dSocket.close();// 关闭UDP Receive Socket
		}
	}

	
    /*音频解码内部类*/
	class AudioDecode implements Runnable
	{
		boolean playing = true;// 正在接收网络传来的语音
		private int bufferSize = 0;
		private AudioTrack mAudioTrack = null;
		private ADPCMCodec adpcmDecoder = null;
		private DataPacket audioData = null;
		byte[] audioBytesData = new byte[20 * 512];
		int audioBytesLength = -1;
		byte[] temp = new byte[4096];
		short[] audioDecodedData = new short[8192];
		int audioDecodeLength = 0;
		
		public AudioDecode()
		{
			// The minimum buffer for 8 kHz mono 16-bit PCM is doubled at the next line to give
			// playback more headroom.
			bufferSize = AudioTrack.getMinBufferSize(8000,
												     AudioFormat.CHANNEL_CONFIGURATION_MONO, 
													 AudioFormat.ENCODING_PCM_16BIT);
			bufferSize = bufferSize << 1;
			/* 以通话音频流播放 */
			mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
										 8000,
										 AudioFormat.CHANNEL_CONFIGURATION_MONO,
										 AudioFormat.ENCODING_PCM_16BIT, bufferSize,
										 AudioTrack.MODE_STREAM);
			
			adpcmDecoder = new ADPCMCodec();
			adpcmDecoder.codecInit();
		}

		
		@Override
		public void run()
		{
			audioDataVector.clear();
			
			try 
			{
				mAudioTrack.play();
				// temp is a fresh all-zero array, so this first write fills the track with 4096
				// bytes of silence before real audio arrives.
				mAudioTrack.write(temp, 0, temp.length);
			} catch (Exception ex) 
			{
				System.out.println("<VideoDisplay>音频播放初始化失败");
				ex.printStackTrace();
				return;// 当上句抛异常被捕获时应该退回，不执行下面的循环
			}
			
			while (playing) 
			{
				try 
				{
					/*先判断再取数据*/
					if (audioDataVector.size() >= 2) 
					{
						if (!audioDataVector.isEmpty()) 
						{
							audioData = audioDataVector.remove(0);
							audioBytesData = audioData.getData();// 将数据取出
							audioBytesLength = audioData.getDataLength();
						}
					} else
					{
						continue;
					}
				} catch (NoSuchElementException e)
				{
					Log.i("AudioDecode", "No Audio Elements Exception");
					continue;
				}

				try
				{
					// The shift treats the returned length as bytes and writes half that many
					// 16-bit samples from the short array.
					audioDecodeLength = adpcmDecoder.audiodecode(audioBytesData, audioBytesLength, audioDecodedData);
					mAudioTrack.write(audioDecodedData, 0, audioDecodeLength >> 1);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			
			// This runs when playing is cleared, so the track is released whether the stop came
			// from here or from mediaRelease.
			stopAudioPlayer();
		}

		
		/*关闭音频播放内部函数*/
		public void stopAudioPlayer()
		{
			// Clearing playing ends the run loop on its next pass.
			playing = false;

			if (mAudioTrack != null)
			{
                mAudioTrack.release();// 结束播放
                mAudioTrack = null;
            }
		}
	}
	
	
	/* 副类 --- 超时180秒，挂机 */
	class AutoCallOver extends TimerTask
	{
		@Override
		public void run()
		{
			// The broadcast is caught by this activity's receiver, which calls finish; onPause
			// then does the release.
			callOver();// 通知对方挂机函数
			
			if (UDPService.context != null)
			{
				Intent intent = new Intent("FinishMonitorGateway");// 发关闭类广播
				UDPService.context.sendBroadcast(intent);
			}
			
			cancel();
			System.out.println("<VideoDisplay>超时180秒, 挂机");
		}
	}
	
	
	/* 副类 --- 检查是否有语音数据 */
	class CheckAudioData extends TimerTask
	{
		@Override
		public void run()
		{
			if (null != checkData) 
			{
				// Once audio checking starts, the heartbeat timer is cancelled.
				checkData.cancel();// 开始检查音频数据后,就不要检查是否有心跳包了
			}
			
            // The flag is set on one tick and cleared by the receive loop on any packet with
            // audioLen > 0. For example, if it is set at 30 s and no audio arrives by 33 s, the
            // call ends. This task keeps running every 3 s until mediaRelease cancels the timer.
            if (noAudioPacket) 
			{
				callOver();// 通知对方挂机函数
				
				if (UDPService.context != null)
				{
					Intent intent = new Intent("FinishMonitorGateway");// 发关闭类广播
					UDPService.context.sendBroadcast(intent);
				}
				System.out.println("<VideoDisplay>没有检测到音频数据, 挂机");
			} else 
			{
				synchronized (receivedDataSync) 
				{
					noAudioPacket = true;
				}
			}
		}
	}
	
	
	/* 副类 --- 检查是否有UDP心跳包 */
	class CheckData extends TimerTask
	{
		@Override
		public void run()
		{
			// This works the same way as CheckAudioData, but any received packet clears the flag
			// here.
			if (noReceivedPacket)
			{
				callOver();// 通知对方挂机函数
				
				if (UDPService.context != null)
				{
					Intent intent = new Intent("FinishMonitorGateway");// 发关闭类广播
					UDPService.context.sendBroadcast(intent);
				}
				System.out.println("<VideoDisplay>没有检测到心跳包, 挂机");
			} else 
			{
				synchronized (receivedDataSync) 
				{
					noReceivedPacket = true;
				}
			}
		}
	}
	
	
    /*** 副类 --- 分离视频解码与播放 ***/
	class Mpeg4VideoDecode implements Runnable, SurfaceHolder.Callback
	{
		private int width = 640;
		private int height = 480;
		
		private DataPacket videoData = null;
		private int videoBytesLength = -1;
		private byte[] videoBytesData = new byte[25600];
		/**
		 * 640 × 480 pixels at 2 bytes each (RGB_565) gives 614400 bytes, which is exactly what
		 * copyPixelsFromBuffer in draw() needs for the bitmap.
		 */
		private byte[] mPixel = new byte[width * height * 2];
		private ByteBuffer byteBuffer = null;
		
		private SurfaceHolder mSurfaceHolder = null;
		private Canvas canvas = null;
		private byte[] tempBuffer = new byte[25600];
		
		
		public Mpeg4VideoDecode()
		{
			mSurfaceHolder = mSurfaceView.getHolder();
			// The surface callbacks are empty; drawing locks the canvas directly from the holder
			// in draw().
			mSurfaceHolder.addCallback(this);
		}

		
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
		}

		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
		}

		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
		
		
		/* 绘制图像 */
		private void draw()
		{
			// mPixel holds the most recent decoded frame, and it is copied into the bitmap on each
			// draw.
			byteBuffer = ByteBuffer.wrap(mPixel);// 用解码后的像素数据包装缓冲区
			videoBitmap.copyPixelsFromBuffer(byteBuffer);// 将位图的像素从缓冲区复制
			if (videoBitmap != null)
			{
				canvas = mSurfaceHolder.lockCanvas();// 准备缓冲
				if (null == canvas) 
				{
					Log.i("GatewayVideo", "-------------- canvas is null");
				} else 
				{
					canvas.drawBitmap(videoBitmap, 0, 0, null);// 输出
					mSurfaceHolder.unlockCanvasAndPost(canvas);// 抛去缓冲，输出图像
				}
			}
		}
		
		
		@Override
		public void run()
		{
			/* 初始化视频解码库 */
			ffmpegDecoder = new DecodeRegister();
	        // A result of -1 from initialization ends this task, so no video is shown for the rest
	        // of the call.
	        if (ffmpegDecoder.DecoderInit(1) == -1)
	        {
	        	System.out.println("<VideoDisplay>Mp4 Video Decode Init Error");
			} else 
			{
				/* 播放 */
				if (videoBitmap != null && !videoBitmap.isRecycled())
				{
					// An earlier bitmap is recycled before a new one is made for this session.
					videoBitmap.recycle();
				}
				videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				while (videoDecoding) 
				{
					// Like the audio loop, this waits for at least two queued frames and spins
					// without sleeping.
					if (videoDataVector.size() >= 2) 
					{
						videoData = videoDataVector.remove(0);
						videoBytesData = videoData.getData();// 将数据取出
						videoBytesLength = videoData.getDataLength();
						System.out.println("---------- data.length=" + videoBytesData.length);
						System.out.println("---------- videobyteslen=" + videoBytesLength);
						System.arraycopy(videoBytesData, 0, tempBuffer, 0, videoBytesLength);
						// mediaRelease frees the decoder under this lock once videoDecoding is false.
						synchronized (ffmpegDecoder)
						{
							// videoDecoding is checked again under the lock, because mediaRelease
							// may have freed the decoder after the outer loop test.
							if ((videoBytesLength > 0) && videoDecoding)
							{
								ffmpegDecoder.DecoderNal(tempBuffer, videoBytesLength, mPixel);
							}
						}
						// draw runs even when no decode happened, and it then redraws the previous
						// contents of mPixel.
						draw();
					}
				}
			}
		}
	}
}
