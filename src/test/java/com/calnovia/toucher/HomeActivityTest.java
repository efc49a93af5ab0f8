/*
 * Verifies that the package's launch intent resolves to HomeActivity. It then checks that opening
 * it shows the seven-entry settings screen with the head toggle, leaves the router service
 * running, and that the router reacts to a plain broadcast.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void launcherShowsSettingsAndStartsTheRouter() {
		Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = phone.launch();

		PreferenceScreen screen = ((UserSettingActivity) home.getFragmentManager()
				.findFragmentById(android.R.id.content)).getPreferenceScreen();
		// Counts direct children of the screen only, not entries nested inside categories.
		assertEquals(7, screen.getPreferenceCount());
		assertNotNull(screen.findPreference("prefSendReport"));
		assertNotNull(phone.service(Broadcastservice_battery.class));

		// the router answers at once: the quick-settings panel opens as an overlay
		phone.broadcast("enable_popup");
		assertNotNull(phone.service(Popup.class));
		// Exactly one overlay, the panel; there is no head window because prefSendReport was never
		// tapped.
		assertEquals(1, phone.windows().size());
	}
}
