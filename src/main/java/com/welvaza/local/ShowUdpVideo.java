/*
 * Opens a UDP video monitoring session with a remote house unit and shows the decoded frames on a
 * SurfaceView, with a button that saves the current frame as a JPEG. onCreate builds a
 * DecodeUdpVideo, which registers for surface events and starts its thread once the surface
 * exists. That thread runs a two-step handshake and a port request on a control socket, then
 * starts a one-second heartbeat and a ReceiveThread on videoSocket. ReceiveThread queues payload
 * fragments in videoDataQueue, and the decode loop drains them twelve at a time into mPixel and
 * draws them. surfaceDestroyed sends a hang-up, stops both threads and the timer, and closes the
 * socket.
 */
package com.welvaza.local;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.entity.HouseInfo;
import com.brirolor.enums.PackType;
import com.alviria.alviria.R;
import com.welvaza.DecodeRegister;
import com.welvaza.local.util.ChangeData;
import com.welvaza.local.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ShowUdpVideo extends Activity {

	/**
	 * Read from the "houseInfo" intent extra in onCreate; supplies the server address and port,
	 * house IP, port, ID and password for every request in DecodeUdpVideo.run and for the hang-up.
	 */
	private HouseInfo houseInfo = null;

	/**
	 * Filled by ReceiveThread with frame fragments (header stripped) and drained by the decode loop
	 * in DecodeUdpVideo.run.
	 */
	private ConcurrentLinkedQueue<byte[]> videoDataQueue = new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Created only after the handshake and port request succeed, so surfaceDestroyed treats a
	 * non-null timer as the sign that a session started and sends the hang-up only then.
	 */
	private Timer timer = null;

	/**
	 * Shared by the heartbeat task and ReceiveThread; closing it in surfaceDestroyed makes a
	 * blocked receive throw, which lets ReceiveThread leave its loop.
	 */
	private DatagramSocket videoSocket = null;

	private Button btnTakePicture = null;
	private SurfaceView mPreview = null;

	// 截图的bitmap
	private Bitmap videoBit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_video_u9);

		// Build.VERSION.SDK is a string, so it is parsed before comparing; the fade transition is
		// applied only from API level 5 up.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		mPreview = (SurfaceView) findViewById(R.id.surface);

		houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");

		// 截图事件
		btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves only when external storage is mounted; the file is named by the current
				// epoch milliseconds, so two shots collide only within the same millisecond.
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File file = new File("//sdcard/uhome");// 存放照片的文件夹
					if (!file.exists()) {
						file.mkdir();
					}
					String name = new Date().getTime() + ".jpg";// 照片的命名，目前是以拍摄时的时间为名称
					file = new File("//sdcard//uhome//", name);

					// Try-with-resources closes the stream even if compress fails; errors are only
					// printed and no toast is shown.
					try (FileOutputStream out = new FileOutputStream(file)) {
						videoBit.compress(Bitmap.CompressFormat.JPEG, 100,
								out);
						out.flush();

						Toast.makeText(ShowUdpVideo.this, R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia, Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					Toast.makeText(ShowUdpVideo.this, R.string.qing_cha_ru_sdcard, Toast.LENGTH_SHORT).show();
				}

			}
		});

		// The constructor only registers the surface callback; no network work begins until
		// surfaceCreated.
		new DecodeUdpVideo(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
		System.gc();
	}

	/**
	 * Reads datagrams from the video socket, checks each fragment header and queues the payload
	 * after the 28-byte header. A receive failure not caused by interruption is reported through
	 * handler, and the thread then interrupts itself so its loop ends.
	 */
	public class ReceiveThread extends Thread {
		DatagramSocket ds;
		DecodeRegister register;
		private Handler handler = null;

		public ReceiveThread(DatagramSocket ds, DecodeRegister register,
				Handler handler) {
			this.ds = ds;
			this.register = register;
			this.handler = handler;
		}

		/**
		 * Serial of the frame being collected; -1 until the first index-0 fragment arrives.
		 */
		int frameSerial = -1;

		public void run() {
			super.run();

			try {
				// One 40980-byte buffer is reused for every datagram, so each payload is copied
				// out before the next receive overwrites it.
				byte[] receiveBuffer = new byte[40980];

				while (!this.isInterrupted()) {

					DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
					try {
						// If no datagram arrives within 3 s, receive throws and the session is
						// reported as lost.
						ds.setSoTimeout(3000);
						if (!ds.isClosed()) {
							ds.receive(packet);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// interrupted by surfaceDestroyed: the user left
						if (this.isInterrupted()) {
							break;
						}
						Message message = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean("bl", false);
						message.setData(bundle);
						handler.sendMessage(message);

						// Interrupting and continuing makes the loop test fail, so only one
						// failure report is sent.
						this.interrupt();
						continue;
					}

					// Header fields are little-endian: bytes 0-3 hold the fragment count, 6-7 the
					// fragment index, 16-19 the frame serial; bytes 03 00 00 00 give a count of 3.
					int packetCnt = (receiveBuffer[0] & 0xff) | ((receiveBuffer[1] & 0xff) << 8)
							| ((receiveBuffer[2] & 0xff) << 16) | ((receiveBuffer[3] & 0xff) << 24);

					int packetIndex = (receiveBuffer[6] & 0xff) | ((receiveBuffer[7] & 0xff) << 8);

					int serialNo = (receiveBuffer[16] & 0xff) | ((receiveBuffer[17] & 0xff) << 8)
							| ((receiveBuffer[18] & 0xff) << 16)
							| ((receiveBuffer[19] & 0xff) << 24);

					// Datagrams of 28 bytes or fewer carry no payload and are ignored.
					if (packet.getLength() > 28) {
						byte[] videoDataByte = new byte[packet.getLength() - 28];
						// Index 0 starts a frame and records its serial in frameSerial. Later
						// fragments are kept only if their serial matches that start and their index
						// is below the count. Because frameSerial begins at -1, fragments that arrive
						// before any index-0 packet are dropped.
						if (packetIndex == 0) {
							System.arraycopy(packet.getData(),
									packet.getOffset() + 28, videoDataByte, 0,
									packet.getLength() - 28);
							videoDataQueue.add(videoDataByte);

							frameSerial = serialNo;
						} else if (packetIndex > 0 && packetIndex < packetCnt
								&& serialNo == frameSerial) {
							System.arraycopy(packet.getData(),
									packet.getOffset() + 28, videoDataByte, 0,
									packet.getLength() - 28);
							videoDataQueue.add(videoDataByte);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Timer task that resends the same prebuilt dgpVideo packet each time it fires and skips
	 * sending once the socket is closed; send errors are caught, so the schedule keeps running.
	 */
	class MyTask extends TimerTask {
		DatagramSocket ds;
		DatagramPacket dgpVideo;
		DecodeRegister register;

		MyTask(DatagramSocket ds, DatagramPacket dgpVideo, DecodeRegister register) {
			this.ds = ds;
			this.dgpVideo = dgpVideo;
			this.register = register;
		}

		public void run() {
			try {
				if (!ds.isClosed()) {
					ds.send(dgpVideo);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 解码
	public class DecodeUdpVideo implements SurfaceHolder.Callback, Runnable {
		private Context context;
		private Thread th;
		private SurfaceHolder sfh;
		private Paint paint;
		private Canvas canvas;
		private ReceiveThread receiveThread;

		/**
		 * Wraps mPixel during draw and is cleared in surfaceDestroyed.
		 */
		private ByteBuffer buffer;

		private DecodeRegister register = new DecodeRegister();

		private boolean drawing = true;

		private int RTPPort = 0;
		private int width = 480;
		private int height = 800;
		/**
		 * 480 × 800 × 2 = 768000 bytes, two bytes per pixel to match RGB_565, so
		 * copyPixelsFromBuffer fills the whole bitmap.
		 */
		private byte[] mPixel = new byte[(width * height) * 2];

		/**
		 * Handles the result code of the second handshake reply on the main thread: 0 shows a
		 * message and the session goes on; 259, 260 and 261 each show their own message and
		 * finish; any other code shows the generic failure and finishes.
		 */
		Handler answerHandler = new Handler() {
			public void handleMessage(Message msg) {

				int answer = msg.getData().getInt("answer");

				if (answer == 0) {
					Toast.makeText(context, R.string.jie_shou_shi_pin,
							Toast.LENGTH_SHORT).show();
				}else if (answer == 259) {
					Toast.makeText(context, R.string.zhong_kong_ji_zheng_mang,
							Toast.LENGTH_SHORT).show();
					finish();
				}else if (answer == 260) {
					Toast.makeText(context, R.string.shi_pin_yan_zheng_cuo_wu,
							Toast.LENGTH_SHORT).show();
					finish();
				}else if (answer == 261) {
					Toast.makeText(context, R.string.ju_jue_lian_jie,
							Toast.LENGTH_SHORT).show();
					finish();
				}else {
					Toast.makeText(context, R.string.zhong_kong_jie_wei_neng_lian_jie_shang,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
		
		//超时处理
		Handler handTime = new Handler() {
			// Shows the connection failure message and finishes whatever the message holds; the
			// "bl" flag that senders put in is not read.
			public void handleMessage(Message msg) {

				
				Toast.makeText(context, R.string.zhong_kong_jie_wei_neng_lian_jie_shang,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		};
		
		/**
		 * Recycles any earlier snapshot bitmap and creates the worker thread without starting it.
		 */
		public DecodeUdpVideo(Context context) {
			this.context = context;

			if (videoBit != null && !videoBit.isRecycled()) {
				videoBit.recycle();
				System.gc();
			}

			videoBit = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			th = new Thread(this);
			sfh = mPreview.getHolder();
			sfh.addCallback(this);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			mPreview.setKeepScreenOn(true);
		}

		/**
		 * Copies the latest decoded pixels into videoBit and draws it at the top-left; called only
		 * from the decode loop while drawing is true.
		 */
		private void draw() {
			buffer = ByteBuffer.wrap(mPixel);
			videoBit.copyPixelsFromBuffer(buffer);
			if (videoBit != null) {
				canvas = sfh.lockCanvas();
				canvas.drawBitmap(videoBit, 0, 0, null);
				sfh.unlockCanvasAndPost(canvas);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		/**
		 * Starting the session here means draw always has a surface to lock.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			th.start();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// While drawing is true, frames are drawn; setting it false halts drawing.
			drawing = false;

			// Hang-up request, sent on videoSocket only if the timer shows the session reached the
			// heartbeat stage.
			ChangeData hangUp = new ChangeData(34, 12, PackType.TP_MONITOROVER.getValue());
			try {
				if (timer != null) {
					DatagramPacket hangPacket = new DatagramPacket(
							hangUp.getHangBuf(), hangUp.getHangBuf().length,
							InetAddress.getByName(houseInfo.getIp()),
							houseInfo.getPort());

					videoSocket.send(hangPacket);
					timer.cancel();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Interrupting th ends the decode loop at its next check; ReceiveThread is interrupted
			// and also unblocked by closing the socket.
			if (th != null && !th.isInterrupted()) {
				th.interrupt();
			}

			if (receiveThread != null && !receiveThread.isInterrupted()) {
				receiveThread.interrupt();
			}
			if (videoSocket != null) {
				videoSocket.close();
			}
			// Drops leftover fragments so nothing stale is decoded.
			videoDataQueue.clear();

			if (buffer != null) {
				buffer.clear();
			}
		}

		public long ipToLong(String strIp) {
			long[] ip = new long[4];
			int position1 = strIp.indexOf(".");
			int position2 = strIp.indexOf(".", position1 + 1);
			int position3 = strIp.indexOf(".", position2 + 1);
			ip[0] = Long.parseLong(strIp.substring(0, position1));
			ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
			ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
			ip[3] = Long.parseLong(strIp.substring(position3 + 1));
			return (ip[3] << 24) + (ip[2] << 16) + (ip[1] << 8) + ip[0];
		}
		
		/**
		 * Runs the handshake, the port request, then the heartbeat, receiver and decode loop, in
		 * that order, each step using values from the one before.
		 */
		public void run() {
			videoDataQueue.clear();
			try {
				String host = houseInfo.getIp();
				InetAddress iaHost = InetAddress.getByName(host);

				// 控制端UDPSocket
				DatagramSocket ds = new DatagramSocket();

				
				
				// Supplies the seconds field of the first request and, through getTime cast to
				// int, the first field of the port request.
				Date date = new Date();
				byte[] firstReply = new byte[32];
				DatagramPacket firstReplyPacket = new DatagramPacket(firstReply, firstReply.length);
				
				ChangeData firstSend = new ChangeData(date.getSeconds(), 72, PackType.TP_TRANCMDBYSRV.getValue(), (int)ipToLong(houseInfo.getHouseIP()), houseInfo.getHousePort(), 1, 52, PackType.TP_MONITOR.getValue(), MD5.md5(houseInfo.getdDNS_Password()), 0);
				DatagramPacket firstDgp = new DatagramPacket(firstSend.getBuf(), firstSend.getBuf().length, iaHost, houseInfo.getPort());
				
				try {
					// This 3 s timeout applies to every later receive on ds, including the port
					// replies.
					ds.setSoTimeout(3000);
					// 第一次请求发送
					ds.send(firstDgp);
					//第一次请求接受
					ds.receive(firstReplyPacket);
				} catch (Exception e) {
					e.printStackTrace();
					Message message2 = handTime.obtainMessage();
					Bundle bundle2 = new Bundle();
					bundle2.putBoolean("bl", false);
					message2.setData(bundle2);
					handTime.sendMessage(message2);
					ds.close();
					return;
				}
				

				// Little-endian id from bytes 0-3 of the first reply, passed into the second
				// request.
				int replyId = (firstReply[0] & 0xff)
						| ((firstReply[1] & 0xff) << 8)
						| ((firstReply[2] & 0xff) << 16)
						| ((firstReply[3] & 0xff) << 24);

				// 组装第二次命令
				ChangeData secondEntity = new ChangeData(replyId, 8);
				byte[] sendMessage = secondEntity.getSecondUdpBuf();

				
				//发送第二次请求
				byte[] byteAnswer = new byte[400];
				DatagramPacket dgpAnswer = new DatagramPacket(byteAnswer,
						byteAnswer.length);
				
				DatagramPacket secondDgp = new DatagramPacket(sendMessage,
						sendMessage.length, iaHost, houseInfo.getPort());
				ds.send(secondDgp);
				ds.receive(dgpAnswer);
				
				//第二次请求接受
				int answer = (byteAnswer[32] & 0xff)
						| ((byteAnswer[33] & 0xff) << 8)
						| ((byteAnswer[34] & 0xff) << 16)
						| ((byteAnswer[35] & 0xff) << 24);

				Message message = answerHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("answer", answer);
				message.setData(bundle);
				answerHandler.sendMessage(message);
				if (answer != 0) {
					ds.close();
					return;
				}

				// 视频
				videoSocket = new DatagramSocket();

				byte[] bt = new byte[800];
				
				//发送、接受视频端口请求
				ChangeData rtpData = new ChangeData((int) date.getTime(), 40, PackType.TP_RTPBURROW.getValue(), Long.parseLong(houseInfo.getHouseID()), (int)ipToLong(houseInfo.getHouseIP()), 7800, 0);
				DatagramPacket dgpRtp = new DatagramPacket(rtpData.getUdpRtp(), rtpData.getUdpRtp().length, iaHost, houseInfo.getPort());
				DatagramPacket portReplyPacket = new DatagramPacket(bt, bt.length);

				try {
					videoSocket.setSoTimeout(3000);
					// 视频
					videoSocket.send(dgpRtp);
					for (int i = 0; i < 5; i++) {
						// The reply to the port request is read on the control socket ds, not
						// videoSocket, for at most 5 datagrams. If none has type TP_RTPBURROW, RTPPort
						// stays 0.
						ds.receive(portReplyPacket);

						// Reply type is read from bytes 8-11 and, on a match, the port from bytes
						// 28-31.
						int packetType = (bt[8] & 0xff) | ((bt[9] & 0xff) << 8)
								| ((bt[10] & 0xff) << 16)
								| ((bt[11] & 0xff) << 24);
						if (packetType == PackType.TP_RTPBURROW.getValue()) {
							RTPPort = (bt[28] & 0xff) | ((bt[29] & 0xff) << 8)
									| ((bt[30] & 0xff) << 16)
									| ((bt[31] & 0xff) << 24);
							// Once the port is found, ds is no longer needed.
							ds.close();
							break;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					ds.close();
					videoSocket.close();
					Message message2 = handTime.obtainMessage();
					Bundle bundle2 = new Bundle();
					bundle2.putBoolean("bl", false);
					message2.setData(bundle2);
					handTime.sendMessage(message2);
					return;
				}
				
				
				// Built once with the reported RTPPort and reused by MyTask on every heartbeat.
				ChangeData videoData = new ChangeData(0, 20, PackType.TP_TRANSRTP.getValue(), (int)ipToLong(houseInfo.getHouseIP()), RTPPort, 1, (short)512, (short)0, (short)0, (short)0, (short)28, (short)0, 0, (short)0, (short)0, 0, "");
				DatagramPacket dgpVideo = new DatagramPacket(videoData.getVideo(), videoData.getVideo().length, iaHost, houseInfo.getPort());
				
				
				
				// 每秒发送一次心跳包
				timer = new Timer();
				// The heartbeat goes out from videoSocket every 1000 ms starting at once, and
				// ReceiveThread reads video on that same socket.
				timer.schedule(new MyTask(videoSocket, dgpVideo , register), 0, 1000);
				// 响应服务
				receiveThread = new ReceiveThread(videoSocket, register, handTime);
				receiveThread.setPriority(Thread.NORM_PRIORITY);
				receiveThread.start();

				// 创建解码器
				register.DecoderInit(1);
				// Spins until th is interrupted and does nothing while fewer than 12 fragments are
				// queued.
				while (!th.isInterrupted()) {
					// Twelve fragments are taken per decode call whatever their frame boundaries.
					if (!videoDataQueue.isEmpty() && videoDataQueue.size() >= 12) {
										
						int len = 0;
						int j = 0;
						
						// A polled fragment that does not fit the remaining space is dropped: if
						// the first 11 total 7500 bytes, a 600-byte twelfth is discarded and len
						// stays 7500.
						byte[] decodeByte = new byte[8000];

						for(int i=0;i<12;i++){
							byte[] buffByte = videoDataQueue.poll();
							if (buffByte == null || buffByte.length > decodeByte.length - j) {
								continue;
							}
							System.arraycopy(buffByte, 0, decodeByte, j, buffByte.length);
							j += buffByte.length;
							len += buffByte.length;
						}
						
						
						// The decoder reads len bytes and writes its output into mPixel, which
						// draw then copies into the bitmap.
						register.DecoderNal(decodeByte, len, mPixel);
						
						if (drawing) {
							draw();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
