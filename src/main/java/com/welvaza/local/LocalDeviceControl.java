/*
 * An Android expandable-list screen that asks a control centre over UDP for its rooms and devices,
 * lists each room's devices, and sends on/off or level commands to them. onCreate registers a
 * DeviceCallBack with UDPSocket and calls getRoomList. Replies are routed by type and command to
 * dealRoomData, dealDevData or dealCtlResult. Room and device packets are collected until every
 * packet index has arrived, then allocationDev files devices under rooms and posts message 1 to
 * mHandler, which swaps mRooms and redraws. Each request gets a tag from getTag, which starts a
 * TimeOutHandle; a matching reply stops it, otherwise it reports a timeout after RESPONSE_TIME.
 * The timer map is guarded by lock, and the list-reassembly state by the activity's own monitor.
 */
package com.welvaza.local;

import android.app.ExpandableListActivity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.DevInfo;
import com.entity.RoomInfo;
import com.brirolor.enums.Device;
import com.brirolor.enums.Elec;
import com.brirolor.enums.PackType;
import com.brirolor.u9.widget.ControlPanel;
import com.alviria.alviria.R;
import com.welvaza.local.udp.CallBack;
import com.welvaza.local.util.ByteConvert;
import com.welvaza.local.videotalk.UDPProtocol;
import com.welvaza.local.videotalk.UDPSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备控制窗口.
 * 
 */
public class LocalDeviceControl extends ExpandableListActivity implements UHome.Refresh {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Inside the anonymous Handler, this would be the Handler, so toasts use ME as their Context.
	 */
	private final LocalDeviceControl ME = this;

	/**
	 * Set in onCreate from getParent, so this activity must be hosted by a UHome; used for the
	 * busy prompt and for string messages through sendHandlerMsg.
	 */
	private UHome mUhome;

	/* 房间和房间内的设备信息 */
	private List<RoomInfo> mRooms;
	/* 正在接收的房间列表 */
	private List<RoomInfo> updateRoom;
	/**
	 * Devices parsed from device packets but not yet placed in a room; allocationDev removes each
	 * device it assigns, so any left over had no matching room id and are not shown.
	 */
	private List<DevInfo> allDev;

	/* 控制中心的地址 */
	private String targetIp;
	/**
	 * The address, password and port are read once from UHome's static fields in the constructor,
	 * so later changes there are not seen by this instance.
	 */
	private String connectionPwd;
	private int targetPort;

	/**
	 * The finish flags and packet arrays track one list reply; entry i-1 becomes true once packet
	 * index i has been parsed, and the array length is taken from the first packet to arrive.
	 */
	private boolean finishRecRoom;
	private boolean finishRecDev;
	private boolean[] receiveRoomPacket;
	private boolean[] receiveDevPacket;
	/**
	 * Tag of the current list request; room and device packets with any other tag are dropped. It
	 * is volatile because reply handlers read it on the callback's thread.
	 */
	private volatile int listTag;

	/**
	 * The open control overlay, or null when none is shown. Its tag holds the DevInfo it shows,
	 * which handler case 4 compares against; onChildClick's detach listener sets it back to null.
	 */
	private ControlPanel ctlPanel;

	private DeviceListAdapter mDeviceListAdapter;
	private RelativeLayout mContentView;
	/**
	 * Set in onDestroy; after that, incoming packets are ignored and timers that wake up report
	 * nothing.
	 */
	private boolean isEnd;
	
	// 设备控制建议超时时间, 毫秒为单位
	private final int RESPONSE_TIME = 12 * 1000;
	/**
	 * Maps each request tag to its pending timer; whichever of the reply or the timer handles the
	 * tag first removes the entry, so the other finds nothing to do.
	 */
	private Map<Integer, TimeOutHandle> timeOutThread;
	/**
	 * Maps a control command's tag to the device it targets; a reply writes the new status into
	 * that object, while a timeout posts it back unchanged.
	 */
	private Map<Integer, DevInfo> lastStates;
	
	// 生成发送到控制中心的数据的工具类
	private UDPProtocol udpProtocol;

	private String[] curtainParams;
	private String[] acParams;

	private CallBack mCallBack;
	private final int MSG_OP_SUCCESS = -998;
	private final int MSG_OP_FAILED = -997;

	public LocalDeviceControl() {
		this.targetIp = UHome.targetIp;
		this.connectionPwd = UHome.connectionPwd;
		this.targetPort = UHome.targetPort;
		udpProtocol = new UDPProtocol();
	}

