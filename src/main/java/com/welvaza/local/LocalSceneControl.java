/*
 * Shows the scenes a host reports over UDP and lets the user start one after a confirm dialog. The
 * list request and each start request carry a tag from getTag, which also starts a timeout thread
 * stored under that tag. The registered SceneCallBack reads each reply and interrupts the matching
 * thread. It then either posts parsed scenes to mHandler or reports the start result through the
 * parent UHome. Each timeout thread hides the progress prompt when it ends, after a reply or after
 * five seconds.
 */
package com.welvaza.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.entity.ConditionInfo;
import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.alviria.alviria.R;
import com.welvaza.local.udp.CallBack;
import com.welvaza.local.util.ByteConvert;
import com.welvaza.local.videotalk.UDPProtocol;
import com.welvaza.local.videotalk.UDPSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 本地场景 */
public class LocalSceneControl extends ListActivity implements UHome.Refresh {

	private final LocalSceneControl ME = this;
	private final String TAG = LocalSceneControl.class.getSimpleName();

	private UHome mUhome;
	private String targetIp = UHome.targetIp;// 目标主机ip
	private String connectionPwd = UHome.connectionPwd;// 远程/本地连接密码
	private int targetPort = UHome.targetPort;

	private UDPProtocol udpProtocol = new UDPProtocol();

	private CallBack mCallback;
	private List<ConditionInfo> scenes;
	private Dialog confirmDialog;
	/**
	 * One flag per packet of a multi-packet scene list, sized from the first packet's count; set
	 * to null by getSceneList so each new listing starts empty.
	 */
	private boolean[] receivePacket;

	/**
	 * Maps each pending request tag to its timeout thread; it is filled by getTag and emptied by
	 * the receive callback, hence the concurrent map.
	 */
	private Map<Integer, Thread> tags;
	/**
	 * Static, so tags keep increasing across instances of this activity.
	 */
	private static int lastTag;

