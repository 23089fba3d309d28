/*
 * Pulls a live video stream from a network camera over HTTP, passes each length-prefixed packet to
 * a DecodeRegister decoder and paints the decoded RGB_565 frames onto a SurfaceView, while buttons
 * send pan/tilt requests and open the preset panels. onCreate reads the device record from the
 * Intent, wires the buttons and starts a CameraConnect thread. onStop clears getting, and
 * onRestart starts a fresh CameraConnect, which first joins the thread it replaces so that the
 * decoder and videoBitmap are never used by two streams at once. Worker threads reach the UI only
 * through handler messages. Each control press runs a CameraControl on its own thread, and the
 * shared count under countLock limits these to three at a time.
 */
package com.welvaza.local.video.easyn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.alviria.alviria.R;
import com.welvaza.DecodeRegister;
import com.welvaza.local.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * easynh系列 hi3510 rtp流的播放功能
 */
public class ShowEasynHCamera extends Activity{
	/**
	 * Message codes for handler: TOAST_FINISH shows the text and then closes the activity, TOAST
	 * only shows the text, and PROGRESS_DISMISS hides the connecting dialog.
	 */
	private final int TOAST_FINISH = 1;//弹出提醒，返回
	private final int TOAST = 2;//普通提示信息
	private final int PROGRESS_DISMISS = 3;//关闭ProgressDialog

	//界面控件
	private Button btnSnapshot = null, btnUp = null, btnDown = null, 
			btnLeft = null, btnRight = null, btnSetPos = null, btnCallPos = null;
	/**
	 * Shown as non-cancelable in onCreate and hidden after a successful connect, at the end of
	 * every CameraConnect run, or in onStop.
	 */
	private ProgressDialog mProgressDialog = null;
	
	//截取的设备信息，取出其中的ip 端口 名字 密码
	private EquipmentInfo equipInfo = null;
	/**
	 * address is filled only by CameraConnect.run, either with an IP found in the host's HTTP
	 * reply or with ip itself. CameraControl and the position panels use address, not ip.
	 */
	private String ip = "", address = "", user = "", password = "";
	private int port;
	
	//surfaceview
	private SurfaceView mSurfaceView = null;
	
	//保存的远程视频数据
	private Bitmap videoBitmap = null;
	
	//接受rtsp 数据标识
	private volatile boolean getting = true;
	
	//当前的取流线程，重启时换成新的，旧的随之退出
	private volatile Thread connectThread = null;
	
	//解码对象
	private DecodeRegister decoder = null;
	
