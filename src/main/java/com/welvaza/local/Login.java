/*
 * Login screen with two modes. Direct mode sends a UDP password check to a device at a typed IP
 * and port; server mode calls the ValidateHouseAll web service with an account and password.
 * onCreate binds UDPService, loads saved fields from the "login" preferences and builds the
 * layout. The login button checks the fields for the chosen mode, then responseOnClickLogin starts
 * either LoginThread or a UDP request timed by TimeOutHandle. Replies arrive in LoginThread or
 * LoginCallBack, which save credentials and open UHome, or post codes to mHandler for toasts and
 * closing the progress dialog.
 */
package com.welvaza.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.HouseInfo;
import com.entity.User;
import com.belsatra.TurntoObject;
import com.brirolor.enums.PackType;
import com.brirolor.u9.widget.ComboBox;
import com.alviria.alviria.R;
import com.welvaza.local.database.DBHelper;
import com.welvaza.local.udp.CallBack;
import com.welvaza.local.util.ByteConvert;
import com.welvaza.local.util.NetworkUtil;
import com.welvaza.local.util.Tools;
import com.welvaza.local.util.WSHelper;
import com.welvaza.local.videotalk.IServicesBinder;
import com.welvaza.local.videotalk.UDPProtocol;
import com.welvaza.local.videotalk.UDPService;
import com.welvaza.local.videotalk.UDPSocket;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Login extends Activity {

	private Login ME = this;
	private Button btnLogin;
	private CheckBox cbSavePwd;
	/**
	 * Static so the static UserIpSetAdapter can fill it when a saved row is picked.
	 */
	static EditText edtLoginIp;
	private EditText edtLoginPort;
	private EditText edtLoginAccount;
	private EditText edtLoginPwd;
	/**
	 * Static for the same reason as edtLoginIp: a picked row writes its password here.
	 */
	static EditText edtLocalLoginPwd;
	private View settingView;
	private ComboBox edtUserServer;
	private CheckBox cbP2P;
	private static LinearLayout lloP2pLogin;
	/**
	 * Static so the adapter's delete action can reach the same database helper; assigned in
	 * onCreate.
	 */
	static DBHelper dbHelper;
	private String userName, ipAddress;
	private String userPwd;
	private String localPwd;
	private boolean isP2p;

	/**
	 * Timeout thread for the current UDP login; LoginCallBack interrupts and clears it when a
	 * verify reply arrives, which stops message 5 from being sent.
	 */
	private Thread dialogThread;
	private UDPProtocol udpProtocol;
	/**
	 * Registered with UDPSocket at most once per attempt; removed on a UDP timeout (message 5) and
	 * in onDestroy.
	 */
	private CallBack mCallBack;
	/**
	 * Non-null after the first successful direct login, so a repeated verify reply does not open
	 * UHome a second time.
	 */
	private Intent loginIntent;
	private MyServiceConnection conn;
	/**
	 * Set by MyServiceConnection once the bind completes and cleared on disconnect; null until
	 * then.
	 */
	private IServicesBinder myservice;

	private ProgressDialog progressDialog;
	private LoginThread thread;

	private String nameSpace = "http://www.brirolor.net/";
	private String url, appVersion;
	/**
	 * Not read from preferences, so every new screen starts with saving on; savePwd and
	 * saveLocalPwd either store or remove the fields depending on it.
	 */
	private boolean isSavePwd = true;
	private String serverAddress, historyAddress;
	/**
	 * Server addresses offered in the domain dialog, parsed from the comma-joined "historyAddress"
	 * preference.
	 */
	private List<String> mHistoryAddress;
	/**
	 * Shared with the popup adapter; it is cleared and refilled in place so notifyDataSetChanged
	 * shows the new rows without a new adapter.
	 */
	private List<User> mLists;
	private int port;
	/**
	 * Static so the static adapter can close the popup after a row is chosen; null whenever no
	 * popup is shown.
	 */
	@SuppressWarnings("deprecation")
	static PopupWindow popView;
	public static final String DEFAULT_DOMAIN = "www.homeserver.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		udpProtocol = new UDPProtocol();
		conn = new MyServiceConnection();
		dbHelper = new DBHelper(Login.this);
		Intent intent = new Intent(ME, UDPService.class);
		// 绑定服务
		bindService(intent, conn, BIND_AUTO_CREATE);

		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		userName = sp.getString("loginName", "");
		userPwd = sp.getString("pwd", "");
		// With no saved history the list starts with DEFAULT_DOMAIN alone, the entry onItemRemove
		// refuses to delete.
		historyAddress = sp.getString("historyAddress", DEFAULT_DOMAIN);
		ipAddress = sp.getString("ip", "");
		serverAddress = sp.getString("serverAddress", DEFAULT_DOMAIN);
		isP2p = sp.getBoolean("isP2p", true);
		port = sp.getInt("port", UDPSocket.PORT);
		localPwd = sp.getString("localPwd", "");
		appVersion = Tools.getAppVersionName(ME);

		mHistoryAddress = new ArrayList<String>();
		// The stored text is split on commas, for example "a,b" gives the two entries a and b; an
		// empty string adds nothing.
		if (historyAddress != null && historyAddress.length() > 0) {
			String[] temp = historyAddress.split(",");
			for (String str : temp) {
				mHistoryAddress.add(str);
			}
		}

		// Must run after the preference fields are loaded, because processLayout copies them into
		// the views.
		processLayout();
	}

	/**
	 * 布局初始化
	 */
	private void processLayout() {
		// Also called from onConfigurationChanged; setContentView replaces every view, so all
		// references and listeners are taken again here.
		setContentView(R.layout.login);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		cbSavePwd = (CheckBox) findViewById(R.id.cbLoginSavePwd);
		edtLoginAccount = (EditText) findViewById(R.id.edtLoginAccount);
		edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);
		cbP2P = (CheckBox) findViewById(R.id.cbP2P);
		lloP2pLogin = (LinearLayout) findViewById(R.id.lloP2pLogin);
		edtLoginIp = (EditText) findViewById(R.id.edtLoginIp);
		edtLoginPort = (EditText) findViewById(R.id.edtLoginPort);
		edtLocalLoginPwd = (EditText) findViewById(R.id.edtLocalLoginPwd);
		TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
		txtAppVersion.setText(appVersion);

		cbSavePwd.setChecked(isSavePwd);
		cbP2P.setChecked(isP2p);
		// Shows or hides the mode-specific fields before the text is filled in.
		setLoginMethod();
		edtLoginAccount.setText(userName);
		edtLoginPwd.setText(userPwd);
		edtLoginIp.setText(ipAddress);
		edtLoginPort.setText(port + "");
		edtLocalLoginPwd.setText(localPwd);

		// Places each cursor after the restored text.
		edtLoginAccount.setSelection(edtLoginAccount.length());
		edtLocalLoginPwd.setSelection(edtLocalLoginPwd.length());
		edtLoginPwd.setSelection(edtLoginPwd.length());
		edtLoginIp.setSelection(edtLoginIp.length());
		edtLoginPort.setSelection(edtLoginPort.length());
		
		prepareListener();
	}

	/**
	 * 监听器管理
	 */
	public void prepareListener() {
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox is read again here so the checks below use its current state.
				isP2p = cbP2P.isChecked();
				// Each mode checks only its own fields and the first failing check shows its
				// toast. For example, in direct mode an empty account passes, but an empty IP
				// stops the login.
				if (edtLoginAccount.getText().toString().trim().equals("") && !isP2p) {
					Toast.makeText(Login.this, R.string.qing_shu_ru_zhang_hao, Toast.LENGTH_SHORT).show();
				} else if (edtLoginIp.getText().toString().trim().equals("") && isP2p) {
					Toast.makeText(Login.this, R.string.qing_shu_ru_IP_di_zhi, Toast.LENGTH_SHORT).show();
				} else if (edtLoginPort.getText().toString().trim().equals("") && isP2p) {
					Toast.makeText(Login.this, R.string.qing_shu_ru_duan_kou, Toast.LENGTH_SHORT).show();
				} else if (edtLoginPwd.getText().toString().trim().equals("") && !isP2p) {
					Toast.makeText(Login.this, R.string.qing_shu_ru_mi_ma, Toast.LENGTH_SHORT).show();
				} else if (edtLocalLoginPwd.getText().toString().trim().equals("") && isP2p) {
					Toast.makeText(Login.this, R.string.qing_shu_ru_mi_ma, Toast.LENGTH_SHORT).show();
				} else {
					// 若用户未开启无线网络，则跳转到系统设置界面
					if (!NetworkUtil.checkNetwork(Login.this)) {
						// With no network the dialog offers the wireless settings screen and the
						// method returns without starting a login.
						new AlertDialog.Builder(ME).setTitle(R.string.ti_shi).setMessage(R.string.wang_luo_bu_ke_yong)
								.setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
									}
								}).setNegativeButton(R.string.qu_xiao, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
						return;
					}
					// Hides the soft keyboard before the progress dialog covers the screen.
					InputMethodManager imm = (InputMethodManager) Login.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);
					responseOnClickLogin();
				}
			}
		});
		/** 监听P2P按钮 */
		cbP2P.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches the visible fields as soon as the mode box changes, not only at login.
				isP2p = isChecked;
				setLoginMethod();
			}
		});
		/** 记住用户名跟密码按钮的点击事件 */
		cbSavePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isSavePwd = isChecked;
			}
		});

		/** 监听输入框焦点 */
		edtLoginIp.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On focus the list is refilled from the database: a fuzzy query by the typed
				// text, or every saved entry when the field is empty. The popup opens only if at
				// least one row matches.
				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					if (view.getId() == edtLoginIp.getId()) {

						if (mLists != null) {
							mLists.clear();
						} else {
							mLists = new ArrayList<User>();
						}
						List<User> lists = new ArrayList<User>();
						if (!"".equals(edtLoginIp.getText().toString())) {
							// 模糊查询
							lists = dbHelper.queryAllUserNameByListByUserName(edtLoginIp.getText().toString());
						} else {
							lists = dbHelper.queryAllUserNameByList();
						}
						mLists.addAll(lists);
						if (mLists != null && mLists.size() > 0) {
							initPopView();
						}
					}
				} else {
					// 此处为失去焦点时的处理内容
					if (popView != null) {
						// Losing focus closes the popup; clearing popView lets the next match
						// build a fresh one.
						popView.dismiss();
						popView = null;
					}
				}
			}
		});

		/** 监听输入框内容 */
		edtLoginIp.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Every edit reruns the fuzzy query. If rows match, an open popup is refreshed
				// through the shared list, otherwise a new popup is built; with no match the popup
				// is closed. Setting the text from a popup row also lands here.
				if (mLists != null) {
					mLists.clear();
				} else {
					mLists = new ArrayList<User>();
				}

				List<User> lists = new ArrayList<User>();

				// 模糊查询
				lists = dbHelper.queryAllUserNameByListByUserName(edtLoginIp.getText().toString());
				mLists.addAll(lists);
				if (mLists != null && mLists.size() > 0) {
					if (popView != null) {
						userIpSetAdapter.notifyDataSetChanged();
					} else {
						initPopView();
					}
				} else {
					if (popView != null) {
						popView.dismiss();
						popView = null;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/** 改变登入方式的UI显示 */
	private void setLoginMethod() {
		// Direct mode shows the IP and port block and the local password; server mode shows the
		// account and server password instead.
		lloP2pLogin.setVisibility(isP2p ? View.VISIBLE : View.GONE);
		edtLoginAccount.setVisibility(isP2p ? View.GONE : View.VISIBLE);
		edtLocalLoginPwd.setVisibility(isP2p ? View.VISIBLE : View.GONE);
		edtLoginPwd.setVisibility(isP2p ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The ids FIRST+3, FIRST+2 and FIRST+1 are the cases handled in onOptionsItemSelected; the
		// third argument sets display order 1 to 3.
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 3, 1, R.string.yi_hu_duo_ji_she_zhi);
		item.setIcon(android.R.drawable.ic_menu_agenda);
		item = menu.add(Menu.NONE, Menu.FIRST + 2, 2, R.string.wang_luo_she_zhi);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, Menu.FIRST + 1, 3, R.string.yu_ming_she_zhi).setIcon(android.R.drawable.ic_menu_edit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 3:

			final EditText edtHostName = new EditText(ME);

			edtHostName.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			edtHostName.setSingleLine();

			SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
			// Prefills the field with the last saved "remoteIp", cursor at the end.
			String hisIp = sp.getString("remoteIp", null);
			if (hisIp != null) {
				edtHostName.setText(hisIp);
				edtHostName.setSelection(hisIp.length());
			}

			new AlertDialog.Builder(ME).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.yi_hu_duo_ji_she_zhi)
					.setView(edtHostName).setNegativeButton(R.string.qu_xiao, new DialogInterface.OnClickListener() {
						// Setting mShowing back to true before dismiss() lets the dialog close
						// normally.
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					}).setNeutralButton(R.string.que_ding, new DialogInterface.OnClickListener() {
						// Setting mShowing on the dialog's superclass to false keeps the dialog
						// open after this click, so bad input can be corrected. It closes only for
						// a valid address.
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);

								boolean invalidIp = false;
								String remoteIp = edtHostName.getText().toString().replaceAll(" ", "");
								if (remoteIp != null && !"".equals(remoteIp)) {
									SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
									String hisIp = sp.getString("remoteIp", null);
									if (Tools.checkIPAddress(remoteIp)) {
										// Only a changed address is stored and triggers
										// startExtensionRegisterThread on the bound service; the
										// same address just closes the dialog.
										if (!remoteIp.equals(hisIp)) {
											SharedPreferences.Editor editor = sp.edit();
											editor.putString("remoteIp", remoteIp);
											editor.commit();
											myservice.startExtensionRegisterThread();
										}
										field.set(dialog, true);
										dialog.dismiss();
									} else
										invalidIp = true;
								} else
									invalidIp = true;
								// An empty or malformed address shows the toast and leaves the
								// dialog open. Any exception is caught and ignored.
								if (invalidIp) {
									Toast.makeText(ME, R.string.qing_shu_ru_zheng_que_de_ip_di_zhi, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
							}
						}
					}).show();

			break;

		case Menu.FIRST + 2:
			startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			break;
		case Menu.FIRST + 1:
			// Opens the managed dialog built by onCreateDialog; this is Activity.showDialog(int),
			// not the private no-argument showDialog below.
			showDialog(1);
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The settings view is inflated once and reused each time the dialog is built.
		if (settingView == null) {
			settingView = this.getLayoutInflater().inflate(R.layout.alert_dialog_setting, null);
			edtUserServer = (ComboBox) settingView.findViewById(R.id.edtUserServer);
		}
		if (mHistoryAddress != null && mHistoryAddress.size() > 0) {
			String[] data = new String[mHistoryAddress.size()];
			edtUserServer.setData(mHistoryAddress.toArray(data));
		}
		edtUserServer.setComboBoxListener(new ComboBox.ComboBoxListener() {

			@Override
			public void onItemClick(int position) {
			}

			@Override
			public boolean onItemRemove(String itmValue) {
				boolean flag = false;
				// Entries ending with DEFAULT_DOMAIN cannot be removed. Any other entry is dropped
				// from the list and the preference is rewritten without adding serverAddress.
				if (itmValue.endsWith(DEFAULT_DOMAIN)) {
					Toast.makeText(ME, R.string.bu_neng_yi_chu_mo_ren_yu_ming, Toast.LENGTH_LONG).show();
				} else {
					mHistoryAddress.remove(itmValue);
					saveHistoryAddress(false);
					flag = true;
				}

				return flag;
			}
		});

		edtUserServer.setText(serverAddress);
		return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.yu_ming_she_zhi)
				.setView(settingView).setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// As in the remote-IP dialog, mShowing is set to false so an empty entry
						// keeps the dialog open. A non-empty entry is saved as serverAddress and
						// the dialog closes. It joins the history only after a successful server
						// login.
						Field field = null;
						try {
							field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);// 去除关闭AlertDialog
						} catch (Exception e) {
						}
						/** 用户输入的服务器地址不能为空 */
						if (!edtUserServer.getText().trim().equals("")) {
							serverAddress = edtUserServer.getText().trim();

							SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("serverAddress", serverAddress);
							editor.commit();
							try {
								field.set(dialog, true);// 关闭AlertDialog
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}).setNegativeButton(R.string.qu_xiao, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
				}).create();
	}

	/**
	 * Server-mode save. serverAddress is always stored and isP2p is set false, so the next launch
	 * opens in server mode.
	 */
	public void savePwd(String userName, String password) {
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (isSavePwd) {
			editor.putString("loginName", userName);
			editor.putString("pwd", password);
		} else {
			editor.remove("loginName");
			editor.remove("pwd");
		}
		editor.putString("serverAddress", serverAddress);
		editor.putBoolean("isP2p", false);
		editor.commit();
	}

	/**
	 * Direct-mode save; isP2p is set true so the next launch opens in direct mode.
	 */
	private void saveLocalPwd(String ip, String pwd, int port) {
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (isSavePwd) {
			editor.putString("ip", ip);
			editor.putString("localPwd", pwd);
			editor.putInt("port", port);
		} else {
			editor.remove("ip");
			editor.remove("localPwd");
			editor.remove("port");
		}
		editor.putBoolean("isP2p", true);
		editor.commit();
	}

	/**
	 * Rebuilds the comma-joined history from mHistoryAddress. With isSave the current
	 * serverAddress is appended only if the joined text does not already contain it. For example,
	 * [a, b] with c gives "a,b,c" once the trailing comma is removed.
	 */
	private void saveHistoryAddress(boolean isSave) {
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		StringBuffer sb = new StringBuffer();
		for (String str : mHistoryAddress) {
			sb.append(str).append(",");
		}
		if (isSave) {
			if (serverAddress != null && serverAddress.length() > 0) {
				if (!sb.toString().contains(serverAddress)) {
					sb.append(serverAddress).append(",");
				}
			}
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		editor.putString("historyAddress", sb.toString());
		editor.commit();
	}

	/**
	 * Runs a single server-mode request; doStart stores the arguments and starts the thread, so
	 * each instance is used only once.
	 */
	class LoginThread extends Thread {

		private String url;
		private String nameSpace;
		private String methodName;
		private HashMap<String, Object> params;

		public void doStart(String url, String nameSpace, String methodName, HashMap<String, Object> params) {
			this.url = url;
			this.nameSpace = nameSpace;
			this.methodName = methodName;
			this.params = params;
			this.start();
		}

		@Override
		public void run() {

			SoapObject validateHouseAllResult;
			HouseInfo result;
			try {
				// Properties 0, 1 and 2 of the result are combined by TurntoObject.getHouseInfo
				// into a HouseInfo.
				validateHouseAllResult = (SoapObject) WSHelper.callWebService(nameSpace, methodName, url, params);
				if (validateHouseAllResult != null && validateHouseAllResult.getPropertyCount() > 0) {

					if (validateHouseAllResult.getPropertyCount() != 0) {
						SoapObject houseInfo = (SoapObject) validateHouseAllResult.getProperty(0);
						SoapObject ipConfigInfo = (SoapObject) validateHouseAllResult.getProperty(1);
						SoapObject houseNetInfo = (SoapObject) validateHouseAllResult.getProperty(2);
						result = TurntoObject.getHouseInfo(houseInfo, ipConfigInfo, houseNetInfo);
						// A null HouseInfo sends no message; the finally block still hides the
						// progress dialog.
						if (result != null) {

							String userName = edtLoginAccount.getText().toString().trim();
							String password = edtLoginPwd.getText().toString().trim();
							// Credentials and history are saved before UHome opens with the
							// HouseInfo and isP2p false, then this screen finishes.
							savePwd(userName, password);
							saveHistoryAddress(true);

							Intent intent = new Intent(ME, UHome.class);
							intent.putExtra("houseInfo", result);
							intent.putExtra("isP2p", false);
							startActivity(intent);
							finish();
						}
					}
				} else {
					// A null or empty result posts code 0.
					mHandler.sendEmptyMessage(0);
				}
			} catch (SocketTimeoutException e) {
				// Socket timeouts post code 2; every other failure posts code 1. The finally block
				// hides the dialog in every case.
				mHandler.sendEmptyMessage(2);
			} catch (Exception ex) {
				mHandler.sendEmptyMessage(1);
				ex.printStackTrace();
			} finally {
				hideDialog();
			}
		}
	}

	/**
	 * 响应登陆按钮
	 */
	public void responseOnClickLogin() {
		// Direct mode registers the callback once, sends the remoteLogin packet to the typed IP
		// and port, then starts the timeout thread. Server mode builds the service address from
		// serverAddress and starts LoginThread.
		if (isP2p) {

			if (mCallBack == null) {
				mCallBack = new LoginCallBack();
				UDPSocket.addCallBack(mCallBack);
			}

			String localPwd = edtLocalLoginPwd.getText().toString().trim();
			String ip = edtLoginIp.getText().toString().trim();
			// The click handler has already rejected an empty port.
			int port = Integer.parseInt(edtLoginPort.getText().toString().trim());

			UDPSocket.sendUdpData(ip, port, udpProtocol.remoteLogin(localPwd, 0));

			// 发送登陆信息，开启线程
			dialogThread = new TimeOutHandle();
		} else {
			String userName = edtLoginAccount.getText().toString().trim();
			String password = edtLoginPwd.getText().toString().trim();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("loginName", userName);
			params.put("pwd", password);
			url = "http://" + serverAddress + "/WebService/SysOpen_V2.asmx";
			thread = new LoginThread();
			thread.doStart(url, nameSpace, "ValidateHouseAll", params);
		}

		// The progress dialog is shown for both modes once the request has started.
		showDialog();
	}

	/**
	 * Built once as non-cancelable and reused; later calls only show it again when hidden.
	 */
	private void showDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(ME);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.zheng_zai_deng_lu));
			progressDialog.show();
		} else if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Reads ints at byte offsets 11 and 15 of each UDP packet as the packet type and the success
	 * flag. Only TP_VERIFYPWD packets are acted on.
	 */
	private class LoginCallBack implements CallBack {

		@Override
		public void onReceive(byte[] buffer) {
			// 返回包
			int iPackType = ByteConvert.getInt(buffer, 11);
			// 是否成功
			int iSuccess = ByteConvert.getInt(buffer, 15);
			if (iPackType == PackType.TP_VERIFYPWD.getValue()) {
				// 登陆成功？
				if (dialogThread != null) {
					dialogThread.interrupt();
					dialogThread = null;
				}
				// On success the IP, password and port are saved to preferences and to the
				// database, so the IP popup offers them later. UHome then opens once.
				if (iSuccess == 1) {
					String localPwd = edtLocalLoginPwd.getText().toString().trim();
					String ip = edtLoginIp.getText().toString().trim();
					int port = Integer.parseInt(edtLoginPort.getText().toString().trim());
					saveLocalPwd(ip, localPwd, port);
					dbHelper.insertOrUpdate(ip, localPwd);

					if (loginIntent == null) {
						loginIntent = new Intent(ME, UHome.class);
						loginIntent.putExtra("ip", ip);
						loginIntent.putExtra("pwd", localPwd);
						loginIntent.putExtra("port", port);
						loginIntent.putExtra("isP2p", true);
						startActivity(loginIntent);
						finish();
					}
					// 登陆失败
				} else {
					mHandler.sendEmptyMessage(0);
				}
				// Code 6 hides the progress dialog after any verify reply, success or not.
				mHandler.sendEmptyMessage(6);
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Unregisters from UDPSocket and unbinds the service bound in onCreate.
		if (mCallBack != null) {
			UDPSocket.removeCallBack(mCallBack);
		}
		if (conn != null) {
			unbindService(conn);
		}
		super.onDestroy();
	}

	private final class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service != null) {
				myservice = (IServicesBinder) service;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myservice = null;
		}
	}

	/**
	 * Starts itself in its constructor and sleeps TIME_OUT_MILLISECOND (2000 ms). An interrupt
	 * during the sleep ends it through the caught InterruptedException, so code 5 is only posted
	 * when no reply arrived in time.
	 */
	private class TimeOutHandle extends Thread {

		public TimeOutHandle() {
			start();
		}

		@Override
		public void run() {
			try {
				// 超时时间回收
				Thread.sleep(TIME_OUT_MILLISECOND);
				if (!this.isInterrupted()) {
					mHandler.sendEmptyMessage(5);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private static final int TIME_OUT_MILLISECOND = 2000;
	/**
	 * Message codes: 0 after an empty web result or a failed verify, 1 after other web errors, 2
	 * after a socket timeout, 5 from TimeOutHandle, 6 after a verify reply.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(Login.this, R.string.yong_hu_ming_huo_mi_ma_cuo_wu, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(Login.this, R.string.fu_wu_qi_di_zhi_bu_ke_yong, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(Login.this, R.string.qing_qiu_chao_shi_qing_jian_cha_wang_luo, Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(Login.this, R.string.qing_qiu_chao_shi_qing_jian_cha, Toast.LENGTH_LONG).show();
				hideDialog();
				// Dropping the callback means the next direct login registers a new one.
				UDPSocket.removeCallBack(mCallBack);
				mCallBack = null;
				break;

			case 6:
				hideDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// 保存登录输入框中的信息
		ipAddress = edtLoginIp.getText().toString();
		localPwd = edtLocalLoginPwd.getText().toString();
		String portStr = edtLoginPort.getText().toString();
		if (portStr != null && !"".equals(portStr)) {
			port = Integer.parseInt(portStr);
		}
		userName = edtLoginAccount.getText().toString();
		userPwd = edtLoginPwd.getText().toString();
		// 显示当前语言的login布局
		processLayout();

	}


	@SuppressWarnings("deprecation")
	public void initPopView() {
		// Each call builds a new adapter over the shared mLists and drops the popup under the IP
		// field, matching its width. The clear action deletes every saved entry and closes the
		// popup.
		View view = mLayoutInflater.inflate(R.layout.user_popupwindow, null);
		ListView lv_user = (ListView) view.findViewById(R.id.lv_user);
		TextView tv_clear = (TextView) view.findViewById(R.id.tv_clear);

		userIpSetAdapter = new UserIpSetAdapter(this, mLists);
		lv_user.setAdapter(userIpSetAdapter);
		popView = new PopupWindow(view, edtLoginIp.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		popView.setOutsideTouchable(true);
		popView.showAsDropDown(edtLoginIp);

		// popWindow内部的清空按钮 逻辑
		tv_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Login.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.ti_shi)
						.setMessage(getString(R.string.shi_fou_shan_chu)).setNegativeButton(R.string.qu_xiao, null)
						.setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dbHelper.deleteAll();
								if (popView != null) {
									popView.dismiss();
									popView = null;
								}
							}
						}).show();
			}
		});
	}
	
	/**
	 * Static so the static adapter can inflate rows; assigned in onCreate.
	 */
	private static LayoutInflater mLayoutInflater;

	/**
	 * Static so the text watcher and a row's delete action can refresh the same adapter.
	 */
	static UserIpSetAdapter userIpSetAdapter;

	// popWindow 显示的数据适配器

	static class UserIpSetAdapter extends BaseAdapter {
		/**
		 * 加载合适的数据
		 */
		List<User> mList;
		/**
		 * 上下文
		 */
		Context mContext;

		public UserIpSetAdapter(Context context, List<User> list) {
			this.mList = list;
			mContext = context;
		}

		@Override
		public int getCount() {
			// mList is the same list instance as mLists, so refills by the activity show here
			// after notifyDataSetChanged.
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder mHolder;
			// Rows are inflated once and their views cached in a Holder tag for reuse.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.popupwindow_list_item, null);
				mHolder = new Holder(convertView);
				convertView.setTag(mHolder);
			} else {
				mHolder = (Holder) convertView.getTag();
			}
			final User user = mList.get(position);
			if (user != null) {
				mHolder.user_Ip.setText(user.getUserName());
			}

			// 向布局中设置点击监听事件
			mHolder.user_Ip.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Fills the IP and local password from the chosen row and closes the popup;
					// the setText also runs the IP text watcher.
					edtLoginIp.setText(user.getUserName());
					edtLoginIp.setSelection(user.getUserName().length());
					edtLocalLoginPwd.setText(user.getUserPwd());
					if (popView != null) {
						popView.dismiss();
						popView = null;
					}

				}
			});

			mHolder.btn_clear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.ti_shi)
							.setMessage(mContext.getResources().getString(R.string.shi_fou_shan_chu_dang_qian)).setNegativeButton(R.string.qu_xiao, null)
							.setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									// 删除指定的数据项
									dbHelper.delete(user.getUserName());

									// After deleting the row, the list is refilled in place with
									// the same query rule as the focus listener, then the adapter
									// is told to redraw.
									if (mList != null) {
										mList.clear();
									} else {
										mList = new ArrayList<User>();
									}
									List<User> lists = new ArrayList<User>();
									if (!"".equals(edtLoginIp.getText().toString())) {
										// 模糊查询
										lists = dbHelper.queryAllUserNameByListByUserName(edtLoginIp.getText().toString());
									} else {
										lists = dbHelper.queryAllUserNameByList();
									}
									mList.addAll(lists);
									userIpSetAdapter.notifyDataSetChanged();

								}
							}).show();
				}
			});

			return convertView;
		}

		/**
		 * Caches the row's text and delete-button views so reused rows skip findViewById.
		 */
		class Holder {
			// 显示数据项
			TextView user_Ip;
			Button btn_clear;

			public Holder(View convertView) {
				user_Ip = (TextView) convertView.findViewById(R.id.tv_userIp);
				btn_clear = (Button) convertView.findViewById(R.id.btn_clear);
			}
		}

	}
}
