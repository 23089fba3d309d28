/*
 * Shows the about screen, filling the version text view with the app version name from Tools,
 * coloured dark salmon at 14; setTextSize without a unit uses scaled pixels.
 */
package com.welvaza.local;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.alviria.alviria.R;
import com.welvaza.local.util.Tools;

public class AboutActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_u9);
		TextView txtAppVersion=(TextView) findViewById(R.id.txtAppVersion);
		TextView txtContent=(TextView) findViewById(R.id.txtContent);
		TextView txtUhomever=(TextView) findViewById(R.id.txtUhomever);
		txtAppVersion.setText(Tools.getAppVersionName(this));
		txtAppVersion.setTextColor(getResources().getColor(R.color.darksalmon));
		txtAppVersion.setTextSize(14);
	}
}
