/*
 * Builds the about screen in code as one full-screen TextView that holds the app name, the
 * installed version name and the about text, and titles the Sherlock action bar.
 */
package com.mivedex;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivedex.util.PGAndroidUtils;

/**
 * Shows the application's name, version and what it does.
 */
public class PGAboutActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PGAndroidUtils.setFullScreen(this);

		// Stays empty if the package lookup fails, so the text then holds only the app name and a
		// trailing space before the blank lines.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView aboutText = new TextView(this);
		aboutText.setText(getString(R.string.app_name) + " " + version + "\n\n"
				+ getString(R.string.about_text));
		setContentView(aboutText);
		getSupportActionBar().setTitle("About");
	}
}
