package com.welvaza.local;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.alviria.alviria.R;

import devices.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerJobsTest {
	static final int PORT = 17800;
	Controller controller;

	@Before
	public void up() throws Exception {
		controller = new Controller(PORT, "stubs/devices/controller.txt");
		controller.start();
	}

	@After
	public void down() {
		controller.close();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void login() {
		Login login = Host.start();
		type(login, R.id.edtLoginIp, "127.0.0.1");
		type(login, R.id.edtLoginPort, "" + PORT);
		type(login, R.id.edtLocalLoginPwd, "111");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Host.waitFor(() -> Host.str(R.string.yong_hu_ming_huo_mi_ma_cuo_wu).equals(Host.toast()), 3000));
		type(login, R.id.edtLocalLoginPwd, "123456");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Host.waitFor(login::isFinishing, 3000));
		UHome home = (UHome) Host.next();
		System.out.println("tabs " + home.getTabHost().getTabWidget().getTabCount());
		Activity dev = home.getCurrentActivity();
		System.out.println("current " + dev);
		Host.waitFor(() -> false, 3000);
		System.out.println("toast " + Host.toast());
		LocalDeviceControl d = (LocalDeviceControl) dev;
		android.widget.ExpandableListAdapter ad = d.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++) {
			System.out.println("room " + ad.getGroup(g) );
			for (int c = 0; c < ad.getChildrenCount(g); c++) System.out.println("   " + ((com.entity.DevInfo) ad.getChild(g, c)).getDevName());
		}
	}
}
