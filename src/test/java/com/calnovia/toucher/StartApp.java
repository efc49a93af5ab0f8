package com.calnovia.toucher;

import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone does (README): the launcher's intent opens the launcher activity, the
 * services it asks for are run, and what the screen shows and what runs is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Phone phone = new Phone();
		HomeActivity home = phone.launch();

		UserSettingActivity settings = (UserSettingActivity) home.getFragmentManager()
				.findFragmentById(android.R.id.content);
		PreferenceScreen screen = settings.getPreferenceScreen();
		System.out.println("Screen: " + home.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			System.out.println("  " + screen.getPreference(i).getTitle());
		}
		System.out.println("Services running: " + phone.running.keySet());
		for (View window : phone.windows()) {
			System.out.println("Overlay window: " + window);
		}
		System.out.println("Overlay windows: " + phone.windows().size());
	}
}