	/**
	 * Gate for ctlDevice: while false, the next ctlDevice call only sets it true and sends
	 * nothing. setPanelState clears it because setting a spinner's selection fires onItemSelected,
	 * which would otherwise send a command the user never chose.
	 */
	private boolean isUser;
	/*
	 * 锁是为了防止多个线程同时操作超时线程表, <br>
	 * 分别有接收到状态返回而去除超时线程和发送命令后启动超时线程, 以及超时线程因过期被移除的操作
	 */
	private byte[] lock = {};
	/**
	 * One listener serves the spinner of every panel type; it finds its device through the
	 * spinner's tag.
	 */
	private	ItemSelectedListener itemSelectedListener = new ItemSelectedListener();

	// UI主线程的Handler, 用于刷新设备列表和控制面板
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Message 1 rebuilds the room list, message 4 redraws after a device state change;
			// both run on the UI thread, where adapter changes must happen.
			switch (msg.what) {
			case MSG_OP_SUCCESS:
				Toast.makeText(ME, R.string.cao_zuo_cheng_gong,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_OP_FAILED:
				Toast.makeText(ME, R.string.cao_zuo_shi_bai, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				if (updateRoom != null && !updateRoom.isEmpty()) {
					// A fresh copy is taken so the adapter never sees getRoomList clear updateRoom
					// on another thread; an empty reply leaves mRooms null and the list empty.
					mRooms = new ArrayList<RoomInfo>(updateRoom);
				} else {
					mRooms = null;
				}
				// This is the mDeviceListAdapter set in onCreate.
				DeviceListAdapter adapter = (DeviceListAdapter) getExpandableListAdapter();
				adapter.notifyDataSetChanged();
				break;
			case 4:
				// obj may be null when no control state was recorded; then only the list is
				// redrawn.
				DevInfo dev = (DevInfo) msg.obj;
				mDeviceListAdapter.notifyDataSetChanged();
				if (ctlPanel != null && dev != null) {
					Object obj = ctlPanel.getTag();
					if (obj != null) {
						DevInfo curDev = (DevInfo) obj;
						// Only an open panel showing the same device id is refreshed, so a reply
						// for another device leaves the panel alone.
						if (curDev.getDevId() == dev.getDevId()) {
							setPanelState(dev);
						}
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent is only non-null when this activity is embedded in a parent; that parent must
		// be a UHome, or the cast fails.
		mUhome = (UHome) getParent();

		Resources rs = getResources();
		curtainParams = rs.getStringArray(R.array.curtain);
		acParams = rs.getStringArray(R.array.temperature);

		mDeviceListAdapter = new DeviceListAdapter();
		setListAdapter(mDeviceListAdapter);
		// -------------------控制面板---------------------------

		mContentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.controlelectric, null);
		// Control panels are later added on top of this layout as full-size children.
		setContentView(mContentView);

		mCallBack = new DeviceCallBack();
		// The callback is registered before the first request is sent, so no reply can arrive
		// while nothing listens.
		UDPSocket.addCallBack(mCallBack);
		getRoomList();
	}

	/**
	 * 设备数据获取请求方法
	 */
	private synchronized void getRoomList() {
		// Lists are Vectors because packets are added outside the UI thread while the handler
		// copies them.
		if (updateRoom == null) {
			updateRoom = new Vector<RoomInfo>();
		} else {
			updateRoom.clear();
		}

		if (allDev == null) {
			allDev = new Vector<DevInfo>();
		} else {
			allDev.clear();
		}

		// Reassembly state is reset so packets from the new reply are counted from scratch.
		finishRecRoom = false;
		receiveRoomPacket = null;
		finishRecDev = false;
		receiveDevPacket = null;

		// The prompt is hidden by allocationDev or by the timer that getTag starts.
		mUhome.showPrompt();
		
		// A new list request replaces the one before: its timer stops and its answers are dropped
		// (synchronized, as the receivers of the lists are, so none lands between reset and tag).
		TimeOutHandle old = timeOutThread == null ? null : timeOutThread.remove(listTag);
		if (old != null) {
			old.interrupt();
		}
		// getTag is given no device, so only a timer is registered for the list request.
		listTag = getTag(null);
		UDPSocket.sendUdpData(targetIp, targetPort,
				udpProtocol.getDeviceList(connectionPwd,
						(short) 0, 0, listTag));
	}

	/**
	 * 向超时线程表添加一项, 获取一个TAG用于标记发送的数据, 并启动超时线程
	 * 
	 * @param dev 控制的设备, 可为null
	 * @return 数据的标记
	 */
	private int getTag(DevInfo dev) {
		// The tag is taken from UDPProtocol.getId and travels with the packet; replies carry it at
		// byte offset 15.
		int tag = UDPProtocol.getId();
		if (timeOutThread == null) {
			timeOutThread = new ConcurrentHashMap<Integer, TimeOutHandle>();
		}

		// The entry is put before the thread starts, so the timer's remove always finds it when it
		// fires.
		TimeOutHandle t = new TimeOutHandle(tag);
		timeOutThread.put(tag, t);
		t.start();
		
		if (dev != null) {
			if (lastStates == null) {
				lastStates = new ConcurrentHashMap<Integer, DevInfo>();
			}
			
			lastStates.put(tag, dev);
		}

		return tag;
	}

	/**
	 * 处理控制指令返回的设备状态
	 * 
	 * @param receiveData
	 * @param tag
	 */
	private void dealCtlResult(byte[] receiveData, int tag) {
		// The status is an int at byte offset 31; -1 and -3 also show a message, and whatever
		// value came back becomes the device's status.
		int devState = ByteConvert.getInt(receiveData, 31);
		synchronized (lock) {
			if (timeOutThread != null) {
				// Removing the entry under lock decides the race with the timer: if the timer
				// fired first, the entry is gone and this reply is ignored.
				TimeOutHandle t = timeOutThread.remove(tag);
				if (t != null) {
					if (!(t.getState() == Thread.State.TERMINATED || t
							.isTimeout())) {
						t.interrupt();

						if (devState == -1) {
							mUhome.sendHandlerMsg(R.string.she_bei_bu_cun_zai);
						} else if (devState == -3) {
							mUhome.sendHandlerMsg(R.string.yan_zheng_shi_bai);
						}

						DevInfo dev = null;
						if (lastStates != null) {
							dev = lastStates.remove(tag);
							dev.setStatus(devState);
						}
						
						mHandler.obtainMessage(4, dev).sendToTarget();
					}

					// The prompt is hidden whenever this reply matched a pending request, even if
					// its timer had already finished.
					mUhome.hidePrompt();
				}
			}
		}
	}

	/**
	 * 该处理用于房间数据接收处理使用
	 * 
	 * @param receiveData
	 * @param tag
	 */
	private synchronized void dealRoomData(byte[] receiveData, int tag) {
		// At least 31 bytes are needed because the header reaches offset 30, and only the current
		// list request's tag is accepted.
		if (receiveData == null || receiveData.length < 31 || tag != listTag) {
			return;
		}

		// Packet count comes from bytes 20 and 21, and the 1-based packet index from bytes 22 and
		// 23.
		short packetCnt = ByteConvert.getShort(receiveData[21], receiveData[20]);
		short packetIdx = ByteConvert.getShort(receiveData[23], receiveData[22]);

		Log.d(TAG, "room data packetCnt " + packetCnt + " packetIdx "
				+ packetIdx);

		// An index above the count or below 1 is dropped, e.g. count 3 with index 4 or 0.
		if (packetCnt < packetIdx) {
			return;
		} else if (packetIdx < 1) {
			return;
		}

		// The first packet to arrive sizes the array; a later index past that length, or one
		// already received, is dropped so no room is added twice.
		if (receiveRoomPacket == null) {
			receiveRoomPacket = new boolean[packetCnt];
		} else if (packetIdx > receiveRoomPacket.length) {
			return;
		} else if (receiveRoomPacket[packetIdx - 1]) {
			return;
		}

		int roomCnt = ByteConvert.getInt(receiveData, 27);
		// A count of -1 shows jia_zai_shi_bai and leaves this packet unmarked, so the list never
		// completes and the timer ends the wait.
		if (roomCnt == -1) {
			mUhome.sendHandlerMsg(R.string.jia_zai_shi_bai);
			return;
		}

		// Room records are 20 bytes apart: the id is read at 31+20i and a 16-byte GBK name from
		// 32+20i, and the loop stops once a record's end 48+20i passes the data; e.g. i=1 needs at
		// least 68 bytes.
		for (int i = 0; i < roomCnt && 20 * i + 48 <= receiveData.length; i++) {
			try {
				RoomInfo room = new RoomInfo();
				room.setRoomId(ByteConvert.getInt(receiveData, 20 * i + 31));
				room.setRoomName(new String(receiveData, 20 * i + 32, 16,
						"GBK").trim());
				updateRoom.add(room);
			} catch (Exception e) {
				// A bad record is skipped, and the remaining records are still read.
				e.printStackTrace();
			}
		}

		receiveRoomPacket[packetIdx - 1] = true;

		// The reply is finished only when no entry in the array is still false.
		boolean finish = true;
		for (boolean flag : receiveRoomPacket) {
			if (!flag) {
				finish = flag;
				break;
			}
		}

		finishRecRoom = finish;
		if (!finishRecRoom || !finishRecDev) {
			// Rooms that are complete before the devices are shown at once through message 1,
			// without devices.
			if (finishRecRoom) {
				mHandler.sendEmptyMessage(1);
			}

			return;
		}

		allocationDev(tag);
	}

	/**
	 * 该处理用于设备列表的数据接收处理使用
	 * 
	 * @param receiveData
	 * @param tag
	 */
	private synchronized void dealDevData(byte[] receiveData, int tag) {
		if (receiveData == null || receiveData.length < 31 || tag != listTag) {
			return;
		}

		short packetCnt = ByteConvert.getShort(receiveData[21], receiveData[20]);
		short packetIdx = ByteConvert.getShort(receiveData[23], receiveData[22]);

		Log.d(TAG, "device data [ packetCnt " + packetCnt + " packetIdx "
				+ packetIdx);

		if (packetCnt < packetIdx) {
			return;
		} else if (packetIdx < 1) {
			return;
		}

		if (receiveDevPacket == null) {
			receiveDevPacket = new boolean[packetCnt];
		} else if (packetIdx > receiveDevPacket.length) {
			return;
		} else if (receiveDevPacket[packetIdx - 1]) {
			return;
		}

		// A count of -1 returns without marking the packet, so this reply never completes.
		int devCnt = ByteConvert.getInt(receiveData, 27);
		if (devCnt == -1) {
			return;
		}

		// Device records are 32 bytes apart: id at 31+32i, unit at 35+32i, code at 39+32i, a
		// 16-byte GBK name from 40+32i, then room id from bytes 56–57 and status from 58–59;
		// 60+32i is the record's end, e.g. i=2 needs at least 124 bytes.
		for (int i = 0; i < devCnt && 32 * i + 60 <= receiveData.length; i++) {
			try {
				DevInfo dev = new DevInfo();
				dev.setDevId(ByteConvert.getInt(receiveData, 32 * i + 31));
				dev.setDevUnit(ByteConvert.getInt(receiveData, 32 * i + 35));
				dev.setDevCode(ByteConvert.getInt(receiveData, 32 * i + 39));
				dev.setDevName(new String(receiveData, 32 * i + 40, 16, "GBK")
						.trim());

				dev.setRoomId(ByteConvert.getShort(receiveData[32 * i + 57],
						receiveData[32 * i + 56]));
				dev.setStatus(ByteConvert.getShort(receiveData[32 * i + 59],
						receiveData[32 * i + 58]));

				// contains relies on DevInfo.equals, so a device judged equal to one already
				// listed is not added again.
				if (!allDev.contains(dev)) {
					allDev.add(dev);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		receiveDevPacket[packetIdx - 1] = true;
		boolean finish = true;
		for (boolean flag : receiveDevPacket) {
			if (!flag) {
				finish = flag;
				break;
			}
		}

		finishRecDev = finish;
		if (!finishRecRoom || !finishRecDev) {
			return;
		}

		allocationDev(tag);
	}

	/**
	 * 将设备列表收到的设备配发会房间表内, 扩张列表上显示
	 * 
	 * @param tag
	 */
	private void allocationDev(int tag) {
		// Both callers are synchronized on this activity, so this reset and the filing below run
		// under its monitor as well as under lock.
		finishRecRoom = false;
		receiveRoomPacket = null;
		finishRecDev = false;
		receiveDevPacket = null;

		synchronized (lock) {
			if (timeOutThread != null) {
				// If the list timer already fired, its entry is gone, nothing is filed and the
				// shown list stays as it was; the prompt is still hidden below.
				TimeOutHandle t = timeOutThread.remove(tag);
				if (t != null) {
					if (!(t.getState() == Thread.State.TERMINATED || t
							.isTimeout())) {
						t.interrupt();

						for (RoomInfo room : updateRoom) {
							List<DevInfo> devs = new ArrayList<DevInfo>();
							room.setDevs(devs);
							// Matched devices are moved out of allDev, and i-- keeps the index on
							// the element that slid down; e.g. [a(room 1), b(room 1), c(room 2)]
							// for room 1 removes a at 0, then b at 0, and stops with c left.
							for (int i = 0; i < allDev.size(); i++) {
								DevInfo dev = allDev.get(i);
								if (room.getRoomId() == dev.getRoomId()) {
									devs.add(allDev.remove(i--));
								}
							}
						}

						Log.v(TAG, "Rec All Device info:" + updateRoom);

						mHandler.sendEmptyMessage(1);
					}
				}
			}
		}
		
		mUhome.hidePrompt();
	}

	/**
	 * Fills the overlay for one of four device codes, inflating it only when none is open;
	 * refreshes from handler case 4 reuse the open panel. Other codes create no panel and only set
	 * the name view if one exists.
	 */
	private void setPanelState(DevInfo devInfo) {
		int status = devInfo.getStatus();
		isUser = false;
		
		if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_adjustable_light, null);
				mContentView.addView(ctlPanel, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			// findViewById searches the whole window, so it finds the panel's views once the panel
			// has been added to mContentView.
			Spinner sprValue = (Spinner) findViewById(R.id.sprPanelValue);

			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, curtainParams);
			typeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sprValue.setAdapter(typeAdapter);
			sprValue.setOnItemSelectedListener(itemSelectedListener);

			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			// The device is stored as the tag of each control so onClick and ItemSelectedListener
			// know which device to command.
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			sprValue.setTag(devInfo);

			if (status >= 0) {
				// Spinner position is status/10 here, e.g. status 50 selects item 5, and at most the
				// last item (on is 255); onItemSelected sends position*10 back.
				sprValue.setSelection(Math.min(status / 10, curtainParams.length - 1));
			}

			View view = findViewById(R.id.txtPanelDevState);
			if (view != null) {
				TextView txtStatus = (TextView) view;
				String state;
				// A negative status picks tuo_ji, zero picks guan_bi, any positive value picks
				// kai_qi.
				if (status < 0) {
					state = getString(R.string.tuo_ji);
				} else if (status == 0) {
					state = getString(R.string.guan_bi);
				} else {
					state = getString(R.string.kai_qi);
				}
				txtStatus.setText(getText(R.string.zhuan_tai) + state);
			}
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_CL.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_curtain, null);
				mContentView.addView(ctlPanel, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			Spinner sprValue = (Spinner) findViewById(R.id.sprPanelValue);

			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, curtainParams);
			typeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sprValue.setAdapter(typeAdapter);
			sprValue.setOnItemSelectedListener(itemSelectedListener);

			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			sprValue.setTag(devInfo);

			if (status >= 0) {
				sprValue.setSelection(Math.min(status / 10, curtainParams.length - 1));
			}

			View view = findViewById(R.id.txtPanelDevState);
			if (view != null) {
				TextView txtStatus = (TextView) view;
				String state;
				if (status < 0) {
					state = getString(R.string.tuo_ji);
				} else if (status == 0) {
					state = getString(R.string.guan_bi);
				} else {
					state = getString(R.string.kai_qi);
				}
				txtStatus.setText(getText(R.string.zhuan_tai) + state);
			}
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_KT.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_ari_condition, null);
				mContentView.addView(ctlPanel, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			Spinner sprValue = (Spinner) findViewById(R.id.sprPanelValue);

			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, acParams);
			typeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sprValue.setAdapter(typeAdapter);
			sprValue.setOnItemSelectedListener(itemSelectedListener);

			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);
			sprValue.setTag(devInfo);

			// Air-conditioner spinner position is status-15, e.g. 20 selects item 5, and at most the
			// last item; status 15 or below selects item 0. onItemSelected sends 15+position back.
			if (status > 15) {
				sprValue.setSelection(Math.min(status - 15, acParams.length - 1));
			} else {
				sprValue.setSelection(0);
			}

			View view = findViewById(R.id.txtPanelDevState);
			if (view != null) {
				TextView txtStatus = (TextView) view;
				String state;
				if (status < 0) {
					state = getString(R.string.tuo_ji);
				} else if (status == 0) {
					state = getString(R.string.guan_bi);
				} else {
					state = getString(R.string.kai_qi);
				}
				
				String temperature = "  ";
				// Above 30 the suffix is zhi_re with status-15, e.g. 40 shows 25℃; from 16 to 30
				// it is zhi_leng with status itself, e.g. 20 shows 20℃; 15 or below adds no
				// temperature.
				if (status > 30) {
					temperature += getString(R.string.zhi_re) + (status - 15) + "℃";
				} else if (status > 15) {
					temperature += getString(R.string.zhi_leng) + status + "℃";
				}
				txtStatus.setText(getText(R.string.zhuan_tai) + state
						+ temperature);
			}
		} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_DS.getValue()) {
			if (ctlPanel == null) {
				ctlPanel = (ControlPanel) getLayoutInflater().inflate(
						R.layout.dev_tv, null);
				mContentView.addView(ctlPanel, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			Button btnPanelDevOn = (Button) findViewById(R.id.btnPanelDevOn);
			Button btnPanelDevOff = (Button) findViewById(R.id.btnPanelDevOff);
			btnPanelDevOn.setTag(devInfo);
			btnPanelDevOff.setTag(devInfo);

			Button btnTvMute = (Button) findViewById(R.id.btnTvMute);
			Button btnVAdd = (Button) findViewById(R.id.btnPanelDevVAdd);
			Button btnVMinus = (Button) findViewById(R.id.btnPanelDevVMinus);

			// 频道加/减
			Button btnChannelAdd = (Button) findViewById(R.id.btnPanelChannelUp);
			Button btnChannelMinus = (Button) findViewById(R.id.btnPanelChannelDown);

			btnTvMute.setTag(devInfo);
			btnVAdd.setTag(devInfo);
			btnVMinus.setTag(devInfo);
			btnChannelAdd.setTag(devInfo);
			btnChannelMinus.setTag(devInfo);

			View view = findViewById(R.id.txtPanelDevState);
			if (view != null) {
				TextView txtStatus = (TextView) view;
				String state;
				if (status < 0) {
					state = getString(R.string.tuo_ji);
				} else if (status == 0) {
					state = getString(R.string.guan_bi);
				} else {
					state = getString(R.string.kai_qi);
				}

				txtStatus.setText(getText(R.string.zhuan_tai) + state);
			}
		}

		// The device name is set for every code, after the branches have added any panel.
		TextView txtPanelDevName = (TextView) findViewById(R.id.txtPanelDevName);
		if (txtPanelDevName != null) {
			txtPanelDevName.setText(devInfo.getDevName());
		}
	}

	/**
	 * Groups are rooms from mRooms and children are the devices filed into each room by
	 * allocationDev; with mRooms null the list is empty.
	 */
	private class DeviceListAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return mRooms == null ? 0 : mRooms.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mRooms == null ? null : mRooms.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.lst_room_itm, null);
			}

