/*
 * Main tabbed screen after login, running in one of two modes chosen by the isP2p intent extra. In
 * P2P mode it stores the target IP, port and password in static fields and hosts the local device,
 * scene and video tabs; otherwise it passes the HouseInfo extra to the condition and video list
 * tabs. A shared title bar has a refresh button that calls the current tab activity's
 * Refresh.refresh, and a back-to-login button. Tab activities drive the title bar through
 * sendHandlerMsg, showPrompt, hidePrompt, startRefresh and finishRefresh, which only post to
 * mHandler, so the UI changes run on the main thread.
 */
package com.welvaza.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.HouseInfo;
import com.brirolor.u9.widget.RotateImageView;
import com.alviria.alviria.R;
import com.welvaza.local.util.Tools;
import com.welvaza.local.videotalk.UDPSocket;

import java.lang.reflect.Field;

public class UHome extends TabActivity {
	/**
	 * Outer instance kept for use inside the anonymous listeners.
	 */
	private UHome ME = UHome.this;

	private TabHost mTabHost;
	private RotateImageView btnRefresh;
	private TextView txtTitle;
	private ImageButton btnBackLogin;
	private String[] titleNames;

	/**
	 * Normal and selected icons, indexed by a tab button's position in the tab widget.
	 */
	private int[] tabImgs = { R.drawable.tab_1, R.drawable.tab_2,
			R.drawable.tab_3, R.drawable.tab_4, R.drawable.tab_5, };
	private int[] tabImgsSelect = { R.drawable.tab_1_s, R.drawable.tab_2_s,
			R.drawable.tab_3_s, R.drawable.tab_4_s, R.drawable.tab_5_s, };

	/**
	 * Codes handled by mHandler; 256 and 257, which stop and start the refresh animation, are used
	 * as plain literals.
	 */
	public static final int MSG_OTHER = 2304;
	public static final int MSG_SHOW_PROMPT = 259;
	public static final int MSG_HIDE_PROMPT = 260;
	
	/**
	 * Set only in P2P mode; otherwise they keep the values from an earlier P2P launch, or null and
	 * 0.
	 */
	public static String targetIp;
	public static int targetPort;
	public static String connectionPwd;
	
	private ProgressDialog mPd;
	
	/** 是否是P2P连接 */
	private boolean isP2p;
	private HouseInfo houseInfo;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗体布局
		setContentView(R.layout.uhome);

		/** 获取传递过来的连接参数 */
		Intent intent = getIntent();
		isP2p = intent.getBooleanExtra("isP2p", false);
		if (isP2p) {
			targetIp = intent.getStringExtra("ip");
			connectionPwd = intent.getStringExtra("pwd");
			targetPort = intent.getIntExtra("port", UDPSocket.PORT);
		} else {
			houseInfo = (HouseInfo) getIntent().getSerializableExtra("houseInfo");
		}

