/*
 * Exercises the settings screen the launcher opens. Each preference is tapped through
 * phone.tapSetting, and the result is read back from a dialog, a started activity, shared
 * preferences or the overlay panels. The theme test links settings and panels: the background and
 * alpha chosen in ThemeActivity must appear on both Popup and Popup_custom when they next open.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void doubleTapChoiceIsStoredAsItsNumber() {
		HomeActivity home = phone.launch();
		phone.tapSetting(home, "prefchangedoubletap");
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog offers two choices. Clicking index 1 stores the string "2", not an int, under
		// doubletap_value in the toucherimage preferences.
		assertEquals(2, choices.getAdapter().getCount());
		shadowOf(choices).performItemClick(1);
		phone.settle();
		assertEquals("2", phone.app.getSharedPreferences("toucherimage", Context.MODE_PRIVATE)
				.getString("doubletap_value", null));
	}

	@Test
	public void helpShowsHowToUseTheApp() {
		HomeActivity home = phone.launch();
		phone.tapSetting(home, "help");
		// Searches all text in the dialog's decor view, so the check does not depend on which view
		// holds the help text.
		View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(content).contains("Tap it to open the quick-settings panel"));
	}

	/**
	 * Concatenates the text of every TextView under the view, depth first. A TextView's own
	 * children are not visited, and other leaf views add nothing.
	 */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	@Test
	public void chosenThemeAndAlphaShowInBothPanels() {
		HomeActivity home = phone.launch();
		phone.tapSetting(home, "prefsettheme");
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(ThemeActivity.class.getName(), opened.getComponent().getClassName());
		ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class, opened).setup().get();
		GridLayout grid = (GridLayout) themes.findViewById(R.id.grid_theme);
		// Nine theme tiles. The one at index 5 maps to theme5, and seek progress 128 becomes the
		// background alpha.
		assertEquals(9, grid.getChildCount());
		grid.getChildAt(5).performClick();
		((SeekBar) themes.findViewById(R.id.seek_alpha)).setProgress(128);

		phone.broadcast("enable_popup");
		assertBackground(phone.service(Popup.class).ly_main, R.drawable.theme5, 128);
		phone.broadcast("enable_popup_custom");
		assertBackground(phone.service(Popup_custom.class).ly_main, R.drawable.theme5, 128);
	}

	/**
	 * The cast fails unless the panel background is a BitmapDrawable. Its bitmap must come from
	 * the given resource and carry the given alpha.
	 */
	private static void assertBackground(View panel, int drawable, int alpha) {
		BitmapDrawable background = (BitmapDrawable) panel.getBackground();
		assertEquals(drawable, shadowOf(background.getBitmap()).getCreatedFromResId());
		assertEquals(alpha, background.getAlpha());
	}

	@Test
	public void closedSettingsScreenLeavesNoReceiver() {
		// Builds, sets up and destroys the activity. No registered receiver may then be an inner
		// class of UserSettingActivity; a top-level receiver has a null enclosing class and
		// passes.
		Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
			assertNotSame(UserSettingActivity.class, w.broadcastReceiver.getClass().getEnclosingClass());
		}
	}
}
