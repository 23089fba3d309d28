/*
 * Shows a live H.264 stream from a networked pan/tilt camera on a SurfaceView and sends movement
 * commands to it over HTTP. onCreate reads the camera's host, port and credentials from the
 * "equipInfo" extra, wires the buttons and starts a CameraConnect thread. That thread resolves the
 * host to a numeric address, opens videostream.cgi, reads length-prefixed frames, decodes them
 * into a pixel array and draws them through the shared videoBitmap. Each direction button starts a
 * CameraControl thread that calls decoder_control.cgi, with at most three running at once. Worker
 * threads reach the UI only through the handler, and the getting flag and connectThread together
 * decide when a stream thread stops.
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
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EasyN F series camera
 *
 */
public class ShowEasynFCamera extends Activity {

	/**
	 * Message codes for the handler: TOAST_FINISH shows a toast and closes the activity, TOAST
	 * only shows a toast, and PROGRESS_DISMISS hides the connecting dialog.
	 */
	private final int TOAST_FINISH = 0x0001;
	private final int TOAST = 0x0002;
	private final int PROGRESS_DISMISS = 0x0003;

	private Button btnTakePicture = null;

	private Button btnUp = null;
	private Button btnDown = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private Button btnSetPos = null;
	private Button btnCallPos = null;

	/**
	 * Read in onCreate from the "equipInfo" extra, which must be present because its getters are
	 * called right away.
	 */
	private EquipmentInfo equipInfo = null;

	private String cameraUsername = "";
	private String cameraPassword = "";
	private String cameraIp = "";
	private int cameraPort;

	private int resolution = 32; // 640*480
	private int rate = 0;

	private ProgressDialog mProgressDialog = null;

	private SurfaceView mSurfaceView = null;

	/**
	 * Written by the stream thread and read by the snapshot button, with the bitmap itself used as
	 * the lock. It stays null until a stream thread has connected, so an earlier snapshot fails
	 * inside the try and shows the cannot-shoot toast.
	 */
	private Bitmap videoBitmap = null;

	private DecodeRegister decoder = null;

	/**
	 * Cleared by onStop and set again by onRestart; the stream loop checks it once per frame.
	 */
	private volatile boolean getting = true;

	/* 当前的取流线程, 重启时换成新的, 旧的随之退出 */
	private volatile Thread connectThread = null;