		// The title bar views are looked up first, so the fields the tab-change listener uses are
		// set before tabs exist.
		prepareBtnListener();
		init();
	}

	private void init() {
		// 准备TAB
		mTabHost = this.getTabHost();
		titleNames = getResources().getStringArray(R.array.title_names);

		// 添加标签前临时修改mCurrentTab
		try {
			Field currentTabField = mTabHost.getClass().getDeclaredField(
					"mCurrentTab");
			currentTabField.setAccessible(true);
			currentTabField.setInt(mTabHost, -2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isP2p) {
			// 首页功能按钮列表
			Intent localDeviceControlIntent = new Intent(this,
					LocalDeviceControl.class);
			createIndicator(0, localDeviceControlIntent);
			Intent localSceneControlIntent = new Intent(this,
					LocalSceneControl.class);
			createIndicator(1, localSceneControlIntent);
			Intent localVideoListIntent = new Intent(this,
					LocalVideoList.class);
			createIndicator(2, localVideoListIntent);
		} else {
			// Without P2P only tabs with ids 1 and 2 exist, so the refresh branch for tab 0 in the
			// listener is never taken.
			createIndicator(1, new Intent(this, ConditionModel.class).putExtra("houseInfo", houseInfo));
			createIndicator(2, new Intent(this, VideoList.class).putExtra("houseInfo", houseInfo));
		}

		// 重置mCurrentTab
		try {
			Field currentTabField = mTabHost.getClass().getDeclaredField(
					"mCurrentTab");
			currentTabField.setAccessible(true);
			currentTabField.setInt(mTabHost, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 添加Tab切换监听
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabTag) {// TAB切换，刷新标题
				// The tag is String.valueOf(i) from createIndicator, so it parses back to the
				// index into titleNames.
				int tabId = Integer.parseInt(tabTag);
				if (tabId == 0) {
					// The activity in tab 0 must implement Refresh, or this cast throws
					// ClassCastException.
					Refresh refresh = (Refresh) getCurrentActivity();
					refresh.refresh();
				}
				txtTitle.setText(titleNames[tabId]);

				TabWidget tabWidget = getTabWidget();
				int tabCount = tabWidget.getChildCount();
				
				// In P2P mode the same button shows an add-device icon while tab 2 is open.
				if (isP2p && getTabHost().getCurrentTab() == 2) {
					btnRefresh.setImageResource(R.drawable.btn_add_dev);
				} else {
					btnRefresh.setImageResource(R.drawable.ic_refresh);
				}
				
				// A button counts as selected when its id, as a string, equals the tag; icons are
				// taken by child position and sized 42 × 34 dip, converted to pixels.
				for (int i = 0; i < tabCount; ++i) {
					Button tabButton = (Button) tabWidget.getChildAt(i);
					if (tabTag.equals(String.valueOf(tabButton.getId()))) {
						Drawable tabIcon = getResources().getDrawable(
								tabImgsSelect[i]);
						tabIcon.setBounds(0, 0, Tools.convertDIP2PX(ME, 42),
								Tools.convertDIP2PX(ME, 34));
						tabButton.setCompoundDrawables(null, tabIcon, null, null);
					} else {
						Drawable tabIcon = getResources().getDrawable(
								tabImgs[i]);
						tabIcon.setBounds(0, 0, Tools.convertDIP2PX(ME, 42),
								Tools.convertDIP2PX(ME, 34));
						tabButton.setCompoundDrawables(null, tabIcon, null, null);
					}
				}

			}
		});
	}

	// 创建Indicator
	private void createIndicator(int i, Intent intent) {
		// The button id and the tab tag are both i, which is what the change listener relies on to
		// match buttons to tags.
		Button tabButton = new Button(ME);

		// 设置属性
		tabButton.setBackgroundDrawable(null);
		tabButton.setPadding(0, 0, 0, 0);
		tabButton.setTextColor(Color.WHITE);
		tabButton.setTextSize(10f);
		tabButton.setSingleLine();

		// 下标值
		tabButton.setId(i);

		// 设置显示文本
		tabButton.setText(titleNames[i]);

		// 创建TabSpec
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(
				String.valueOf(i)).setIndicator(tabButton).setContent(intent);
		mTabHost.addTab(tabSpec);
	}

	// 准备按钮监听
	public void prepareBtnListener() {
		btnRefresh = (RotateImageView) findViewById(R.id.btnRefresh);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btnBackLogin = (ImageButton) findViewById(R.id.btnBackLogin);

		// 刷新
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Works in every tab, including P2P tab 2 where the icon shows add-device; the
				// current tab activity must implement Refresh.
				Refresh refresh = (Refresh) getCurrentActivity();
				refresh.refresh();
			}

		});

		// 返回登陆
		btnBackLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 提示确认注销账号
				new AlertDialog.Builder(ME)
						.setIcon(android.R.drawable.ic_dialog_info).setTitle(
								R.string.ti_shi).setMessage(
								R.string.que_ding_zhu_xiao_zhang_hao)
						.setNegativeButton(R.string.qu_xiao, null)
						.setPositiveButton(R.string.que_ding,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {// 确定注销
										// 跳转登陆画面
										Intent intent = new Intent(ME,Login.class);
										// Login is started before this activity finishes, so the
										// login screen replaces the tabs.
										startActivity(intent);
										// 关闭当前Activity
										finish();
									}
								}).show();
			}
		});
	}
	
	/*
	 * 返回键处理
	 * */
	public void onBackPressed() {
		// Back asks for confirmation instead of finishing at once.
		exitConfirm();
	}

	private void exitConfirm() {
		new AlertDialog.Builder(ME).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.ti_shi).setMessage(
						getString(R.string.que_ding_tui_chu_cheng_xu))
				.setNegativeButton(R.string.qu_xiao, null).setPositiveButton(
						R.string.que_ding, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {// 确定退出
								finish();
							}
						}).show();
	}

	// 菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are the values matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, 1, R.string.guan_yu_u_jia).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, 3, 2, R.string.tui_chu_u_jia).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	// 菜单点击事件
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			startActivity(new Intent(ME, AboutActivity.class));
			break;
		case 3:
			exitConfirm();
			break;
		}
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards configuration changes to the activity of the current tab.
		Activity activity = getCurrentActivity();
		activity.onConfigurationChanged(newConfig);
	}

	public interface Refresh {
		public void refresh();
	}

	/**
	 * Created on the main thread; because dispatchMessage is overridden, every message is routed
	 * here by its what code.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case UHome.MSG_OTHER:
				int msgId = msg.arg1;
				Toast.makeText(getApplicationContext(), msgId,
						Toast.LENGTH_SHORT).show();
				break;
			case 256:
				btnRefresh.stopRotate();
				break;
			case 257:
				btnRefresh.startRotate();
				break;
			case UHome.MSG_SHOW_PROMPT:
				// The dialog is built once, cannot be cancelled by the user, and is reused by
				// later show requests.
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
				break;
			case UHome.MSG_HIDE_PROMPT:
				if (mPd != null && mPd.isShowing()) {
					mPd.dismiss();
				}
				break;
			}
		}
	};

	public void sendHandlerMsg(int msgId) {
		Message msg = mHandler.obtainMessage();
		// arg1 carries a string resource id, which the handler passes to Toast.makeText.
		msg.arg1 = msgId;
		msg.what = UHome.MSG_OTHER;
		mHandler.sendMessage(msg);
	}
	
	public void showPrompt() {
		mHandler.sendEmptyMessage(UHome.MSG_SHOW_PROMPT);
	}
	
	public void hidePrompt() {
		// The hide runs 200 ms later, so a show posted within that time is handled first and then
		// dismissed.
		mHandler.sendEmptyMessageDelayed(UHome.MSG_HIDE_PROMPT, 200);
	}

	public void finishRefresh() {
		// btnRefresh is set only once prepareBtnListener has run; before that no animation message
		// is sent.
		if (btnRefresh != null) {
			// 停止刷新动画
			mHandler.sendEmptyMessage(256);
		}
	}

	public void startRefresh() {
		if (btnRefresh != null) {
			// 开始刷新动画
			mHandler.sendEmptyMessage(257);
		}
	}

}
