/*
 * Robolectric tests of Login with P2P unticked and of UHome's tabs, run against a HouseService web
 * server and a Controller on free local ports. stand() starts both servers. login() drives the
 * server dialog and the login button, home() waits for the UHome that Login starts, and cameras()
 * opens its camera tab and waits for the list. The house, controller and server fields are shared
 * by these helpers and closed after each test. Two tests start no servers: one checks VideoList's
 * classify grouping, the other reads SOAP answers through TurntoObject.
 */
package com.welvaza.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alviria.alviria.R;
import com.belsatra.TurntoObject;
import com.brirolor.u9.widget.ComboBox;
import com.entity.ConditionInfo;
import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.welvaza.local.video.easyn.ShowEasynFCamera;
import com.welvaza.local.video.easyn.ShowEasynHCamera;

import devices.Controller;
import devices.HouseService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Login's web mode and the house's tabs, against the house web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Screen.class)
public class WebServiceTest {

	private HouseService house;
	private Controller controller;
	/** the house service's host:port */
	private String server;

	@After
	public void close() {
		// Tests that never call stand() leave both fields null.
		if (house != null) {
			house.close();
			controller.close();
		}
	}

	/** The stand-ins on free ports, house.txt's controller ports (UDP 7800, TCP video 8800) moved to the controller's. */
	private void stand() throws Exception {
		// Each of the three ports is found by free().
		int web = free(), udp = free(), tcp = free();
		File data = File.createTempFile("house", ".txt");
		// Every =7800 and =8800 in the copied data file becomes = followed by the controller's UDP
		// or TCP port, so the house that HouseService returns leads the app to this Controller.
		Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/devices/house.txt"))
				.replace("=7800", "=" + udp).replace("=8800", "=" + tcp));
		house = new HouseService(web, data.getPath());
		house.start();
		server = "127.0.0.1:" + web;
		// The controller also serves clip.h264 on its TCP port, for the TCP camera entry.
		controller = new Controller(udp, "stubs/devices/controller.txt", "stubs/devices/clip.h264", tcp);
		controller.start();
	}

	private static int free() throws Exception {
		// Port 0 makes the system pick a free port. The socket closes on return so that the caller
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The server address dialog, as a tap on its menu item opens it. */
	private static AlertDialog serverDialog(Login login) {
		RoboMenu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		// Menu.FIRST + 1 is the item that opens the server address dialog.
		login.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
		// The dialog is taken as the latest one shown, so it must be the one the item just opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** P2P unticked, the server address set in its dialog, the account typed, the login button pressed. */
	private static void login(String address, String account, String pwd) {
		Login login = Host.start();
		((CheckBox) login.findViewById(R.id.cbP2P)).setChecked(false);
		// The address goes in through the dialog's ComboBox and its OK button. Host.idle() then
		// runs before the account and password are typed.
		AlertDialog dialog = serverDialog(login);
		((ComboBox) dialog.findViewById(R.id.edtUserServer)).setText(address);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		((EditText) login.findViewById(R.id.edtLoginAccount)).setText(account);
		((EditText) login.findViewById(R.id.edtLoginPwd)).setText(pwd);
		login.findViewById(R.id.btnLogin).performClick();
	}

	private UHome home() {
		login(server, "demo", "demo123");
		// The wait ends once Login has started another activity. Peeking leaves that intent for
		// Host.next().
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 5000));
		return (UHome) Host.next();
	}

	private VideoList cameras() {
		// Tab index 2 holds the cameras. Their adapter is waited for, since it is only there once
		// the list has been set.
		VideoList cameras = (VideoList) Host.tab(home(), 2);
		assertTrue(Host.waitFor(() -> cameras.getListAdapter() != null, 5000));
		return cameras;
	}

	@Test
	public void webLoginOpensTheHousesTabsAndWrongOrUnreachableGiveTheirToasts() throws Exception {
		stand();
		// A wrong password against the live service must give the yong_hu_ming_huo_mi_ma_cuo_wu
		// toast. Then a fresh free port, where nothing listens, must give the
		// fu_wu_qi_di_zhi_bu_ke_yong toast.
		login(server, "demo", "wrong");
		assertTrue(Host.waitFor(() -> Host.str(R.string.yong_hu_ming_huo_mi_ma_cuo_wu).equals(Host.toast()), 5000));
		login("127.0.0.1:" + free(), "demo", "demo123");
		assertTrue(Host.waitFor(() -> Host.str(R.string.fu_wu_qi_di_zhi_bu_ke_yong).equals(Host.toast()), 5000));
		UHome home = home();
		assertEquals("1001", ((HouseInfo) home.getIntent().getSerializableExtra("houseInfo")).getHouseID());
		assertTrue(home.getCurrentActivity() instanceof ConditionModel);
		// After btnRefresh is pressed, tab 2 must still be a VideoList.
		home.findViewById(R.id.btnRefresh).performClick();
		assertTrue(Host.tab(home, 2) instanceof VideoList);
	}

	@Test
	public void serverAddressIsKeptInTheHistoryWhoseDefaultCannotBeRemoved() throws Exception {
		stand();
		// A first successful login stores the server address in the history, which the dialog then
		// shows.
		home();
		Login login = Host.start();
		ComboBox box = serverDialog(login).findViewById(R.id.edtUserServer);
		assertEquals(server, box.getText());
		box.findViewById(R.id.comboButton).performClick();
		ListView list = shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(R.id.id_listview);
		// The history lists Login.DEFAULT_DOMAIN first, then the address that was used.
		assertEquals(Arrays.asList(Login.DEFAULT_DOMAIN, server), items(list.getAdapter()));
		// Removing row 0, the default, is refused with a toast. Removing row 1 drops the server
		// address and leaves only the default saved under historyAddress in the login preferences.
		list.getAdapter().getView(0, null, list).findViewById(R.id.imgRevmoeCboItm).performClick();
		assertEquals(Host.str(R.string.bu_neng_yi_chu_mo_ren_yu_ming), Host.toast());
		list.getAdapter().getView(1, null, list).findViewById(R.id.imgRevmoeCboItm).performClick();
		assertEquals(Arrays.asList(Login.DEFAULT_DOMAIN), items(list.getAdapter()));
		assertEquals(Login.DEFAULT_DOMAIN, login.getSharedPreferences("login", 0).getString("historyAddress", null));
	}

	@Test
	public void sceneTabListsTheHousesScenesAndStartsOne() throws Exception {
		stand();
		UHome home = home();
		// Host.show brings the current tab's activity forward; its list is then expected to hold 3
		// scenes.
		ListView list = ((ConditionModel) Host.show(home, home.getCurrentActivity())).getListView();
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		assertFalse(list.getEmptyView().isShown());
		// Clicking row 1 opens a confirmation dialog. Its OK button starts the scene, and the
		// cao_zuo_cheng_gong toast is then awaited.
		shadowOf(list).performItemClick(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> Host.str(R.string.cao_zuo_cheng_gong).equals(Host.toast()), 5000));
	}

	@Test
	public void cameraTabGroupsTheEntriesAndOpensTheUdpAndEasynScreens() throws Exception {
		stand();
		VideoList cameras = cameras();
		List<String> types = new ArrayList<>();
		// The rows mix label entries with cameras, so the row numbers below count the labels: row
		// 1 is UDP, row 4 TC_F and row 5 TC_H3.
		for (Object e : items(cameras.getListAdapter())) {
			types.add(((EquipmentInfo) e).getType());
		}
		assertEquals(Arrays.asList("label", "UDP", "TCP", "label", "TC_F", "TC_H3", "label", "DVR"), types);
		// The array is indexed by row; the null entries are rows that are not clicked here.
		Class<?>[] screens = { null, ShowUdpVideo.class, null, null, ShowEasynFCamera.class, ShowEasynHCamera.class };
		for (int row : new int[] { 1, 4, 5 }) {
			shadowOf(cameras.getListView()).performItemClick(row);
			// getNextStartedActivity takes each intent off the queue, so each pass sees the intent
			// its own click started.
			Intent intent = shadowOf(Host.app()).getNextStartedActivity();
			assertEquals(screens[row].getName(), intent.getComponent().getClassName());
			assertEquals(cameras.getListAdapter().getItem(row), intent.getSerializableExtra("equipInfo"));
			assertEquals("1001", ((HouseInfo) intent.getSerializableExtra("houseInfo")).getHouseID());
		}
	}

	@Test
	public void tcpEntryAsksTheControllerAsPassServerAndShowsItsStream() throws Exception {
		stand();
		VideoList cameras = cameras();
		// Row 2 is the TCP entry, which opens LocalShowVideo with videoType 121.
		shadowOf(cameras.getListView()).performItemClick(2);
		LocalShowVideo video = (LocalShowVideo) Host.next();
		assertEquals(121, video.getIntent().getIntExtra("videoType", 0));
		SurfaceView surface = video.findViewById(R.id.surface);
		Host.surface(surface);
		Host.Screen screen = Shadow.extract(surface);
		// The centre pixel (320, 240) becoming fully opaque is taken as the sign that a frame was
		// drawn; the wait is 8000.
		assertTrue(Host.waitFor(() -> Color.alpha(screen.bitmap.getPixel(320, 240)) == 255, 8000));
		video.finish();
	}

	@Test
	public void camerasAreGroupedUdpTcpThenEasynThenOthersEachUnderItsLabel() {
		List<EquipmentInfo> data = new ArrayList<>();
		// The types come in mixed case and out of order, with X unknown. The expected result shows
		// that classify puts udp and Tcp under one label, TC_F and tc_h3 under another, and X
		// under the last, whatever the case of the type.
		for (String type : new String[] { "TC_F", "udp", "X", "Tcp", "tc_h3" }) {
			EquipmentInfo e = new EquipmentInfo();
			e.setType(type);
			// Each user name is set to its type, so the result reads back as names, and the label
			// entries carry the names from their string resources.
			e.setUserName(type);
			data.add(e);
		}
		// classify is called by reflection. It rearranges the list it is given in place and adds
		// the three label entries, so the list grows from 5 to 8.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(VideoList.class).get(), "classify",
				ClassParameter.from(List.class, data));
		List<String> names = new ArrayList<>();
		for (EquipmentInfo e : data) {
			names.add(e.getUserName());
		}
		assertEquals(Arrays.asList(Host.str(R.string.u9_zhong_kong_ji), "udp", "Tcp", Host.str(R.string.she_xiang_tou),
				"TC_F", "tc_h3", Host.str(R.string.qi_ta), "X"), names);
	}

	@Test
	public void soapAnswersNestedAndEmptyElementsReadThroughTurntoObject() throws Exception {
		SoapObject scenes = (SoapObject) answer("<Scene><SceneID>2</SceneID><SceneName>Leave home</SceneName></Scene>"
				+ "<Scene><SceneID>3</SceneID><SceneName /></Scene>");
		ConditionInfo leave = TurntoObject.getConditionInfo((SoapObject) scenes.getProperty(0));
		assertEquals(2, leave.getSceneId());
		assertEquals("Leave home", leave.getSceneName());
		// ksoap2 reads the empty SceneName as the text anyType{}, which TurntoObject.filterValue
		// turns into an empty string.
		String empty = TurntoObject.getConditionInfo((SoapObject) scenes.getProperty(1)).getSceneName();
		assertEquals("anyType{}", empty);
		assertEquals("", TurntoObject.filterValue(empty));
		// An empty Result gives a SoapObject with no properties.
		assertEquals(0, ((SoapObject) answer("")).getPropertyCount());
	}

	/** The response of an answer whose XxxResult holds this XML. */
	private static Object answer(String result) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// The wrapper names R and Result are arbitrary; only the XML inside Result is under test.
		envelope.parse(new ByteArrayInputStream(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<R xmlns=\"http://www.brirolor.net/\"><Result>" + result + "</Result></R></s:Body></s:Envelope>").getBytes()));
		return envelope.getResponse();
	}

	private static List<Object> items(ListAdapter adapter) {
		// Every row of the adapter is read through getItem, label entries included.
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}
}