			TextView txtRoomName = (TextView) v.findViewById(R.id.txtRoomName);
			// Group views are only requested for positions below getGroupCount, so mRooms is
			// non-null here.
			txtRoomName.setText(mRooms.get(groupPosition).getRoomName());

			ImageView image = (ImageView) v.findViewById(R.id.imgBrower);
			if (isExpanded) {
				image.setBackgroundResource(R.drawable.expander_ic_open);
			} else {
				image.setBackgroundResource(R.drawable.expander_ic_close);
			}

			return v;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.lst_device_itm, null);
			}

			Object obj = getChild(groupPosition, childPosition);
			if (obj != null) {
				DevInfo devInfo = (DevInfo) obj;

				TextView txtDevName = (TextView) v.findViewById(R.id.txtDevName);
				ImageView imgDevState = (ImageView) v.findViewById(R.id.imgDevState);

				TextView btnCtlOff = (TextView) v.findViewById(R.id.btnCtlOff);
				TextView btnCtlOn = (TextView) v.findViewById(R.id.btnCtlOn);
				// Codes 11 to 20, except the TV, get no on/off buttons in the row.
				if (devInfo.getDevCode() >= 11 && devInfo.getDevCode() <= 20 && devInfo.getDevCode() != Device.DEVICE_TYPE_DS.getValue()) {
					btnCtlOff.setVisibility(View.INVISIBLE);
					btnCtlOn.setVisibility(View.INVISIBLE);
				} else {
					btnCtlOff.setTag(obj);
					btnCtlOn.setTag(obj);
					btnCtlOff.setVisibility(View.VISIBLE);
					btnCtlOn.setVisibility(View.VISIBLE);
				}

				txtDevName.setText(devInfo.getDevName());

				int stateDrawable = R.drawable.ic_state_offline;
				int devState = devInfo.getStatus();
				// Status is clamped to the range -2 to 100, which does not change the sign test:
				// e.g. 255 becomes 100 and shows on, -3 becomes -2 and shows offline.
				devState = Math.max(-2, Math.min(100, devState));
				if (devState == 0) {
					stateDrawable = R.drawable.ic_state_off;
				} else if (devState > 0) {
					stateDrawable = R.drawable.ic_state_on;
				}

				imgDevState.setImageResource(stateDrawable);

				ImageView imgControlFlag = (ImageView) v
						.findViewById(R.id.imgControlFlag);
				// The control marker shows only for the four codes that isChildSelectable accepts
				// and setPanelState can build a panel for.
				if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG.getValue()
						|| devInfo.getDevCode() == Device.DEVICE_TYPE_CL.getValue()
						|| devInfo.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
						|| devInfo.getDevCode() == Device.DEVICE_TYPE_DS.getValue()) {
					imgControlFlag.setVisibility(View.VISIBLE);
				} else {
					imgControlFlag.setVisibility(View.INVISIBLE);
				}
			}

			return v;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			Object obj = getChild(groupPosition, childPosition);
			// With hasStableIds true, a device keeps its id across redraws; a missing child falls
			// back to its position.
			return obj != null ? ((DevInfo) obj).getDevId() : childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			DevInfo dev = null;
			if (mRooms != null && getGroupCount() > groupPosition - 1) {
				RoomInfo room = mRooms.get(groupPosition);
				List<DevInfo> devInfo = room.getDevs();
				if (devInfo != null && getChildrenCount(groupPosition) > childPosition) {
					dev = devInfo.get(childPosition);
				}
			}

			return dev;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (mRooms != null && getGroupCount() > groupPosition - 1) {
				RoomInfo room = mRooms.get(groupPosition);
				List<DevInfo> devInfo = room.getDevs();
				if (devInfo != null && !devInfo.isEmpty()) {
					count = devInfo.size();
				}
			}

			return count;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			Object object = getChild(groupPosition, childPosition);
			if (object != null) {
				DevInfo dev = (DevInfo) object;
				if (dev.getDevCode() == Device.DEVICE_TYPE_TG.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_CL.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_KT.getValue()
						|| dev.getDevCode() == Device.DEVICE_TYPE_DS.getValue()) {
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * A panel is opened only when none is showing. Its tag lets handler case 4 match later
	 * replies, and the detach listener clears ctlPanel so the next click can open a new one.
	 * Returning false leaves the list's default click handling in place.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View childView,
			int groupPosition, int childPosition, long id) {

		Object obj = mDeviceListAdapter.getChild(groupPosition, childPosition);
		if (obj != null) {
			DevInfo devInfo = (DevInfo) obj;

			if (ctlPanel == null) {
				setPanelState(devInfo);
				if (ctlPanel != null) {
					ctlPanel.setTag(obj);
					ctlPanel.setDetachedFromWindowListener(new ControlPanel.OnDetachedFromWindowListener() {
								@Override
								public void onDetachedFromWindow() {
									ctlPanel = null;
								}
							});
				}
			}
		}

		return false;
	}

	/**
	 * Position 0 sends 0 for any device; lights and curtains send position*10, e.g. 5 sends 50;
	 * air conditioners send 15+position, e.g. 5 sends 20. A null view skips the event.
	 */
	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			if (view != null) {
				Object obj = parent.getTag();
				if (obj != null) {
					DevInfo devInfo = (DevInfo) obj;
					if (position == 0) {
						ctlDevice(devInfo, 0);
					} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_TG
							.getValue()
							|| devInfo.getDevCode() == Device.DEVICE_TYPE_CL
									.getValue()) {
						ctlDevice(devInfo, position * 10);
					} else if (devInfo.getDevCode() == Device.DEVICE_TYPE_KT
							.getValue()) {
						ctlDevice(devInfo, 15 + position);
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * 发送控制设备命令到服务器
	 * 
	 * @param dev
	 * @param operator
	 */
	private void ctlDevice(DevInfo dev, int operator) {

		// The first call after setPanelState is the spinner's own selection event; swallowing it
		// keeps opening a panel from sending a command.
		if (!isUser) {
			isUser = true;
			return;
		}

		// getTag(dev) registers the timer and the device before the packet goes out, so even a
		// quick reply finds its entry.
		UDPSocket.sendUdpData(
				targetIp,
				targetPort,
				udpProtocol.ctlDevice(connectionPwd, dev.getDevId(),
						dev.getDevUnit(), operator, getTag(dev)));
		mUhome.showPrompt();
	}

	/**
	 * 检查一个请求是否超时.
	 * 
	 */
	private class TimeOutHandle extends Thread {
		private int tag;
		/**
		 * Written by this thread under lock and read under lock by the reply handlers.
		 */
		private boolean isTimeout;

		public TimeOutHandle(int tag) {
			this.tag = tag;
		}

		/**
		 * 线程是否超时, 如果检查使用该方法值是超时的, 则之后的处理不进行处理
		 */
		public boolean isTimeout() {
			return isTimeout;
		}

		@Override
		public void run() {
			try {
				sleep(RESPONSE_TIME);
				synchronized (lock) {
					// An interrupt that lands after the sleep returns but before the lock is taken
					// is caught here, so a just-answered request is not reported as timed out.
					if (!isInterrupted() && !isEnd) {
						if (timeOutThread != null) {
							timeOutThread.remove(tag);
						}

						DevInfo dev = null;
						if (lastStates != null) {
							dev = lastStates.remove(tag);
						}

						if (dev != null) {
							// The device still holds the status it had before the command, so the
							// list and panel show the old state again.
							mHandler.obtainMessage(4, dev).sendToTarget();
						}

						mUhome.sendHandlerMsg(R.string.xiang_ying_chao_shi);

						isTimeout = true;
					}

					// The prompt is hidden even when the timeout was cancelled or the activity has
					// ended.
					mUhome.hidePrompt();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * 接收控制中心返回数据的回调
	 * 
	 */
	private class DeviceCallBack implements CallBack {

		@Override
		public void onReceive(byte[] receiveData) {
			// The header holds the packet type at byte offset 11, the tag at 15 and the command at
			// 19; only electric packets are routed, and none after onDestroy.
			int type = ByteConvert.getInt(receiveData, 11);
			int cmd = ByteConvert.getInt(receiveData, 19);
			int tag = ByteConvert.getInt(receiveData, 15);

			if (!isEnd && type == PackType.TP_ELECTRIC.getValue()) {
				if (Elec.ELEC_RETDEVICE.getValue() == cmd) {
					dealDevData(receiveData, tag);
				} else if (Elec.ELEC_RETROOM.getValue() == cmd) {
					dealRoomData(receiveData, tag);
				} else if (Elec.ELEC_RETSTATUS.getValue() == cmd) {
					dealCtlResult(receiveData, tag);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending timers keep sleeping after this; isEnd stops them from reporting when they wake.
		UDPSocket.removeCallBack(mCallBack);

		isEnd = true;
	}

	@Override
	public void refresh() {
		// Re-requests the whole list and closes any open panel, since it may show a device from
		// the old list.
		getRoomList();
		onBack(null);
	}

	/**
	 * Sets isUser so the command is not swallowed by ctlDevice's gate. Only views tagged with a
	 * DevInfo do anything: on sends 255, off 0, volume up 29, volume down 30, mute 16, and both
	 * channel buttons send 28.
	 */
	public void onClick(View v) {
		if (v != null)
		{
			isUser = true;
			DevInfo dev = null;
			Object obj = v.getTag();
			if (obj != null) {
				dev = (DevInfo) obj;
			}

			if (dev != null) {
				switch (v.getId()) {
					case R.id.btnPanelDevOn:
					case R.id.btnCtlOn:
						ctlDevice(dev, 255);
						break;
					case R.id.btnPanelDevOff:
					case R.id.btnCtlOff:
						ctlDevice(dev, 0);
						break;
					case R.id.btnPanelDevVAdd:
						ctlDevice(dev, 29);
						break;
					case R.id.btnPanelDevVMinus:
						ctlDevice(dev, 30);
						break;
					case R.id.btnTvMute:
						ctlDevice(dev, 16);
						break;
					case R.id.btnPanelChannelUp:
						ctlDevice(dev, 28);
						break;
					case R.id.btnPanelChannelDown:
						ctlDevice(dev, 28);
						break;
				}
			}
		}
	}

	/**
	 * Returns true only when a panel was open and has been closed.
	 */
	public boolean onBack(View v) {
		return closeControlPanel();
	}
	
	/**
	 * 关闭控制面板
	 * @return 是否有控制面板被关闭
	 */
	public boolean closeControlPanel() {
		boolean r = false;

		// ctlPanel is not cleared here; the detach listener set in onChildClick does that.
		if (ctlPanel != null) {
			ctlPanel.removeFromParent();
			r = true;
		}

		return r;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-up of Back is intercepted; with no panel open it returns false, and the
		// key-down still reaches super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return onBack(null);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any open panel is closed on a configuration change, so the next child click builds it
		// again.
		closeControlPanel();
	}

}