	//记录同时进行的控制次数，超过三次就屏蔽点击
	private Object countLock =  new Object();
	/**
	 * Number of CameraControl runs in flight, guarded by countLock. A run that finds it above 2
	 * returns without sending anything, so at most three requests are active together.
	 */
	private int count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video);
		//添加切换过度动画
		if (Integer.valueOf(Build.VERSION.SDK) >= 5) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		//控制设备拍照按钮
		btnSnapshot = (Button) findViewById(R.id.btnTakePicture);
		// Writes the current frame as a JPEG named after the current time in milliseconds. It
		// holds the videoBitmap lock so that draw() cannot overwrite pixels during compression,
		// and it reports success or failure through handler.
		btnSnapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileOutputStream out = null;
				try {
					File dirs = new File("/mnt/sdcard/uhome/");
				    // mkdir creates only the last directory level, so the parent directory must
				    // already exist.
				    if(!dirs.exists()) dirs.mkdir();
					//得到停止现在时的一帧.同时显示Toast
					String pictureName = String.valueOf(new Date().getTime()) + ".jpg"; 
					out = new FileOutputStream("/mnt/sdcard/uhome/" + pictureName);
					synchronized(videoBitmap){
						videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					}
					Message msg = handler.obtainMessage(TOAST,"照片已存于/mnt/sdcard/uhome/文件夹");
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(TOAST,"无法拍摄");
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally{
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
				
		//云台上移
		btnUp = (Button) findViewById(R.id.btnUp);
	    btnUp.setEnabled(true);
	    // A short click sends a one-step move (-step=1) and a long press sends -step=0. Every
	    // press runs on its own thread, so the HTTP call never blocks the UI thread.
	    btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new CameraControl("up", true)).start();
			}
		});
	    btnUp.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new Thread(new CameraControl("up", false)).start();
				// Returning false leaves the long press unconsumed, so the click listener can also
				// fire on release and send a one-step request after the continuous one.
				return false;
			}
		});
	    
	    //云台下移
	    btnDown = (Button) findViewById(R.id.btnDown);
	    btnDown.setEnabled(true);
	    btnDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new CameraControl("down", true)).start();
			}
		});
	    btnDown.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new Thread(new CameraControl("down", false)).start();
				return false;
			}
		});
	    
	    //云台左移
	    btnLeft = (Button) findViewById(R.id.btnLeft);
	    btnLeft.setEnabled(true);
	    btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new CameraControl("left", true)).start();
			}
		});
	    btnLeft.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new Thread(new CameraControl("left", false)).start();
				return false;
			}
		});
	    
	    //云台右移
	    btnRight = (Button) findViewById(R.id.btnRight);
	    btnRight.setEnabled(true);
	    btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new CameraControl("right", true)).start();
			}
		});
	    btnRight.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new Thread(new CameraControl("right", false)).start();
				return false;
			}
		});
	    
	    //云台设置位置信息
	    btnSetPos = (Button) findViewById(R.id.btnSetPos);
	    btnSetPos.setEnabled(true);
	    btnSetPos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preset panel receives the resolved address rather than the raw ip, together
				// with port, credentials and a fixed type tag.
				Intent intent = new Intent(ShowEasynHCamera.this, SetPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port", port);
				intent.putExtra("user", user);
				intent.putExtra("password", password);
				intent.putExtra("type", "EasyN H");
				startActivity(intent);
			}
		});
	    
	  //云台调用位置信息
	    btnCallPos = (Button) findViewById(R.id.btnCallPos);
	    btnCallPos.setEnabled(true);
	    btnCallPos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShowEasynHCamera.this, CallPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port", port);
				intent.putExtra("user", user);
				intent.putExtra("password", password);
				intent.putExtra("type", "EasyN H");
				startActivity(intent);
			}
		});
	    
	    //显示视频的surfaceview
		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceView.setKeepScreenOn(true);
		
		//提示用户程序正在连接
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage( "正在连接, 请稍候..");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		//获取传进来的设备数据
		equipInfo = (EquipmentInfo) getIntent().getSerializableExtra("equipInfo");
		// equipInfo must be present in the Intent. Every field that run() reads is copied out
		// before the stream thread starts.
		user = equipInfo.getUserName();
		password = equipInfo.getPwd();
		port = equipInfo.getPort();
		
		ip = equipInfo.getIp();
		// connectThread is assigned before start(), so the first run's loop condition finds itself
		// as the current thread.
		connectThread = new Thread(new CameraConnect());
		connectThread.start();
		System.out.println("---------------- easynH create !!!!!!!!!!!!");
	}
	
	/**
	 * The handler is created on the UI thread, so the toasts, finish() and dialog changes posted
	 * from worker threads all run there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TOAST_FINISH:
				Toast.makeText(ShowEasynHCamera.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				// finish() follows the toast. CameraConnect sends this message for every stream
				// failure.
				ShowEasynHCamera.this.finish();
				break;
			case TOAST:
				Toast.makeText(ShowEasynHCamera.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS_DISMISS:
				if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 连接设备和关闭连接
	 */
	private class CameraConnect implements SurfaceHolder.Callback, Runnable{
		//连接对象
		private HttpURLConnection connection = null;
		//网络流
		private InputStream input = null;
		
		//保存访问视频时接收到的数据
		private int width = 640, height = 480;
		/**
		 * Decoder output buffer: 640×480 pixels at 2 bytes each gives 614400 bytes, matching the
		 * RGB_565 bitmap that draw() copies it into.
		 */
		private byte[] mPixel = new byte[width*height*2];
		private ByteBuffer byteBuffer = null;
		
		//surfaceview ，使数据显示在客户面前的小框里
		private SurfaceHolder mSurfaceHolder = null;
		
		private Canvas canvas = null;
		
		//上一个取流线程，它结束后才使用解码器和图像
		private Thread previous = connectThread;
		
		/**
		 * The field initialiser of previous runs at construction, before the caller replaces
		 * connectThread. previous is therefore the thread being superseded, or null on the first
		 * start.
		 */
		public CameraConnect() {
			mSurfaceHolder = mSurfaceView.getHolder();
			//加入回调，用于创建和销毁时的处理
			mSurfaceHolder.addCallback(this);
		}
		
		/**
		 * Copies the latest decoded pixels into videoBitmap under its lock, then paints the bitmap
		 * at the top-left corner without scaling. lockCanvas returns null while the surface is
		 * unavailable, and that frame is then only logged and skipped.
		 */
		private void draw() {
			byteBuffer = ByteBuffer.wrap(mPixel);
			synchronized(videoBitmap){
				videoBitmap.copyPixelsFromBuffer(byteBuffer);
			}
			if (videoBitmap != null) {
			    canvas = mSurfaceHolder.lockCanvas();
			    if (canvas == null){
			    	Log.v("ShowEasynHCamera", "canvas is null");
			    }
			    else{
			    	canvas.drawBitmap(videoBitmap, 0, 0, null);
			        mSurfaceHolder.unlockCanvasAndPost(canvas);
			    }
			}
		}
		
		/**
		 * 检查数据包长度是否在缓冲区剩余空间内
		 */
		private int checkLength(int len, int available) throws IOException {
			// Rejects negative lengths and any length larger than the space left in tempData, so a
			// bad header becomes an IOException and is handled like a network error. Example: a
			// header value of 50013 gives 50001, which is above 50000 and throws.
			if (len < 0 || len > available) {
				throw new IOException("invalid packet length: " + len);
			}
			return len;
		}
		
		/**
		 * 读满len个字节，流结束时返回-1
		 */
		private int readFully(byte[] b, int off, int len) throws IOException {
			// Loops because read may return fewer bytes than requested. It returns len once every
			// byte has arrived, or -1 if the stream ends partway, leaving the bytes already read
			// in b.
			int pos = 0, n = 0;
			while(pos < len){
				if((n = input.read(b, off + pos, len - pos)) == -1) return -1;
				pos += n;
			}
			return len;
		}
		
		/**
		 * The surface callbacks do nothing; draw() handles an unavailable surface through the null
		 * check on lockCanvas.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

		public void surfaceCreated(SurfaceHolder holder) {}

		public void surfaceDestroyed(SurfaceHolder holder) {}

		public void run() {
			
			// When ip is not a dotted address, a plain GET is sent to port 80 of that host and
			// address takes the IPv4-looking text found in the reply. Any failure falls back to
			// ip. If no reply line matches, address keeps its earlier value.
			if(!Tools.checkIPAddress(ip)){//域名状态下解析出DDNS后的实际IP地址
				Socket socket = null;
				BufferedWriter bw = null;
				BufferedReader br = null;
				String str = "";
				try {					
					socket = new Socket(ip,80); 
					// Each read waits at most 5 s; a timeout lands in the catch below and falls
					// back to ip.
					socket.setSoTimeout(5000);
					
					bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					
					String headInfo = "GET / HTTP/1.1 \n";
					headInfo += "Host:"+ip+" \n";
					headInfo += "Connection: Close \n";
					headInfo += "\r\n";
					bw.write(headInfo);
					bw.flush();
					
				    while ((str = br.readLine()) != null) {
				    	System.out.println("str=" + str);
						//IP的正则表达式
						Pattern pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|[1-9])");
						// find() takes the first match within a line, and every later matching
						// line overwrites address, so the last matching line wins.
						Matcher matcher = pattern.matcher(str);
						//当条件满足时,将找到的IP地址赋予address
						if (matcher.find()) {
							address = matcher.group();
						}
					}
				} catch (Exception e) {
					address = ip;
					e.printStackTrace();
				}finally{
					try {
						if(bw != null) bw.close();
						if(br != null) br.close();
						if(socket != null) socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else address = ip;
			
			try{
				// Waits until the superseded stream thread has finished its finally block. Its
				// DecoderRelease and bitmap use then cannot overlap with the new decoder or the
				// recycle below.
				if(previous != null) previous.join();
				System.out.println("-------- H3 ip="+ip);
				System.out.println("-------- H3 address="+address);
				// address is resolved again to numeric form. The Authorization header carries user
				// and password joined by a space, not an encoded token.
				URL url = new URL("http://" + InetAddress.getByName(address).getHostAddress() + ":" + port + "/livestream/11?action=play&media=video");
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestProperty("User-Agent", "HiIpcam/V100R003 VodClient/1.0.0");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Authorization", user + " " + password);
				connection.setRequestProperty("Content-Length", "59");
				connection.setRequestProperty("Cseq", "1");
				connection.setRequestProperty("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1");
				
				//连接设备
				connection.connect();
				//获得网络流
				input = connection.getInputStream();
				
				// Reaching this point means the camera accepted the request. The success toast and
				// the dialog dismissal go through handler because this code runs on a worker
				// thread.
				Message msg = handler.obtainMessage(TOAST,getString(R.string.yan_zheng_cheng_gong));
				handler.sendMessage(msg);
				
				//dismiss ProgressDialog
				handler.sendEmptyMessage(PROGRESS_DISMISS);
				
				//初始化解码器
				decoder = new DecodeRegister();
				decoder.DecoderInit(2);
				
				//每次连接开始时，都把videoBitmap回收，刚开始时它是null
				if(videoBitmap != null && !videoBitmap.isRecycled()) videoBitmap.recycle();
				// The old bitmap is recycled only after previous has been joined, so the old
				// thread no longer draws from it. The new 640×480 RGB_565 bitmap matches mPixel at
				// 2 bytes per pixel.
				videoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				
				//先读取三条数据包，包括SPS,PPS,SEI
				int headLen1 = 0, headLen2 = 0, headLen3 = 0;
				// tempData holds one packet body of at most 50000 bytes. The three start-up
				// packets are placed end to end in it and must fit together, which the shrinking
				// space values passed to checkLength enforce.
				byte[]tempData = new byte[50000];
				byte[]headData = new byte[20];
				input.skip(151);
				readFully(headData, 0, 20);
				// Each packet starts with a 20-byte header whose bytes 4–7 hold a big-endian
				// value, and that value minus 12 is the body size read next. Example: bytes 00 00
				// 00 40 give 64, so 52 body bytes follow.
				headLen1 = checkLength(getInt(headData, 4) - 12, tempData.length);
				readFully(tempData, 0, headLen1);
				readFully(headData, 0, 20);
				headLen2 = checkLength(getInt(headData, 4) - 12, tempData.length - headLen1);
				readFully(tempData, headLen1, headLen2);
				readFully(headData, 0, 20);
				headLen3 = checkLength(getInt(headData, 4) - 12, tempData.length - headLen1 - headLen2);
				readFully(tempData, headLen1 + headLen2, headLen3);
				// All three start-up packets go to the decoder in one call, before any frame is
				// drawn.
				decoder.DecoderNal(tempData,headLen1 + headLen2 + headLen3, mPixel);
				
				int length = 0;
				byte[]head = new byte[20];
				// Runs until onStop clears getting or a newer CameraConnect replaces
				// connectThread. A replaced thread leaves the loop, and its successor, waiting in
				// join, then proceeds. A blocked read ends only when data arrives or the 5 s read
				// timeout expires.
				while(getting && connectThread == Thread.currentThread()){
					if(readFully(head, 0, 20) == -1) break;
					// Each frame body may use all of tempData, because frames are decoded one at a
					// time and never joined.
					length = checkLength(getInt(head, 4) - 12, tempData.length);
					int len = 0;
					// The loop below keeps reading until length bytes are in tempData or read
					// returns -1.
					int pos = 0;
					while((len = input.read(tempData, pos, length-pos)) != -1 && (pos += len) < length);
					
					//数据长度不为-1
					if(length != -1){
						//传给底层解码
						decoder.DecoderNal(tempData, length, mPixel);
						//显示到surfaceview
						draw();
					}
					else getting = false;
				}				
			}catch (SocketTimeoutException e) {
				// Timeouts, other I/O errors (including bad lengths from checkLength) and any
				// other exception each close the activity with their own message.
				// SocketTimeoutException is caught first because it is itself an IOException.
				Message msg = handler.obtainMessage(TOAST_FINISH,getString(R.string.lian_jie_chao_shi));
				handler.sendMessage(msg);
				e.printStackTrace();
			}catch (IOException e) {
				Message msg = handler.obtainMessage(TOAST_FINISH,getString(R.string.lian_jie_chu_cuo));
				handler.sendMessage(msg);
				e.printStackTrace();
			}catch (Exception e) {
				Message msg = handler.obtainMessage(TOAST_FINISH,getString(R.string.jian_kong_jie_shu));
				handler.sendMessage(msg);
				e.printStackTrace();
			}finally{
				//dismiss ProgressDialog
				handler.sendEmptyMessage(PROGRESS_DISMISS);
				// Cleanup runs on every exit, including a normal end of the loop. The decoder is
				// therefore released by the thread that created it before any successor's join
				// returns.
				mSurfaceHolder.removeCallback(this);
				try {
					if(connection != null) connection.disconnect();
					if(decoder != null)	decoder.DecoderRelease();
					if(input != null) input.close();
					System.out.println("------------ 监控释放资源");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Only clears the flag. The stream thread notices it at its next loop check and then
		// releases its own resources.
		super.onStop();
		//停止监控,终止线程
		getting = false;
		//dismiss ProgressDialog
		if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
		System.out.println("---------------- easynH stop !!!!!!!!!!!!");
	}
	
	@Override
	protected void onRestart() {
		// getting is set back to true first. The new CameraConnect then captures the old thread as
		// previous before connectThread is replaced, so the new thread waits in join until the old
		// one sees the change and exits.
		super.onRestart();
		//启动监控
		getting = true;
		//启动connect
		connectThread = new Thread(new CameraConnect());
		connectThread.start();
		System.out.println("---------------- easynH restart !!!!!!!!!!!!");
	}

	/**
	 * 控制云台类
	 */
	private class CameraControl implements Runnable{
		private HttpURLConnection connection = null;
		private URL url = null;
		
		private String act = "";
		private boolean onestep = true;
		
		public CameraControl(String act, boolean onestep) {
			this.act = act;
			this.onestep = onestep;
		}

		/**
		 * The count check and increment happen together under countLock. A press that finds three
		 * requests in flight is dropped without any message.
		 */
		public void run() {
			synchronized (countLock) {
				if(count > 2) return;
				count ++;
			}
			try {
				// Uses address, which only CameraConnect fills in. The query selects the direction
				// act, the step mode and a speed of 2.
				String addr = InetAddress.getByName(address).getHostAddress();
				if(onestep)
					url = new URL("http://" + addr + ":" + port
							+ "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=1&-act=" + act + "&-speed=2");
				else
					url = new URL("http://" + addr + ":" + port
							+ "/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=" + act + "&-speed=2");
				
				//连接设备
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				//请求连接
				connection.connect();
				
				InputStream is = connection.getInputStream();
				byte[]buffer = new byte[100];
				// Only the first read of up to 100 bytes is logged. Each byte is cast directly to
				// char, and unused slots stay at zero before trim.
				int len = is.read(buffer);
				//单个字节转为char字符，再将字符数组转成字符串
				char[]chr = new char[100];
				for(int i=0;i<len;i++){
					chr[i] = (char)buffer[i];
				}
				System.out.println(">>>>>>>>>>>>>>> MovePosition:" + new String(chr).trim());
			} catch (Exception e) {
				Message msg = handler.obtainMessage(TOAST,getString(R.string.kong_zhi_shi_bai));
				handler.sendMessage(msg);
				e.printStackTrace();
			}finally{
				if(connection != null) connection.disconnect();
			}
			// Every run that passed the gate reaches this decrement, because all exceptions are
			// caught above. A run that returned at the gate never incremented count.
			synchronized (countLock) {
				count --;
			}
		}
	}
	
	/**
	 * 用于从字节数组中按大端序取一个int
	 * 数据包头的4-7字节是数据长度
	 */
	public int getInt(byte[] bytes,int startPos){
		// Each byte is masked with 0xff to drop sign extension before shifting. Example: bytes 00
		// 00 01 2C give 300.
		return (bytes[startPos]&0xff) << 24 | (bytes[startPos+1] & 0xff) << 16 | (bytes[startPos+2] & 0xff) << 8 | bytes[startPos+3] & 0xff;
	}
}
