/*
 * Lists one house's scene modes, fetched from a SOAP web service, and starts a chosen scene once
 * the user confirms it in a dialog. HttpThread calls ShowAllSceneMode in the background, turns
 * each result into a row map and posts the rows to mHandler, which replaces the adapter's list on
 * the UI thread. The dialog's OK button runs CtlThread against ControlScene and reports success or
 * failure through the parent UHome. UHome also shows and hides the busy prompt around both calls.
 * The server address comes from the "login" shared preferences.
 */
package com.welvaza.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.entity.ConditionInfo;
import com.entity.HouseInfo;
import com.belsatra.TurntoObject;
import com.alviria.alviria.R;
import com.welvaza.local.util.WSHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ConditionModel extends ListActivity implements UHome.Refresh {
	private TextView txtPromptInfo;
	private UHome mUhome;
	List<Map<String, Object>> scenes;
	private SimpleAdapter mAdapter;
	private String serverAddress;
	private HouseInfo houseInfo;
	private String url;
	final String nameSpace = "http://www.brirolor.net/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getParent is cast to UHome, so this activity must be hosted inside a UHome; all prompts
		// and status messages go through it.
		mUhome = (UHome) getParent();
		setContentView(R.layout.lst_common);
		txtPromptInfo = (TextView) findViewById(android.R.id.empty);
		txtPromptInfo.setText(R.string.qing_jing_mo_shi_wei_kong);

		/** 获取服务器地址 */
		SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
		serverAddress = settings.getString("serverAddress", "");
		url = "http://" + serverAddress + "/TC-U9Sit/WebService/SysOpen_v2.asmx";

		// houseInfo must come with the launching intent, since both web calls read its house ID.
		houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		scenes = new ArrayList<Map<String, Object>>();
		// The adapter holds the scenes list itself, so scenes changes only in mHandler on the UI
		// thread, just before notifyDataSetChanged.
		mAdapter = new SimpleAdapter(this, scenes, R.layout.scene_item, new String[] { "sceneName" },
				new int[] { R.id.txtV2Name });
		setListAdapter(mAdapter);
		HttpThread thread = new HttpThread();
		thread.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (scenes == null)
			return;
		// The row map comes from the adapter over scenes; sceneId is parsed from its text form, so
		// a non-numeric value throws NumberFormatException.
		HashMap<String, Object> items = (HashMap<String, Object>) l.getItemAtPosition(position);
		final int sceneId = Integer.parseInt(items.get("sceneId").toString());
		final String sceneName = scenes.get(position).get("sceneName").toString();
		Bundle bundle = new Bundle();
		bundle.putInt("sceneId", sceneId);
		bundle.putString("sceneName", sceneName);
		// removeDialog drops the cached dialog so onCreateDialog runs again with this row's
		// bundle; without it the first scene's name and ID would be reused.
		removeDialog(1);
		showDialog(1, bundle);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		final int sceneId = bundle.getInt("sceneId");
		final String sceneName = bundle.getString("sceneName");
		Dialog dialog = new AlertDialog.Builder(ConditionModel.this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.ti_shi)
				.setMessage(getResources().getString(R.string.qi_dong_qing_jing_mo_shi) + sceneName)
				.setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The call runs off the UI thread in a fresh CtlThread and sends the
						// confirmed scene ID with the house ID.
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("houseID", houseInfo.getHouseID());
						params.put("sceneID", sceneId);
						CtlThread conThread = new CtlThread();
						conThread.doStart(params);
					}
				}).setNegativeButton(R.string.qu_xiao, null).create();
		return dialog;
	}

	@Override
	public void refresh() {
		// Each call starts a new fetch; overlapping fetches each post a full list, and the last
		// one handled replaces the others.
		HttpThread thread = new HttpThread();
		thread.start();
	}

	public class HttpThread extends Thread {
		/**
		 * The prompt is shown in the constructor, on the caller's thread, before run starts; the
		 * finally in run hides it.
		 */
		public HttpThread() {
			mUhome.showPrompt();
		}

		@Override
		public void run() {
			super.run();
			try {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("houseID", houseInfo.getHouseID());
				// 获取场景
				SoapObject showSceneResult = (SoapObject) WSHelper.callWebService(nameSpace, "ShowAllSceneMode", url,
						params);

				// A null or non-SoapObject reply makes the cast or getScene throw, which the catch
				// logs, leaving the displayed list unchanged.
				List<ConditionInfo> list = getScene(showSceneResult);

				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				if (list != null) {
					for (ConditionInfo e : list) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("sceneId", e.getSceneId());
						item.put("sceneName", e.getSceneName());
						rows.add(item);
					}
				}
				// The adapter's list may only change, and be notified, on the UI thread, so the
				// new rows go through mHandler using code 1280.
				mHandler.obtainMessage(1280, rows).sendToTarget();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mUhome.hidePrompt();
			}
		}

		/**
		 * 场景处理方法
		 */
		public List<ConditionInfo> getScene(SoapObject showSceneResult) {
			List<ConditionInfo> sceneList = new ArrayList<ConditionInfo>();
			// Each property is one scene object converted by TurntoObject; an empty result gives
			// an empty list, which brings up the empty prompt.
			int count = showSceneResult.getPropertyCount();
			for (int i = 0; i < count; i++) {
				SoapObject sceneObj = (SoapObject) showSceneResult.getProperty(i);
				ConditionInfo scene = TurntoObject.getConditionInfo(sceneObj);
				sceneList.add(scene);
			}
			return sceneList;
		}
	}

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1280: // 场景列表已加载
				scenes.clear();
				scenes.addAll((List<Map<String, Object>>) msg.obj);
				mAdapter.notifyDataSetChanged();
				// The empty prompt is visible only when no scenes came back.
				txtPromptInfo.setVisibility(scenes.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			}
		}
	};

	public class CtlThread extends Thread {
		HashMap<String, Object> params = null;

		/**
		 * doStart must be used instead of start so params is set and the prompt shown before run
		 * reads them.
		 */
		public void doStart(HashMap<String, Object> params) {
			this.params = params;
			mUhome.showPrompt();
			start();
		}

		public void run() {
			// result stays -1 unless the service answers with a number; only exactly 1 counts as
			// success, so a null, non-numeric or failed call reports failure.
			int result = -1;
			try {
				Object responseObj = WSHelper.callWebService(nameSpace, "ControlScene", url,
						params);
				if (responseObj != null) {
					result = Integer.parseInt(responseObj.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (result == 1) {
					mUhome.sendHandlerMsg(R.string.cao_zuo_cheng_gong);
				} else {
					mUhome.sendHandlerMsg(R.string.cao_zuo_shi_bai);
				}
				mUhome.hidePrompt();
			}
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Back-key release events are returned as unhandled without reaching super, so this
		// activity does not finish itself on back; the key-down still goes to super.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
				return false;
			}
		}
		return super.dispatchKeyEvent(keyEvent);
	}

}
