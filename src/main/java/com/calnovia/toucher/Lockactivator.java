/*
 * Hands the user to the system screen for enabling Deviceadmin, with a one-line explanation, and
 * finishes as soon as that screen returns, whether or not the admin was enabled.
 */
package com.calnovia.toucher;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to activate Deviceadmin, which the lock actions need, then closes.
 */
public class Lockactivator extends Activity {
	/**
	 * Request code for the admin screen; onActivityResult never checks it, since this is the only
	 * request made.
	 */
	static final int RESULT_ENABLE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
				new ComponentName(this, Deviceadmin.class));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Allow the Toucher to lock the screen.");
		startActivityForResult(intent, RESULT_ENABLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes on any request or result code, so a refusal closes it the same way a grant
		// does.
		finish();
	}
}
