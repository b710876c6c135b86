package com.zalnotec;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.setThemeActionBar(this, true);
		setTitle("About");

		TextView aboutView = new TextView(this);
		aboutView.setPadding(20, 20, 20, 20);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			aboutView.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setContentView(aboutView);
	}
}
