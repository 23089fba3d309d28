/*
 * Opens the launcher through Host.start(), checks that the cbP2P box starts ticked, then clears
 * the IP field and presses login, expecting the qing_shu_ru_IP_di_zhi toast.
 */
package com.welvaza.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.alviria.alviria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensLoginAndAsksForTheIp() {
		Login login = Host.start();
		assertTrue(((CheckBox) login.findViewById(R.id.cbP2P)).isChecked());
		((EditText) login.findViewById(R.id.edtLoginIp)).setText("");
		login.findViewById(R.id.btnLogin).performClick();
		Host.idle();
		assertEquals(Host.str(R.string.qing_shu_ru_IP_di_zhi), Host.toast());
	}
}
