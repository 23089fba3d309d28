/*
 * Shows a live video feed from a home device. A UDP handshake through the relay host checks the
 * password first, and then a TCP stream is decoded chunk by chunk into an RGB_565 bitmap that is
 * drawn on a SurfaceView. DecodeVideo ties the steps together: its constructor builds the bitmap
 * and registers for surface callbacks, surfaceCreated starts the worker thread that runs the
 * handshake and the read/decode/draw loop, and surfaceDestroyed sends a hang-up and closes the
 * socket, which ends that loop. Results reach the UI thread through Handlers, a Timer task writes
 * a keep-alive to the same socket every second, and the photo button saves the latest frame as a
 * JPEG.
 */
package com.welvaza.local;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.brirolor.enums.PackType;
import com.alviria.alviria.R;
import com.welvaza.DecodeRegister;
import com.welvaza.local.util.ChangeData;
import com.welvaza.local.util.MD5;
import com.welvaza.local.videotalk.UDPSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ShowVideo extends Activity{
	
	/**
	 * houseInfo supplies the relay address and port, the house IP and port, and the password;
	 * equipInfo supplies the video port. Both are filled from intent extras in onCreate and read
	 * later on the worker thread.
	 */
	public HouseInfo houseInfo = null;
	public EquipmentInfo equipInfo = null;
	
	private SurfaceView mPreview = null;
	private Button btnTakePicture = null;
	
	/**
	 * Created only after the TCP connection succeeds, so surfaceDestroyed uses a non-null timer to
	 * decide whether a hang-up must be sent; MyTask also cancels it when a write fails.
	 */
	private Timer timer = null;
	
	
	/**
	 * Created on the UI thread, so toasts requested from the timer thread in MyTask are shown on
	 * the main thread.
	 */
	private Handler handlerBroken = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(ShowVideo.this, R.string.dui_fang_yi_gua_duan, Toast.LENGTH_SHORT).show();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_video_u9);
		
		// Build.VERSION.SDK is a string and has to be parsed; overridePendingTransition exists
		// only from API level 5.
		if (Integer.valueOf(Build.VERSION.SDK) >= 5)
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		//接收传递过来的houseInfo,equipInfo
		houseInfo =(HouseInfo)getIntent().getSerializableExtra("houseInfo");
		equipInfo =(EquipmentInfo)getIntent().getSerializableExtra("equipInfo");
		
		mPreview = (SurfaceView)findViewById(R.id.surface);
		btnTakePicture = (Button)findViewById(R.id.btnTakePicture);
		
		// Must come after mPreview and btnTakePicture are looked up, because the constructor uses
		// both; the instance stays reachable through the callback it registers on the surface
		// holder.
		new DecodeVideo(this);
		
	}

	/**
	 * Finishing on stop means leaving the screen always ends the activity, so coming back builds a
	 * new activity, DecodeVideo and worker thread.
	 */
	protected void onStop() {
		super.onStop();
		finish();
	}
	protected void onPause() {
		super.onPause();
	}
	public class DecodeVideo implements SurfaceHolder.Callback,Runnable{
		private SurfaceHolder sfh = null;
		private int width = 640;
		private int height = 480;
		/**
		 * 640 × 480 pixels at 2 bytes each for RGB_565 is 614,400 bytes, exactly what
		 * copyPixelsFromBuffer needs to fill videoBit; the decoder writes each frame into this
		 * array.
		 */
		private byte ms_pixel[] = new byte[width*height*2];
		private Bitmap videoBit = null;
		private Thread th = null;
		private Canvas canvas = null;
		private ByteBuffer buffer;
		
		private Context context = null;
    	
		/**
		 * Assigned on the worker thread but also used by surfaceDestroyed on the UI thread to
		 * write the hang-up and close the connection.
		 */
		private Socket clientSocket;
		private OutputStream output;
		
		
		/**
		 * 0x102 only shows a toast and the video continues; 0x103 to 0x105 show a toast and finish
		 * the activity, and run returns before opening TCP. Any other value shows nothing, and run
		 * goes on to connect.
		 */
		private Handler answerHandler = new Handler() {
	    	public void handleMessage(Message msg) {
	    		
	    		int answer = msg.getData().getInt("answer");
	    		if(answer==0x102)
	    		{
	    			Toast.makeText(context, R.string.jie_shou_shi_pin, Toast.LENGTH_SHORT).show();
	    		}
	    		else if(answer==0x103)
	    		{
	    			Toast.makeText(context, R.string.zhong_kong_ji_zheng_mang, Toast.LENGTH_SHORT).show();
	    			finish();
	    		}else if(answer==0x104)
	    		{
	    			Toast.makeText(context, R.string.shi_pin_yan_zheng_cuo_wu, Toast.LENGTH_SHORT).show();
	    			finish();
	    			
	    		}else if(answer==0x105)
	    		{
	    			Toast.makeText(context, R.string.ju_jue_lian_jie, Toast.LENGTH_SHORT).show();
	    			finish();
	    			
	    		}
	    	}
	    };
	    
	    /**
	     * Reached from any failure in run, such as a receive timeout, a refused connection or a
	     * malformed IP string, unless surfaceDestroyed already closed the socket; it shows the
	     * toast and ends the activity.
	     */
	    private Handler handTime = new Handler()
	   	{
	   		public void handleMessage(Message msg)
	   		{
	   			Toast.makeText(context,R.string.zhong_kong_jie_wei_neng_lian_jie_shang, Toast.LENGTH_SHORT).show();
	   			finish();
	   		}
	   	};
		
		
		/**
		 * Runs on the UI thread, so the Handlers above bind to the main looper. The thread is
		 * created here but started only in surfaceCreated, because draw needs a surface that can
		 * give a canvas.
		 */
		public DecodeVideo(Context context) {
			this.context = context;
			th = new Thread(this);
			if(null != videoBit && !videoBit.isRecycled())
				videoBit.recycle();
			videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			sfh = mPreview.getHolder();
			sfh.addCallback(this);
			mPreview.setKeepScreenOn(true);
			
			//添加拍照监听事件
			btnTakePicture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					// Saves whatever videoBit holds at the moment of the tap: the last decoded
					// frame, or a blank bitmap if none has arrived yet. The name is the current
					// time in milliseconds plus .jpg, and mkdir creates only the last directory
					// level.
					String sdState = Environment.getExternalStorageState();
					if(Environment.MEDIA_MOUNTED.equals(sdState))
					{
						File dir = new File("/sdcard/uhome");
						if(!dir.exists())
						{
							dir.mkdir();
						}
						long time = new Date().getTime();
						String picName = time+".jpg";
						File picfile = new File("/sdcard/uhome/",picName);
						try(FileOutputStream fos =  new FileOutputStream(picfile)){
						videoBit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						Toast.makeText(ShowVideo.this, R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia, Toast.LENGTH_SHORT).show();
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}else
					{
						Toast.makeText(ShowVideo.this, R.string.qing_cha_ru_sdcard, Toast.LENGTH_SHORT).show();
					}
		    	}
			});
			
		}
		
		private void draw() {
			// ms_pixel is wrapped again for each frame so the buffer position starts at 0 and the
			// whole array is copied. lockCanvas returns null when the surface is not valid, and
			// then the frame is skipped.
			buffer = ByteBuffer.wrap(ms_pixel);
			videoBit.copyPixelsFromBuffer(buffer);
			if (videoBit != null) {
				canvas = sfh.lockCanvas();
				if (canvas != null) {
					canvas.drawBitmap(videoBit, 0.0F, 0.0F, null);
					sfh.unlockCanvasAndPost(canvas);
				}
			}

		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		/**
		 * A Thread can be started only once, which matches the single surface lifetime ensured by
		 * finishing in onStop.
		 */
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			th.start();
		}
		/**
		 * The timer is cancelled before the hang-up so the keep-alive does not write while the
		 * stream is being closed. Closing the socket makes the blocked input.read in run throw,
		 * and the catch there sees a closed socket and shows no error. Interrupt alone would not
		 * end a blocked socket read. If the handshake is still running, timer is null and nothing
		 * is sent.
		 */
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			ChangeData changeData = new ChangeData(0x22, 0x0c, PackType.TP_MONITOROVER.getValue());
            try {
            	 if (timer!=null) {
				    timer.cancel();
				    //发送挂断数据
				   output.write(changeData.getHangBuf());
				   output.close();
	       		   clientSocket.close();
				}	
      		   
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			 if (th!=null) {
		     th.interrupt();
			}
			 if (buffer!=null) {
				buffer.clear();
			}
			
			 if(!videoBit.isRecycled())
			 {
				 videoBit.recycle();
			 }
			 System.gc();
		}

		public long ipToLong(String strIp){   
		     long[] ip = new long[4];   
		        
		     int position1 = strIp.indexOf(".");   
		     int position2 = strIp.indexOf(".",position1 + 1);   
		     int position3 = strIp.indexOf(".",position2 + 1);   
		   
		     ip[0] = Long.parseLong(strIp.substring(0,position1));   
		     ip[1] = Long.parseLong(strIp.substring(position1 + 1,position2));   
		     ip[2] = Long.parseLong(strIp.substring(position2 + 1,position3));   
		     ip[3] = Long.parseLong(strIp.substring(position3 + 1));   
		        
		     return (ip[3] << 24) + (ip[2] << 16) + (ip[1] << 8) + ip[0];   
		}
		
		/**
		 * Worker steps: send the request to the relay and read a 32-byte reply, send the second
		 * packet built from the reply id, read the check result, and report it. Then open TCP to
		 * the house, start the keep-alive, and loop reading, decoding and drawing until the stream
		 * ends or fails.
		 */
		public void run() {
			DecodeRegister dr=null;
			DatagramSocket udpSocket = null;
			byte[] bt = new byte[8000];
			
					   int nLen;
					   try {	   	       							
					    		
					    		String IP = houseInfo.getIp();// 远程连接
					    		int ipport = houseInfo.getPort();
					    		InetAddress inetUhome = InetAddress.getByName(IP);
					    		//第一步向远程服务器发送家庭设备IP地址、端口号 
					    		udpSocket = new DatagramSocket();
					    		Date dd=new Date();
						    	//直连和密文的第一个字节加了0x48
					    		ChangeData changeData = new ChangeData((int)dd.getTime(),0x48,PackType.TP_TRANCMDBYSRV.getValue(),(int)ipToLong(houseInfo.getHouseIP()),houseInfo.getHousePort(),1,0x34,PackType.TP_MONITOR.getValue(),MD5.md5(houseInfo.getdDNS_Password()),0);
					    		// A reply longer than 32 bytes is cut to 32; only its first four
					    		// bytes are used.
					    		byte flag[] = new byte[32]; 
					    		DatagramPacket flagPacket = new DatagramPacket(flag, flag.length);
					    		
					    		//第一次发送请求密文
					    		DatagramPacket firstRequestPacket = new DatagramPacket(changeData.getBuf(), changeData.getBuf().length, inetUhome, ipport);
					    		// Each receive on this socket waits at most 3 seconds; a timeout
					    		// throws an IOException and ends in the connection-failure toast.
					    		udpSocket.setSoTimeout(3000);
					    		udpSocket.send(firstRequestPacket);
					    		//接收数据
					    		udpSocket.receive(flagPacket);
					    		
					    		UDPSocket.sendUdpData(inetUhome.getHostAddress(), ipport, changeData.getBuf());
					    		
					    		// Little-endian id from the first four reply bytes; for bytes
					    		// 0x01, 0x02, 0x00, 0x00 the value is 0x0201 = 513.
					    		int replyId = ((flag[0] & 0xFF) | ((flag[1] & 0xFF) << 8) | ((flag[2] & 0xFF) << 16) | ((flag[3] & 0xFF) << 24));
					    		changeData = new ChangeData(replyId, 8);
					    		//发送提交密码命令
					    		byte ackbuf[] = changeData.getSecondUdpBuf();
					    		// 400 bytes leave room for the check result, which is read from
					    		// bytes 32 to 35.
					    		byte rspBuf[] = new byte[400];  //视频校验应答数据
					    		DatagramPacket rspPacket = new DatagramPacket(rspBuf, rspBuf.length);
					    		DatagramPacket sendRspPacket = new DatagramPacket(ackbuf, ackbuf.length, inetUhome, ipport);
					    		
					    		udpSocket.send(sendRspPacket);
					    		//接收视频认知校验情况
					    		udpSocket.receive(rspPacket);
					    		////=================对密码的认知校验结果===========================              
					    		int answer = (rspBuf[32] & 0xFF) | ((rspBuf[33] & 0xFF) << 8) |
									((rspBuf[34] & 0xFF) << 16) | ((rspBuf[35] & 0xFF) << 24);
					    		
					    		// The result is posted before the branch so the user sees the
					    		// toast for failure codes too; the UDP socket is no longer needed
					    		// after this point.
					    		Message message = answerHandler.obtainMessage();
					    		Bundle bundle = new Bundle();
					    		bundle.putInt("answer", answer);
					    		message.setData(bundle);
					    		answerHandler.sendMessage(message);
					    		udpSocket.close();
					    		if (answer >= 0x103 && answer <= 0x105) {
					    			return;
					    		}
					    		
					    		//=======================密码校验结束==========================
					    		clientSocket = new Socket();
							    // A 5-second read timeout means a 5-second gap in the stream
							    // throws SocketTimeoutException and ends the loop; the connect
							    // itself waits at most 3 seconds.
							    clientSocket.setSoTimeout(5000);
							    
							    // A video port of 0 in equipInfo falls back to 8800.
							    int videoPort = equipInfo.getVideoPort() != 0 ? equipInfo
										.getVideoPort() : 8800;
							    InetSocketAddress remoteAddr = new InetSocketAddress(InetAddress.getByName(houseInfo.getHouseIP()), videoPort); 
							    clientSocket.connect(remoteAddr,3000); // 建立连接	
							    
							    output = clientSocket.getOutputStream();
							    
								InputStream input = clientSocket.getInputStream();
							
								// The decoder is created only after the connection works, and the
								// finally block releases it only when it exists.
								dr = new DecodeRegister();
								//初始化解码器
								dr.DecoderInit(1);
								
								//定时器 发送...
								timer = new Timer();
								// The keep-alive starts at once and repeats every 1000 ms, sharing
								// output with the hang-up write in surfaceDestroyed.
								timer.schedule(new MyTask(output),0,1000);
								
								// Each read of up to 8000 bytes goes to the decoder with its
								// actual length, and the screen is redrawn after every chunk. When
								// the stream ends with -1 the loop stops quietly, with no handler
								// message.
								while (( nLen = input.read(bt)) != -1) {			
									// 调用解码函数
									dr.DecoderNal(bt, nLen, ms_pixel);
									//显示到屏幕
									draw();
								}	

				} catch (IOException e) {
					e.printStackTrace();
					// a socket closed by surfaceDestroyed: the user left
					if (clientSocket == null || !clientSocket.isClosed())
						handTime.sendEmptyMessage(1);
				}catch(Exception e)
				{
					e.printStackTrace();
					if (clientSocket == null || !clientSocket.isClosed())
						handTime.sendEmptyMessage(1);
				}finally
				{
					// On the normal path udpSocket was already closed after the check; closing it
					// again has no effect.
					if(udpSocket !=null)
					{
						udpSocket.close();
					}
					if(dr !=null)
					{
						//释放解码器资源
						dr.DecoderRelease();
						 Log.i("tag", "---------- 释放解码器资源");
					}
				}
		}
	}
	
	/*
	 * 定时器发的消息
	 */
	class MyTask extends TimerTask
	{
		/**
		 * Shares the socket's output stream with DecodeVideo and writes a fixed four-byte string
		 * on each tick. A failed write means the connection is gone: it shows the hang-up toast,
		 * cancels the shared timer and finishes the activity from the timer thread.
		 */
		private OutputStream output = null;
		
		MyTask(OutputStream output)
		{
			this.output = output;
		}
		
		public void run()
		{
				try {
					output.write("abcd".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = handlerBroken.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putBoolean("bl", false);
					msg.setData(bundle);
					handlerBroken.sendMessage(msg);
					timer.cancel();
					finish();
				}
		}
		
	}

}