	/* 计数 云台上下左右转动控制 */
	private Object countLock = new Object();
	/**
	 * Number of CameraControl threads in flight, read and changed only while holding countLock.
	 */
	private int count = 0;
	/**
	 * Numeric camera address found by the stream thread; the control threads and the position
	 * panels use it, and it stays empty until run has resolved it.
	 */
	private String address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_video);

		if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		btnTakePicture = (Button) findViewById(R.id.btnTakePicture);
		btnTakePicture.setEnabled(true);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FileOutputStream fileOut = null;
				try {

					// mkdir creates only the last directory level, so the parent path must already
					// exist.
					File f = new File("/mnt/sdcard/uhome/");
					if (!f.exists()) {
						f.mkdir();
					}

					// The name is the current epoch time in milliseconds, so two snapshots in the
					// same millisecond write to the same file.
					String bitName = String.valueOf(new Date().getTime()) + ".jpg";

					fileOut = new FileOutputStream("/mnt/sdcard/uhome/"
							+ bitName);
					// Holding the bitmap lock keeps draw from copying a new frame into it while it
					// is being compressed.
					synchronized (videoBitmap) {
						videoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
					}

					Message msg = handler.obtainMessage(TOAST, getResources()
							.getString(R.string.zhao_pian_yi_cun_yu_uhome_wen_jian_jia));
					handler.sendMessage(msg);

				} catch (Exception e) {

					Message msg = handler.obtainMessage(TOAST, getResources()
							.getString(R.string.wu_fa_pai_she));
					handler.sendMessage(msg);
					e.printStackTrace();

				} finally {

					try {

						fileOut.flush();
						fileOut.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		/* 上转 */
		btnUp = (Button) findViewById(R.id.btnUp);
		btnUp.setEnabled(true);
		btnUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click sends the command with onestep=1. Returning false from the long click
				// leaves that press unconsumed, so releasing the button also delivers the click
				// and sends a one-step command after the continuous one.
				new Thread(new CameraControl(0, true)).start();
			}
		});
		btnUp.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(0, false)).start();

				return false;
			}
		});

		/* 下转 */
		btnDown = (Button) findViewById(R.id.btnDown);
		btnDown.setEnabled(true);
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(2, true)).start();
			}
		});
		btnDown.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(2, false)).start();

				return false;
			}
		});

		/* 左转 */
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setEnabled(true);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(4, true)).start();
			}
		});
		btnLeft.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(4, false)).start();

				return false;
			}
		});

		/* 右转 */
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setEnabled(true);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new CameraControl(6, true)).start();
			}
		});
		btnRight.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new Thread(new CameraControl(6, false)).start();

				return false;
			}
		});

		/* 设置点-预转位置 */
		btnSetPos = (Button) findViewById(R.id.btnSetPos);
		btnSetPos.setEnabled(true);
		btnSetPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The resolved address is passed rather than cameraIp, so it is empty if the
				// stream thread has not resolved it yet.
				Intent intent = new Intent(ShowEasynFCamera.this,
						SetPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port", cameraPort);
				intent.putExtra("user", cameraUsername);
				intent.putExtra("password", cameraPassword);
				intent.putExtra("type", "EasyN F");
				startActivity(intent);
			}
		});

		/* 调用点-预转位置 */
		btnCallPos = (Button) findViewById(R.id.btnCallPos);
		btnCallPos.setEnabled(true);
		btnCallPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowEasynFCamera.this,
						CallPositionPanel.class);
				intent.putExtra("ip", address);
				intent.putExtra("port", cameraPort);
				intent.putExtra("user", cameraUsername);
				intent.putExtra("password", cameraPassword);
				intent.putExtra("type", "EasyN F");
				startActivity(intent);
			}
		});

		/* 初始化 */
		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceView.setKeepScreenOn(true);
		// The dialog cannot be cancelled and closes only on PROGRESS_DISMISS or in onStop.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.zheng_zai_liang_jie));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		/* 获取摄像头信息 */
		equipInfo = (EquipmentInfo) this.getIntent().getSerializableExtra(
				"equipInfo");
		cameraUsername = equipInfo.getUserName();
		cameraPassword = equipInfo.getPwd();
		cameraPort = equipInfo.getPort();
		cameraIp = equipInfo.getIp();

		/* 连接并显示图像 */
		connectThread = new Thread(new CameraConnect());
		connectThread.start();
		
		System.out.println("---------- easynF create !!!!!!!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The stream thread leaves its loop after the current frame, and the 5-second read timeout
		// limits how long a blocked read can hold it.
		getting = false;
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		System.out.println("---------------- easynF stop !!!!!!!!!!!!");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		getting = true;
		// The new CameraConnect is built while connectThread still points at the old thread, so it
		// captures that thread as previous. Assigning the new one here then stops the old loop,
		// and the new thread joins the old one before it touches the decoder or the bitmap.
		connectThread = new Thread(new CameraConnect());
		connectThread.start();
		System.out.println("---------------- easynF restart !!!!!!!!!!!!");
	}

	private class CameraConnect implements SurfaceHolder.Callback, Runnable {

		/**
		 * The frame size is fixed; mPixel holds 2 bytes per pixel to match RGB_565, so 640*480*2 =
		 * 614400 bytes.
		 */
		private int width = 640;
		private int height = 480;

		private byte mPixel[] = new byte[width * height * 2];
		private ByteBuffer byteBuffer = null;

		private SurfaceHolder mSurfaceHolder = null;
		private Canvas canvas = null;

		private HttpURLConnection connection = null;
		private InputStream input = null;

		/* 上一个取流线程, 它结束后才使用解码器和图像 */
		private Thread previous = connectThread;

		public CameraConnect() {
			// The callback methods are empty; the registration is removed again in run's finally
			// block.
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(this);
		}

		/**
		 * Copies the last decoded pixels into the bitmap under its lock, then paints it at the
		 * origin. If lockCanvas returns null because the surface is not ready, the frame is only
		 * logged and skipped.
		 */
		private void draw() {
			byteBuffer = ByteBuffer.wrap(mPixel);
			synchronized (videoBitmap) {
				videoBitmap.copyPixelsFromBuffer(byteBuffer);
			}
			if (videoBitmap != null) {
				canvas = mSurfaceHolder.lockCanvas();
				if (canvas == null) {
					Log.v("ShowEasynFCamera", "canvas is null");
				} else {
					canvas.drawBitmap(videoBitmap, 0, 0, null);
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		/* 读满len个字节, 流结束时返回-1 */
		private int readFully(byte[] b, int off, int len) throws IOException {
			// A single read may return fewer bytes than asked, so this loops; with len 8, reads of
			// 5 and then 3 return 8. Reaching end of stream returns -1 even if some bytes were
			// already read.
			int pos = 0;
			while (pos < len) {
				int readLen = input.read(b, off + pos, len - pos);
				if (readLen == -1) {
					return -1;
				}
				pos += readLen;
			}
			return len;
		}

		@Override
		public void run() {

			/* 域名时从摄像头主页中取得IP地址 */
			if (!Tools.checkIPAddress(cameraIp)) {
				Socket socket = null;
				BufferedWriter out = null;
				BufferedReader in = null;
				try {
					socket = new Socket(cameraIp, 80);
					// The 5-second socket timeout limits how long each readLine can block.
					socket.setSoTimeout(5000);
					out = new BufferedWriter(new OutputStreamWriter(socket
							.getOutputStream()));
					in = new BufferedReader(new InputStreamReader(socket
							.getInputStream()));
					out.write("GET / HTTP/1.1 \n");
					out.write("Host:" + cameraIp + " \n");
					out.write("Connection: Close \n");
					out.write("\n");
					out.flush();

					String ptext = null;
					while (true) {
						ptext = in.readLine();
						if (ptext == null)
							break;

						Pattern p = Pattern
								.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|[1-9])");
						Matcher m = p.matcher(ptext);
						if (m.find()) {
							address = m.group();
						}
					}

				} catch (Exception e) {
					address = cameraIp;
					e.printStackTrace();
				} finally {
					try {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				address = cameraIp;
			}

			/* 获取H.264码流 */
			try {
				// Waiting here means only one thread uses the decoder and videoBitmap at a time;
				// the previous thread releases its decoder in its own finally block first.
				if (previous != null) {
					previous.join();
				}
				System.out.println("-------- F ip=" + cameraIp);
				System.out.println("-------- F address=" + address);
				// getHostAddress turns address into numeric form, and the credentials are
				// URL-encoded for the query string.
				URL url = new URL(
						"http://"
								+ InetAddress.getByName(address).getHostAddress()
								+ ":" + cameraPort + "/videostream.cgi?user="
								+ URLEncoder.encode(cameraUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(cameraPassword, "UTF-8") + "&resolution=" + resolution
								+ "&rate=" + rate);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.connect();
				input = connection.getInputStream();

				/* 验证成功 */
				Message msg = handler.obtainMessage(TOAST, getResources()
						.getString(R.string.yan_zheng_cheng_gong));
				handler.sendMessage(msg);
				handler.sendEmptyMessage(PROGRESS_DISMISS);

				decoder = new DecodeRegister();
				decoder.DecoderInit(0);

				// The previous stream thread has finished by now, so no draw still uses the old
				// bitmap when it is recycled.
				if (videoBitmap != null && !videoBitmap.isRecycled()) {
					videoBitmap.recycle();
				}
				videoBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);

				// Starts at 100000 bytes and is replaced by a larger array whenever a frame is
				// longer; it never shrinks.
				byte[] buffer = new byte[100000];
				int readPos = 0;
				int frameLength = 0;
				int lengthIndex = 0;
				byte[] lengthBytes = new byte[9];
				char[] lengthChars = new char[9];

				// Each frame is parsed as 54 skipped bytes, then 8 ASCII bytes holding the decimal
				// length, then one more byte skipped if the eighth was CR or LF, then the payload,
				// then 2 trailing bytes.
				while (getting && connectThread == Thread.currentThread()) {

					input.skip(54);

					if (readFully(lengthBytes, 0, 8) == -1)
						break;
					while (lengthIndex < 8) {
						lengthChars[lengthIndex] = (char) lengthBytes[lengthIndex];
						++lengthIndex;
					}
					lengthIndex = 0;

					frameLength = Integer.valueOf(new String(lengthChars).trim());

					if (lengthBytes[7] == 13 || lengthBytes[7] == 10) {
						input.skip(1);
					}
					if (frameLength > buffer.length) {
						buffer = new byte[frameLength];
					}

					// Reads until frameLength bytes are in the buffer or the stream ends.
					while (true) {
						int readLen = input.read(buffer, readPos, frameLength - readPos);
						readPos += readLen;
						if ((readLen == -1) || (readPos >= frameLength)) {
							break;
						}
					}

					input.skip(2);

					readPos = 0;

					// A length of -1 clears getting, so the loop stops after this pass.
					if (frameLength != -1) {
						// mPixel is passed as the output array and is then drawn.
						decoder.DecoderNal(buffer, frameLength, mPixel);
					} else {
						getting = false;
					}
					draw();
				}

			} catch (Exception e) {

				// 连接超时
				Message msg = handler.obtainMessage(TOAST_FINISH,
						getString(R.string.lian_jie_chao_shi));
				handler.sendMessage(msg);

				e.printStackTrace();

			} finally {

				// Runs on every exit path. It dismisses the dialog, removes the surface callback,
				// and releases the connection, the decoder and the stream.
				handler.sendEmptyMessage(PROGRESS_DISMISS);
				mSurfaceHolder.removeCallback(this);

				try {
					if (connection != null) {
						connection.disconnect();
					}
					if (decoder != null) {
						decoder.DecoderRelease();
						Log.i("release", "释放解码器资源!");
					}
					if (input != null) {
						input.close();
					}

					System.out.println("------------ 监控释放资源");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	/**
	 * 控制云台的线程. 用计数锁限制同时进行的转动命令数。
	 * 
	 */
	private class CameraControl implements Runnable {
		/**
		 * Each instance handles one request; cmdCode is the direction code that the button
		 * comments pair with each direction.
		 */
		private HttpURLConnection connection = null;
		private URL url = null;
		private int cmdCode = -1;
		private boolean onestep = true;

		public CameraControl(int cmdCode, boolean onestep) {
			this.cmdCode = cmdCode;
			this.onestep = onestep;
		}

		@Override
		public void run() {

			// Counts 0, 1 and 2 pass, so at most three commands run at once. A fourth returns
			// without incrementing, so it is dropped without a toast and has nothing to decrement
			// later.
			synchronized (countLock) {
				if (count > 2)
					return;
				count++;
			}

			try {

				String addr = InetAddress.getByName(address).getHostAddress();
				if (onestep) {

					url = new URL("http://" + addr + ":" + cameraPort
							+ "/decoder_control.cgi?user=" + URLEncoder.encode(cameraUsername, "UTF-8")
							+ "&pwd=" + URLEncoder.encode(cameraPassword, "UTF-8") + "&onestep=1"
							+ "&command=" + cmdCode + "&"+new Date().getTime());
				} else {

					url = new URL("http://" + addr + ":" + cameraPort
							+ "/decoder_control.cgi?user=" + URLEncoder.encode(cameraUsername, "UTF-8")
							+ "&pwd=" + URLEncoder.encode(cameraPassword, "UTF-8") + "&command="
							+ cmdCode + "&"+new Date().getTime());
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.connect();

				InputStream is = connection.getInputStream();
				// Only the first read of up to 10 bytes is kept, for logging; if that read returns
				// -1 the loop does not run.
				byte[] buffer = new byte[10];
				char[] chr = new char[10];
				int len = is.read(buffer);
				for (int i = 0; i < len; ++i) {
					chr[i] = (char) buffer[i];
				}

				System.out.println(">>>>>>>>>>>>>>> MovePosition:"
						+ new String(chr).trim());

			} catch (Exception e) {
				Message msg = handler.obtainMessage(TOAST, getResources()
						.getString(R.string.kong_zhi_shi_bai));
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Reached after both success and failure, so the slot taken above is always given
			// back.
			synchronized (countLock) {
				count--;
			}
		}
	}

	/**
	 * Handles messages on the thread that created the activity, so the worker threads send their
	 * toasts, dialog dismissal and finish requests through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TOAST_FINISH:
				Toast.makeText(ShowEasynFCamera.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				// Used only for stream failures, so the activity closes after showing the message.
				finish();
				break;
			case TOAST:
				Toast.makeText(ShowEasynFCamera.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS_DISMISS:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			}
		}
	};
}
