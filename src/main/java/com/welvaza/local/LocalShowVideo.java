/*
 * Shows a live video stream from a piece of equipment. Once the surface exists, it sends a UDP
 * request, either directly for local video or after a terminal lookup for remote video, and waits
 * up to five seconds for a reply. A positive reply starts a TCP receive thread. That thread feeds
 * raw chunks to a decode thread, which turns each chunk into an RGB 565 frame and hands copies to
 * a draw thread that paints the surface or saves one frame as JPEG. The three worker threads share
 * one lock object for wait and notify, and all user feedback is posted to mHandler as numeric
 * message codes.
 */
package com.welvaza.local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.brirolor.enums.PackType;
import com.brirolor.enums.TermState;
import com.alviria.alviria.R;
import com.welvaza.DecodeRegister;
import com.welvaza.local.udp.CallBack;
import com.welvaza.local.util.ByteConvert;
import com.welvaza.local.util.ChangeData;
import com.welvaza.local.videotalk.UDPProtocol;
import com.welvaza.local.videotalk.UDPSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements SurfaceHolder.Callback so the video request is sent only once the drawing surface
 * exists.
 */
public class LocalShowVideo extends Activity implements SurfaceHolder.Callback {

	private final String TAG = "LocalShowVideo";
	private final LocalShowVideo ME = this;
	/** 视频界面 */
	private SurfaceView mPreview;
	private ProgressDialog mPd;
	/** 视频宽度 */
	private int width = 640;
	/** 视频高度 */
	private int height = 480;
	/**
	 * Chooses between requesting video from the device directly and first asking for the
	 * terminal's address; it comes from the intent's "videoType" extra and defaults to local.
	 */
	private int videoType = VIDEO_TYPE_LOCAL;
	public static final int VIDEO_TYPE_LOCAL = 0X78;
	public static final int VIDEO_TYPE_REMOTE = 0X79;
	private VideoCallBack mCallback;
	/**
	 * mHost and udpPort start as the equipment's address and are replaced by the terminal's
	 * address after a TP_GETUSERIP reply, so ReceiveThread then connects to the terminal host on
	 * tcpPort.
	 */
	private String mHost;
	private int udpPort;
	private int tcpPort;
	private Timer timer;
	private TimeOutHandle timeOutHandle;
	private SurfaceHolder sfh;
	private EquipmentInfo equ;
	private DecodeThread decodeThread;
	private Thread receiveThread;
	private DrawThread drawThread;
	private UDPProtocol udpProtocol = new UDPProtocol();
	private final int RESPONSE_TIME = 5000;
	/**
	 * The zero-length array serves only as the monitor that the decode, draw and receive threads
	 * wait on and notify.
	 */
	private byte[] lock = new byte[0];
	private Button btnTakePicture;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video_u9);
		// The SDK string is parsed as a number because overridePendingTransition needs API level 5
		// or higher.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
		mPreview = (SurfaceView) findViewById(R.id.surface);
		btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
		btnTakePicture.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				savePhoto();
			}
			
		});
		sfh = mPreview.getHolder();
		sfh.addCallback(this);
		// The intent must carry an EquipmentInfo under "equipInfo"; without it, the next line
		// throws NullPointerException.
		equ = (EquipmentInfo) getIntent().getSerializableExtra("equipInfo");
		videoType = getIntent().getIntExtra("videoType", VIDEO_TYPE_LOCAL);
		mHost = equ.getIp();
		udpPort = equ.getPort();
		tcpPort = equ.getVideoPort();
		// The guard keeps this activity to one registered callback; it is removed after the first
		// call or video reply, or in onDestroy.
		if (mCallback == null) {
			mCallback = new VideoCallBack();
			UDPSocket.addCallBack(mCallback);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop ends the session whenever the screen is left, which leads to onDestroy
		// interrupting the worker threads.
		this.finish();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The TimeOutHandle constructor shows the progress dialog on this thread; starting it
			// begins the five-second countdown that the receive thread cancels when the first data
			// arrives.
			timeOutHandle = new TimeOutHandle();
			timeOutHandle.start();
			if (videoType == VIDEO_TYPE_LOCAL) {
				UDPSocket.sendUdpData(mHost, udpPort, udpProtocol
						.requestVideo(equ.getPwd()));
			} else {
				UDPSocket.sendUdpData(equ.getIp(), equ.getPort(), udpProtocol
						.queryTerminal(equ.getHouseId()));
				Log.d(TAG, "Get U9 ip info, DevId=" + equ.getHouseId());
			}
		} catch (Exception e) {
			// A failed send stops the countdown, shows the 900 message and closes the screen.
			e.printStackTrace();
			if (timeOutHandle != null) {
				timeOutHandle.interrupt();
			}
			mHandler.sendEmptyMessage(900);
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Writes four bytes on each timer tick; a failed write cancels the timer, shows 900 and
	 * finishes.
	 */
	class MyTask extends TimerTask {
		private OutputStream output = null;

		MyTask(OutputStream output) {
			this.output = output;
		}

		public void run() {
			try {
				output.write("abcd".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				mHandler
						.sendEmptyMessage(900);
				timer.cancel();
				// 无法连接远程控制中心，结束界面
				finish();
			}

		}
	}

	public class ReceiveThread extends Thread {
		public void run() {
			// The 8000-byte buffer is reused for every read, so each read's len bytes are copied
			// into a new array before queuing.
			byte[] bt = new byte[8000];
			InputStream input = null;
			OutputStream output = null;
			Socket socket = null;
			try {
				InetAddress inetHost = InetAddress.getByName(mHost);
				socket = new Socket(inetHost, tcpPort);
				// If no data arrives for 8 seconds, read throws, and the catch shows the 800
				// hang-up message.
				socket.setSoTimeout(8000);
				output = socket.getOutputStream();
				input = socket.getInputStream();
				timer = new Timer();
				// 每隔1秒发送一次消息给服务端，证明客户端存活
				timer.schedule(new MyTask(output), 0, 1000);
				int len = 0;
				while (!isInterrupted() && (len = input.read(bt)) != -1) {
					// The first chunk creates the decode thread, hides the dialog and stops the
					// timeout; later chunks also wake a draw thread that is waiting.
					if (decodeThread == null) {
						decodeThread = new DecodeThread();
						decodeThread.start();
						hidePrompt();
						if (timeOutHandle != null) {
							timeOutHandle.interrupt();
						}
					} else if (drawThread != null
							&& drawThread.getState() == State.WAITING) {
						synchronized (lock) {
							lock.notify();
						}
					}
					byte[] recData = new byte[len];
					System.arraycopy(bt, 0, recData, 0, len);
					decodeThread.pushData(recData);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler
						.sendEmptyMessage(800);
			} finally {
				// Cleanup order: stop the heartbeat, interrupt both workers, and if the output
				// stream opened, send the hang-up packet before closing it; both branches then
				// close input and socket and finish.
				if (timer != null) {
					timer.cancel();
				}
				if (drawThread != null) {
					drawThread.interrupt();
				}
				if (decodeThread != null) {
					decodeThread.interrupt();
				}

				if (output != null) {
					try {
						// The hang-up packet is built by ChangeData with the TP_MONITOROVER type.
						ChangeData hangUp = new ChangeData(0x22, 0x0C, PackType.TP_MONITOROVER.getValue());
						output.write(hangUp.getHangBuf());
						output.flush();
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						LocalShowVideo.this.finish();
						System.gc();
					}
				} else {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					LocalShowVideo.this.finish();
					System.gc();
				}
			}
		}
	}

	/**
	 * Decodes queued raw chunks in arrival order with a DecodeRegister that it creates, uses and
	 * releases on its own thread.
	 */
	private class DecodeThread extends Thread {
		private Vector<byte[]> recDatas;

		public DecodeThread() {
		}

		/**
		 * The queue is created lazily and Vector synchronizes each add; notifyAll wakes every
		 * waiter on lock, and each waiter rechecks its own queue.
		 */
		public void pushData(byte[] data) {
			if (recDatas == null) {
				recDatas = new Vector<byte[]>();
			}
			recDatas.add(data);
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		@Override
		public void run() {
			// 640 × 480 × 2 = 614400 bytes, two bytes per RGB_565 pixel, matching DrawThread's
			// bitmap; the buffer is reused, so a clone goes to the draw thread.
			byte[] mPixel = new byte[width * height * 2];
			DecodeRegister register = new DecodeRegister();
			register.DecoderInit(1);
			try {
				while (!isInterrupted()) {
					// The queue is rechecked after each wake because notifications on the shared
					// lock may be meant for another thread.
					while (recDatas == null || recDatas.isEmpty()) {
						synchronized (lock) {
							lock.wait();
						}
					}
					byte[] bt = recDatas.remove(0);
					register.DecoderNal(bt, bt.length, mPixel);
					// The draw thread is created lazily when the first chunk has been decoded.
					if (drawThread == null) {
						drawThread = new DrawThread();
						drawThread.start();
					}
					drawThread.addDecodeData(mPixel.clone());
					if (drawThread != null
							&& drawThread.getState() == State.WAITING) {
						synchronized (lock) {
							lock.notify();
						}
					}
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "视频解码停止");
			} finally {
				// The decoder is released however the loop ends, including through the
				// InterruptedException from wait.
				if (register != null) {
					register.DecoderRelease();
					Log.i(TAG, "释放解码器资源");
				}
			}
		}
	}

	/**
	 * Paints each decoded frame onto the surface, or saves one frame as a JPEG file when a photo
	 * has been requested.
	 */
	private class DrawThread extends Thread {
		private Vector<byte[]> decodeDatas;
		/**
		 * Set from the UI thread by savePhoto and cleared by the next frame processed.
		 */
		private boolean takePhoto;

		public void addDecodeData(byte[] bit) {
			if (decodeDatas == null) {
				decodeDatas = new Vector<byte[]>();
			}
			decodeDatas.add(bit);
		}

		public void takePhoto() {
			takePhoto = true;
		}
		@Override
		public void run() {
			// copyPixelsFromBuffer needs at least width × height × 2 bytes, which each cloned
			// frame provides.
			Bitmap videoBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			ByteBuffer buffer = null;
			try {
				while (!isInterrupted()) {
					while (decodeDatas == null || decodeDatas.isEmpty()) {
						synchronized (lock) {
							lock.wait();
						}
					}
					byte[] decodeData = decodeDatas.remove(0);
					buffer = ByteBuffer.wrap(decodeData);
					videoBitmap.copyPixelsFromBuffer(buffer);
					// A requested frame is saved to /sdcard/uhome/<millis>.jpg at quality 100
					// instead of being drawn; success posts 700, while a failure is only logged.
					if(takePhoto){
						takePhoto = false;
						String photoName = String.valueOf(new Date().getTime()) + ".jpg";
						File file = new File("/sdcard/uhome/", photoName);
						File parent = file.getParentFile();
						if(!parent.exists()){
							parent.mkdirs();
						}
						try {
							FileOutputStream out = new FileOutputStream(file);
							videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
							mHandler.sendEmptyMessage(700);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						Canvas canvas = sfh.lockCanvas();
						// A null canvas means no surface to draw on; returning ends the thread,
						// and the finally block recycles the bitmap.
						if (canvas == null) {
							return;
						}
						canvas.drawBitmap(videoBitmap, 0, 0, null);
						sfh.unlockCanvasAndPost(canvas);
					}
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "视频解渲染停止");
			} finally {
				if (videoBitmap != null && !videoBitmap.isRecycled()) {
					videoBitmap.recycle();
				}
				if (buffer != null) {
					buffer.clear();
				}
			}
		}
	}
	/**
	 * 得到终端IP回调
	 * 
	 */
	private class VideoCallBack implements CallBack {
		/**
		 * Reads the command at offset 11. For TP_CALL the result is at offset 15, and for
		 * TP_TRANCMDBYSRV it is at offset 35; the result then becomes the handler message code.
		 * Example: 259 shows the busy toast and finishes, while 0 matches no toast case and starts
		 * the receive thread once.
		 */
		@Override
		public synchronized void onReceive(byte[] receiveData) {
			int CMDFlag = ByteConvert.getInt(receiveData, 11);
			if (CMDFlag == PackType.TP_TRANCMDBYSRV.getValue()
					|| CMDFlag == PackType.TP_CALL.getValue() ) {
				int result;
				if ( CMDFlag == PackType.TP_CALL.getValue() ) {
					result = ByteConvert.getInt(receiveData, 15);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else {
					result = ByteConvert.getInt(receiveData, 35);
				}
				UDPSocket.removeCallBack(mCallback);
				mCallback = null;
				mHandler.sendEmptyMessage(result);
                if (result > 258) {
                    finish();
                } else {
                    if (receiveThread == null) {
                        receiveThread = new ReceiveThread();
                        receiveThread.start();
                    }
                }
			} else if (CMDFlag == PackType.TP_GETUSERIP.getValue()){
				try {
					// Only an online terminal gets a request; any other state shows 600 and
					// finishes.
					int devState = ByteConvert.getInt(receiveData, 35);
					if (devState == TermState.TERM_ONLINE.getValue()) {
						byte[] ipByte = new byte[4];
						// Bytes 24 to 27 hold the IPv4 address, and the port is the int at offset
						// 31.
						System.arraycopy(receiveData, 24, ipByte, 0, 4);
						InetAddress netAddress = InetAddress
								.getByAddress(ipByte);
						String host = netAddress.getHostAddress();
						int port = ByteConvert.getInt(receiveData, 31);
						// The request goes to the current host with the terminal's host and port,
						// and then the address switches over. The callback stays registered, so
						// the following reply is handled by the first branch.
						if (!"0".equals(mHost) && udpPort != 0) {
							UDPSocket.sendUdpData(mHost, udpPort,
									udpProtocol.requestRemoteVideo(equ.getPwd(), host, port));
							mHost = host;
							udpPort = port;
						} else {
							mHandler
									.sendEmptyMessage(900);
							// 找不到远程控制中心
							finish();
						}
					} else {
						// 设备已脱机
						mHandler
								.sendEmptyMessage(600);
						finish();
					}
				} catch (Exception e) {
					mHandler
							.sendEmptyMessage(900);
					// 找不到远程控制中心
					finish();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the non-cancelable dialog once and only reshows it on later calls.
	 */
	public void showPrompt() {
		if (mPd == null) {
			mPd = new ProgressDialog(ME);
			mPd.setIndeterminate(true);
			mPd.setTitle(R.string.ti_shi);
			mPd.setMessage(getString(R.string.jia_zai_zhong));
			mPd.setCancelable(false);
			mPd.show();
		} else if (!mPd.isShowing()) {
			mPd.show();
		}
	}

	public void hidePrompt() {
		// Does nothing when the dialog was never created or is already hidden.
		if (mPd != null && mPd.isShowing()) {
			mPd.dismiss();
		}
	}

	/**
	 * Worker threads post numeric codes here; codes without a case, such as small reply results,
	 * show nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 中控机正忙
			case 259:
				Toast.makeText(ME, R.string.zhong_kong_ji_zheng_mang,
						Toast.LENGTH_SHORT).show();
				break;
			// 视频验证错误
			case 260:
				Toast.makeText(ME, R.string.shi_pin_yan_zheng_cuo_wu,
						Toast.LENGTH_SHORT).show();
				break;
			// 拒绝连接
			case 261:
				Toast.makeText(ME, R.string.ju_jue_lian_jie, Toast.LENGTH_SHORT)
						.show();
				break;
			// 设备已脱机
			case 600:
				Toast.makeText(ME, R.string.she_bei_yi_tuo_ji, Toast.LENGTH_SHORT)
						.show();
				break;
			// 照片已保存
			case 700:
				Toast.makeText(ME, R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia,
						Toast.LENGTH_SHORT).show();
				break;
			// 对方已挂断
			case 800:
				Toast.makeText(ME, R.string.dui_fang_yi_gua_duan,
						Toast.LENGTH_SHORT).show();
				break;
			// 找不到远程控制中心
			case 900:
				Toast.makeText(ME, R.string.zhong_kong_jie_wei_neng_lian_jie_shang,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};
	private class TimeOutHandle extends Thread {
		/**
		 * The constructor runs on the calling thread, so the dialog appears there before run
		 * starts.
		 */
		public TimeOutHandle() {
			showPrompt();
		}

		@Override
		public void run() {
			try {
				Thread.sleep(RESPONSE_TIME);
				// An interrupt during the sleep exits through the empty catch; an interrupt just
				// after it is caught by this flag check.
				if (!isInterrupted()) {
					// 找不到远程控制中心
					mHandler
							.sendEmptyMessage(900);
					finish();
				}
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * Only raises the draw thread's flag, so nothing happens before the first frame is decoded;
	 * external storage must be mounted.
	 */
	private void savePhoto() {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if (drawThread != null) {
				drawThread.takePhoto();
			}
		} else {
			Toast.makeText(ME,R.string.qing_cha_ru_sdcard, Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy() {
		hidePrompt();
		if (timeOutHandle != null) {
			timeOutHandle.interrupt();
		}
		// Interrupting stops the receive loop at its next check; a read that is already blocked
		// ends on its timeout or when the stream closes.
		if (receiveThread != null) {
			receiveThread.interrupt();
		}
		if (mCallback != null) {
			UDPSocket.removeCallBack(mCallback);
		}
		super.onDestroy();
	}
	
}
