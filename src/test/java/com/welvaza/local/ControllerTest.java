package com.welvaza.local;

import static com.welvaza.local.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.alviria.alviria.R;
import com.brirolor.u9.widget.RotateImageView;
import com.entity.*;
import com.welvaza.local.database.DBHelper;
import com.welvaza.local.util.Tools;
import com.welvaza.local.video.easyn.ShowEasynHCamera;
import com.welvaza.local.videotalk.UDPService;

import devices.Controller;

import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.IntFunction;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/**
 * Login, the history, the two-device setting, the home screen and its three tabs against the controller
 * stand-in, then the list rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	static final String DATA = "stubs/devices/controller.txt";
	static int port;
	Controller controller;

	@Before
	public void up() throws Exception {
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		controller = new Controller(port, DATA);
		controller.start();
	}

	@After
	public void down() {
		controller.close();
	}

	static void type(IntFunction<View> in, int id, String text) {
		((EditText) in.apply(id)).setText(text);
	}

	/** Clicks v and waits for the toast with text id. */
	static void shows(View v, int id, long ms) {
		ShadowToast.reset();
		v.performClick();
		assertTrue(str(id), waitFor(() -> str(id).equals(toast()), ms));
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static UHome logIn(Login login) {
		IntFunction<View> f = login::findViewById;
		type(f, R.id.edtLoginIp, "127.0.0.1");
		type(f, R.id.edtLoginPort, "" + port);
		type(f, R.id.edtLocalLoginPwd, "123456");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(waitFor(login::isFinishing, 3000));
		return (UHome) next();
	}

	void asked(String command) {
		assertTrue(command, waitFor(() -> controller.commands.contains(command), 3000));
	}

	@Test
	public void logsInWithTheLocalPassword() {
		Login login = start();
		IntFunction<View> f = login::findViewById;
		View btn = f.apply(R.id.btnLogin);
		type(f, R.id.edtLoginIp, "127.0.0.1");
		type(f, R.id.edtLoginPort, "");
		shows(btn, R.string.qing_shu_ru_duan_kou, 0);
		type(f, R.id.edtLoginPort, "" + (port + 1));
		shows(btn, R.string.qing_shu_ru_mi_ma, 0);
		type(f, R.id.edtLocalLoginPwd, "123456");
		shows(btn, R.string.qing_qiu_chao_shi_qing_jian_cha, 4000);
		type(f, R.id.edtLoginPort, "" + port);
		type(f, R.id.edtLocalLoginPwd, "654321");
		shows(btn, R.string.yong_hu_ming_huo_mi_ma_cuo_wu, 3000);
		UHome home = logIn(login);
		Class<?>[] tabs = { LocalDeviceControl.class, LocalSceneControl.class, LocalVideoList.class };
		for (int i = 0; i < 3; i++) {
			assertEquals(tabs[i].getName(), shadowOf(shadowOf(home.getTabHost()).getSpecByTag("" + i))
					.getContentAsIntent().getComponent().getClassName());
		}
		User saved = new DBHelper(app()).queryAllUserNameByList().get(0);
		assertEquals("127.0.0.1 123456", saved.getUserName() + " " + saved.getUserPwd());
	}

	@Test
	public void historyListsMatchesFillsDeletesAndClears() {
		DBHelper db = new DBHelper(app());
		db.insertOrUpdate("127.0.0.1", "123456");
		db.insertOrUpdate("192.168.1.20", "888888");
		Login login = start();
		EditText ip = login.findViewById(R.id.edtLoginIp);
		login.findViewById(R.id.edtLoginPort).requestFocus();
		ip.requestFocus();
		idle();
		ListView rows = Login.popView.getContentView().findViewById(R.id.lv_user);
		assertEquals(2, rows.getAdapter().getCount());
		ip.setText("168");
		assertEquals(1, rows.getAdapter().getCount());
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_userIp).performClick();
		assertEquals("192.168.1.20 888888", ip.getText() + " "
				+ ((EditText) login.findViewById(R.id.edtLocalLoginPwd)).getText());
		assertNull(Login.popView);
		ip.setText("1");
		rows = Login.popView.getContentView().findViewById(R.id.lv_user);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_clear).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, rows.getAdapter().getCount());
		Login.popView.getContentView().findViewById(R.id.tv_clear).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(Login.popView);
		assertTrue(db.queryAllUserNameByList().isEmpty());
	}

	@Test
	public void registersWithTheOtherUnitAndOpensNetworkSettings() throws Exception {
		Controller unit = new Controller(7800, DATA);
		unit.start();
		try {
			Login login = start();
			shadowOf(login).clickMenuItem(Menu.FIRST + 3);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			EditText ip = (EditText) shadowOf(d).getView();
			ip.setText("127.0.0");
			shows(d.getButton(AlertDialog.BUTTON_NEUTRAL), R.string.qing_shu_ru_zheng_que_de_ip_di_zhi, 0);
			ip.setText("127.0.0.1");
			d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			assertTrue(waitFor(() -> unit.commands.stream().anyMatch(c -> c.startsWith("extension registered")), 3000));
			assertEquals("127.0.0.1", login.getSharedPreferences("login", 0).getString("remoteIp", null));
			unit.commands.clear();
			Robolectric.buildService(UDPService.class).create();
			assertTrue(waitFor(() -> unit.commands.stream().anyMatch(c -> c.startsWith("extension registered")), 3000));
			shadowOf(login).clickMenuItem(Menu.FIRST + 2);
			assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
		} finally {
			unit.close();
		}
	}

	@Test
	public void homeTitlesRefreshAboutExitAndBackToLogin() {
		UHome home = logIn(start());
		String[] titles = home.getResources().getStringArray(R.array.title_names);
		TextView title = home.findViewById(R.id.txtTitle);
		RotateImageView spinner = home.findViewById(R.id.btnRefresh);
		for (int i = 0; i < 3; i++) {
			shadowOf(spinner).clearWasInvalidated();
			tab(home, i);
			assertEquals(titles[i], title.getText());
			assertTrue(shadowOf(spinner).wasInvalidated()); // the tab's button image is drawn
		}
		home.findViewById(R.id.btnRefresh).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edtName).isShown());
		shadowOf(home).clickMenuItem(2);
		TextView version = next().findViewById(R.id.txtAppVersion);
		assertEquals(Tools.getAppVersionName(home), version.getText().toString());
		home.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		shadowOf(home).clickMenuItem(3);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		home.findViewById(R.id.btnBackLogin).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(next() instanceof Login);
	}

	@Test
	public void controlsDevicesInRowsAndPanels() {
		UHome home = logIn(start());
		LocalDeviceControl d = (LocalDeviceControl) show(home, home.getCurrentActivity());
		ExpandableListAdapter a = d.getExpandableListAdapter();
		assertTrue(waitFor(() -> a.getGroupCount() == 3 && a.getChildrenCount(1) == 2, 3000));
		assertEquals("客厅: 客厅调光灯 客厅窗帘 客厅电视 书房: 书房台灯", names(a, 0) + " " + names(a, 2));
		assertEquals(R.drawable.ic_state_off, icon(a, 2, 0));
		a.getChildView(2, 0, true, null, null).findViewById(R.id.btnCtlOn).performClick();
		asked("device 6 set to 255: status 255");
		assertTrue(waitFor(() -> icon(a, 2, 0) == R.drawable.ic_state_on, 3000));
		// spinners: light and curtain status / 10 (at most the last item), air conditioner status - 15; and back
		Spinner light = panel(d, 0, 0, "客厅调光灯", 0);
		light.setSelection(6);
		asked("device 1 set to 60: status 60");
		d.findViewById(R.id.btnPanelDevOn).performClick();
		asked("device 1 set to 255: status 255");
		assertTrue(waitFor(() -> light.getSelectedItemPosition() == 10, 3000));
		assertEquals(str(R.string.zhuan_tai) + str(R.string.kai_qi),
				((TextView) d.findViewById(R.id.txtPanelDevState)).getText().toString());
		panel(d, 0, 1, "客厅窗帘", 5).setSelection(8);
		asked("device 2 set to 80: status 80");
		int ac = names(a, 1).startsWith("主卧: 主卧空调") ? 0 : 1;
		panel(d, 1, ac, "主卧空调", 11);
		d.findViewById(R.id.btnPanelDevOn).performClick();
		asked("device 4 set to 255: status 255");
		assertTrue(waitFor(() -> ((Spinner) d.findViewById(R.id.sprPanelValue)).getSelectedItemPosition() == 30, 3000));
		((Spinner) d.findViewById(R.id.sprPanelValue)).setSelection(5);
		asked("device 4 set to 20: status 20");
		panel(d, 0, 2, "客厅电视", -1);
		int[][] keys = { { R.id.btnPanelDevVAdd, 29 }, { R.id.btnPanelDevVMinus, 30 }, { R.id.btnTvMute, 16 },
				{ R.id.btnPanelChannelUp, 28 }, { R.id.btnPanelDevOff, 0 } };
		for (int[] k : keys) {
			d.findViewById(k[0]).performClick();
			asked("device 3 set to " + k[1] + ": status 0");
		}
		d.onBack(null);
		controller.close();
		shows(a.getChildView(2, 0, true, null, null).findViewById(R.id.btnCtlOff), R.string.xiang_ying_chao_shi, 15000);
		assertEquals(R.drawable.ic_state_on, icon(a, 2, 0));
	}

	static String names(ExpandableListAdapter a, int room) {
		StringBuilder s = new StringBuilder(((RoomInfo) a.getGroup(room)).getRoomName() + ":");
		for (int i = 0; i < a.getChildrenCount(room); i++) {
			s.append(" ").append(((DevInfo) a.getChild(room, i)).getDevName());
		}
		return s.toString();
	}

	static int icon(ExpandableListAdapter a, int room, int i) {
		ImageView icon = a.getChildView(room, i, false, null, null).findViewById(R.id.imgDevState);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** Opens a device's panel, checks its name and spinner position (-1: none) and returns its spinner. */
	static Spinner panel(LocalDeviceControl d, int room, int i, String name, int position) {
		d.onBack(null);
		idle();
		d.onChildClick(d.getExpandableListView(), null, room, i, 0);
		idle();
		assertEquals(name, ((TextView) d.findViewById(R.id.txtPanelDevName)).getText().toString());
		Spinner s = d.findViewById(R.id.sprPanelValue);
		assertEquals(position, s == null ? -1 : s.getSelectedItemPosition());
		return s;
	}

	@Test
	public void listsAndStartsScenes() throws Exception {
		LocalSceneControl s = (LocalSceneControl) tab(logIn(start()), 1);
		assertTrue(waitFor(() -> s.getListAdapter().getCount() == 2, 3000));
		s.refresh();
		Thread.sleep(1500);
		assertEquals(0, s.getListAdapter().getCount()); // the answer's rows come in on the main thread only
		assertTrue(waitFor(() -> s.getListAdapter().getCount() == 2, 3000));
		assertEquals("离家模式", ((ConditionInfo) s.getListAdapter().getItem(1)).getSceneName());
		s.getListView().performItemClick(null, 1, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("离家模式"));
		shows(confirm.getButton(AlertDialog.BUTTON_POSITIVE), R.string.cao_zuo_cheng_gong, 3000);
		asked("scene 2 started");
	}

	@Test
	public void addsEditsDeletesAndOpensCameras() {
		UHome home = logIn(start());
		LocalVideoList v = (LocalVideoList) tab(home, 2);
		ListView list = v.getListView();
		assertEquals(str(R.string.u9_zhong_kong_ji), ((EquipmentInfo) list.getItemAtPosition(0)).getVideoName());
		home.findViewById(R.id.btnRefresh).performClick();
		IntFunction<View> form = ShadowDialog.getLatestDialog()::findViewById;
		type(form, R.id.edtName, "门口");
		shows(form.apply(R.id.btnConfirm), R.string.qing_jiang_xin_xi_tian_xie_wan_zheng, 0);
		type(form, R.id.edtIpAddress, "127.0.0.1");
		type(form, R.id.edtPort, "81");
		type(form, R.id.edtUserName, "admin");
		type(form, R.id.edtPwd, "1");
		shows(form.apply(R.id.btnConfirm), R.string.cao_zuo_cheng_gong, 0);
		v.getListAdapter().getView(1, null, list).findViewById(R.id.btnEditVideo).performClick();
		IntFunction<View> edit = ShadowDialog.getLatestDialog()::findViewById;
		assertEquals("admin", ((EditText) edit.apply(R.id.edtUserName)).getText().toString());
		type(edit, R.id.edtName, "车库");
		shows(edit.apply(R.id.btnConfirm), R.string.cao_zuo_cheng_gong, 0);
		LocalVideoList again = Robolectric.buildActivity(LocalVideoList.class).setup().get();
		assertEquals("车库", ((EquipmentInfo) again.getListAdapter().getItem(1)).getVideoName());
		Class<?>[] opens = { LocalShowVideo.class, ShowEasynHCamera.class };
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, i);
			assertEquals(opens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		v.getListAdapter().getView(1, null, list).findViewById(R.id.btnRmVideo).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
	}

	@Test
	public void listPacketsRepeatedOrOutOfRangeAreDroppedAndStatusIconsClamp() throws Exception {
		try (DatagramSocket fake = new DatagramSocket()) {
			phone();
			UHome home = home(new Intent(app(), UHome.class).putExtra("isP2p", true).putExtra("ip", "127.0.0.1")
					.putExtra("port", fake.getLocalPort()).putExtra("pwd", "123456"));
			ExpandableListAdapter a = ((LocalDeviceControl) home.getCurrentActivity()).getExpandableListAdapter();
			// the app asks twice (create, then the tab's refresh); the later request, with the higher tag, counts
			fake.setSoTimeout(5000); // the first may wait behind packets still resent to an earlier test's controller
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			int tag = Integer.MIN_VALUE;
			try {
				while (true) {
					fake.receive(p);
					fake.setSoTimeout(700);
					fake.send(new DatagramPacket(p.getData(), 4, p.getSocketAddress()));
					tag = Math.max(tag, le(p.getData()).getInt(12));
				}
			} catch (SocketTimeoutException e) {
				// both came
			}
			int[][] rooms = { { 1, 1 }, { 1, 1 }, { 3, 3 }, { 0, 4 }, { 2, 2 } }; // index of 2, room id
			for (int[] r : rooms) {
				send(fake, p, tag, 5, r[0], le(new byte[20]).putInt(r[1]).put(name("R" + r[1])).array());
				Thread.sleep(100);
			}
			int[] status = { 0, -5, 1, 300 };
			byte[][] devices = new byte[4][];
			for (int i = 0; i < 4; i++) {
				devices[i] = le(new byte[32]).putInt(i).putInt(1).putInt(6).put(name("d" + i))
						.putShort((short) (i / 2 + 1)).putShort((short) status[i]).array();
			}
			send(fake, p, tag, 1, 1, devices);
			assertTrue(waitFor(() -> a.getGroupCount() == 2 && a.getChildrenCount(1) == 2, 3000));
			assertEquals("R1: d0 d1 R2: d2 d3", names(a, 0) + " " + names(a, 1));
			int[] icons = { R.drawable.ic_state_off, R.drawable.ic_state_offline, R.drawable.ic_state_on, R.drawable.ic_state_on };
			for (int i = 0; i < 4; i++) {
				assertEquals(icons[i], icon(a, i / 2, i % 2));
			}
		}
	}

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] name(String s) {
		return Arrays.copyOf(s.getBytes(), 16);
	}

	static int id = 1;

	/** Sends a TP_ELECTRIC list packet back to the asker: cmd, packet index (of 2 rooms, 1 device), records. */
	static void send(DatagramSocket s, DatagramPacket to, int tag, int cmd, int index, byte[]... records) throws Exception {
		ByteBuffer b = le(new byte[200]).putInt(id++).putInt(0).putInt(20).putInt(tag).putInt(cmd)
				.putShort((short) (cmd == 5 ? 2 : 1)).putShort((short) index).putInt(records.length);
		for (byte[] r : records) {
			b.put(r);
		}
		s.send(new DatagramPacket(b.array(), b.position(), to.getSocketAddress()));
	}
}