	private final int RESPONSE_TIME = 5000;// 响应时间5秒

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assumes the activity is hosted in UHome; the cast throws otherwise. It must be set
		// before getSceneList calls showPrompt.
		mUhome = (UHome) getParent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lst_common);
		((TextView) findViewById(android.R.id.empty))
				.setText(R.string.qing_jing_mo_shi_wei_kong);

		setListAdapter(new SceneAdapter());

		mCallback = new SceneCallBack();
		// The callback is registered before the first request so its reply is not missed.
		UDPSocket.addCallBack(mCallback);

		getSceneList();
	}

	/**
	 * Message 2 is posted from the receive callback with the scenes it parsed, so they are added
	 * and the list redrawn on this handler's thread instead of the socket thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 2:
				scenes.addAll((List<ConditionInfo>) msg.obj);
				SceneAdapter adapter = (SceneAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showConfirmDialog(scenes.get(position).getSceneName(),
				scenes.get(position).getSceneId());
	}

	/** 显示确认对话框 */
	public void showConfirmDialog(String sceneName, final int sceneId) {
		confirmDialog = new AlertDialog.Builder(ME)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.ti_shi)
				.setMessage(
						getString(R.string.qi_dong_qing_jing_mo_shi) + sceneName)
				.setPositiveButton(R.string.que_ding,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 发送开启场景命令，然后显示等待动画
								UDPSocket.sendUdpData(
										targetIp,
										targetPort,
										udpProtocol.openScene(connectionPwd,
												sceneId, getTag()));

								mUhome.showPrompt();
							}
						}).setNegativeButton(R.string.qu_xiao, null).create();
		confirmDialog.show();
	}

	/** 请求场景列表 */
	private void getSceneList() {
		if (scenes == null) {
			scenes = new ArrayList<ConditionInfo>();
		} else {
			// Clearing drops scenes from an earlier load before the new packets are added.
			scenes.clear();
		}

		// 重置
		receivePacket = null;

		mUhome.showPrompt();// 显示进度条

		UDPSocket.sendUdpData(targetIp, targetPort,
				udpProtocol.getSceneList(connectionPwd, 0, getTag()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UDPSocket.removeCallBack(mCallback);
	}

	private class SceneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return scenes == null ? 0 : scenes.size();
		}

		@Override
		public Object getItem(int position) {
			return scenes == null ? null : scenes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return scenes == null ? position : scenes.get(position)
					.getSceneId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConditionInfo condition = scenes.get(position);

			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.scene_item, null);
			}

			TextView txtSceneName = (TextView) v.findViewById(R.id.txtV2Name);
			txtSceneName.setText(condition.getSceneName());
			return v;
		}
	}

	private class SceneCallBack implements CallBack {

		@Override
		public synchronized void onReceive(byte[] receiveData) {
			// Twenty bytes are needed because the type is read from offsets 8 to 11 and the
			// command from offsets 16 to 19.
			if (receiveData == null || receiveData.length < 20) {
				return;
			}

			byte[] typeByte = new byte[4];
			byte[] cmdByte = new byte[4];

			System.arraycopy(receiveData, 8, typeByte, 0, 4);
			System.arraycopy(receiveData, 16, cmdByte, 0, 4);

			int type = ByteConvert.getInt(typeByte);
			int cmd = ByteConvert.getInt(cmdByte);
			int tag = ByteConvert.getInt(receiveData, 15);

			if (type == PackType.TP_ELECTRIC.getValue()) {// 智能用电类型
				// 移除超时操作
				if (tags.containsKey(tag)) {
					Thread t = tags.remove(tag);
					if (t != null) {
						t.interrupt();
					}
				}

				if (Elec.ElEC_RETSCENCE.getValue() == cmd) {
					// A list reply needs 28 bytes: the 20-byte header, then packet count, packet
					// index and scene count at offsets 20 to 27.
					if (receiveData.length < 28) {
						mUhome.sendHandlerMsg(R.string.jia_zai_shi_bai);
						return;
					}
					short packetCnt = ByteConvert.getShort(receiveData[21],
							receiveData[20]);
					short packetIdx = ByteConvert.getShort(receiveData[23],
							receiveData[22]);
					byte[] sceneCntByte = new byte[4];
					System.arraycopy(receiveData, 24, sceneCntByte, 0, 4);
					int sceneCnt = ByteConvert.getInt(sceneCntByte);

					Log.v(TAG, "packetCnt=" + packetCnt + " packetIdx=" + packetIdx
							+ " sceneCnt=" + sceneCnt);

					if (sceneCnt > 0 && packetCnt > 0) { // 有符合条件的场景模式
						if (receivePacket == null) {
							// Sized only from the first packet seen; later packets do not resize
							// it.
							receivePacket = new boolean[packetCnt];
						}
						// Packet indexes are 1-based: with packetCnt 3, indexes 1 to 3 map to
						// slots 0 to 2, and any other index is dropped.
						if (packetIdx < 1 || packetIdx > receivePacket.length) {
							return;
						}
						// A packet that arrives twice is ignored, so its scenes are not added
						// twice.
						if (receivePacket[packetIdx - 1]) {
							// 场景分包已经解析过
							return;
						}
						receivePacket[packetIdx - 1] = true;

						// Each record is 20 bytes, a 4-byte id plus a 16-byte name, so a 108-byte
						// packet holds (108 - 28) / 20 = 4 records, and a sceneCnt of 6 is capped
						// at 4.
						int sceneLimit = Math.min(sceneCnt,
								(receiveData.length - 28) / 20);
						List<ConditionInfo> parsed = new ArrayList<ConditionInfo>();
						for (int i = 0; i < sceneLimit; i++) {
							try {
								ConditionInfo cond = new ConditionInfo();
								byte[] sceneIdByte = new byte[4];// 场景ID
								byte[] sceneNameByte = new byte[16];// 场景名称
								System.arraycopy(receiveData, i * 20 + 28,
										sceneIdByte, 0, 4);
								System.arraycopy(receiveData, i * 20 + 32,
										sceneNameByte, 0, 16);

								cond.setSceneId(ByteConvert.getInt(sceneIdByte));
								// trim removes every char up to U+0020, which includes NUL padding
								// in the fixed 16-byte name.
								cond.setSceneName(new String(sceneNameByte,
										"GBK").trim());// 去掉多余的空白

								parsed.add(cond);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Parsed scenes go to mHandler so the list changes on its thread.
						mHandler.obtainMessage(2, parsed).sendToTarget();
					} else {
						mUhome.sendHandlerMsg(R.string.jia_zai_shi_bai);
					}
				} else if (Elec.ELEC_RETACTISCENE.getValue() == cmd) {// 控制某个场景模式的回应
					int state = ByteConvert.getInt(receiveData, 23);
					// 结果状态码 0: 启动成功, 其它: 失败
					System.out.println("state=" + state);

					// A status of 0 means the scene started; any other value is reported as
					// failure.
					if (state == 0) {
						mUhome.sendHandlerMsg(R.string.cao_zuo_cheng_gong);
					} else {
						mUhome.sendHandlerMsg(R.string.cao_zuo_shi_bai);
					}
				}
			}
		}

		@Override
		public boolean equals(Object o) {
			// Every SceneCallBack compares equal to any other SceneCallBack.
			return o instanceof SceneCallBack;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Releasing the back key returns false without calling super, so this activity does
			// not handle it. All other events pass on.
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	/** 超时处理 */
	private class TimeOutHandle extends Thread {
		@Override
		public void run() {
			try {
				// An interrupt during the sleep throws, which skips the timeout message below.
				Thread.sleep(RESPONSE_TIME);
				if (!isInterrupted()) {
					mUhome.sendHandlerMsg(R.string.xiang_ying_chao_shi);
				}
			} catch (InterruptedException e) {
			}

			// Runs whether the thread timed out or was interrupted.
			mUhome.hidePrompt();
		}
	}

	@Override
	public void refresh() {
		// Reloads the whole list, resetting scenes and packet tracking.
		getSceneList();
	}

	/**
	 * 生成新的请求标志，并为其启动超时线程
	 * 
	 * @return 请求标志
	 */
	private int getTag() {
		if (tags == null) {
			tags = new ConcurrentHashMap<Integer, Thread>();
		}

		// Pre-increment makes the first tag 1.
		int tag = ++lastTag;

		Thread thread = new TimeOutHandle();
		tags.put(tag, thread);// 将标志与线程对象绑定在一起进行管理
		thread.start();// 启动线程

		// Near Integer.MAX_VALUE the counter resets to 0, so the next tag is 1 and the increment
		// never overflows.
		if(lastTag >= Integer.MAX_VALUE - 10){
			lastTag = 0;
		}
		return tag;
	}
}
