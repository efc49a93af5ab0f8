package com.calnovia.toucher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher screen: shows the settings and starts the broadcast router, which otherwise only
 * the boot receiver starts.
 */
public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, Broadcastservice_battery.class));
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new UserSettingActivity()).commit();
		}
	}
}
