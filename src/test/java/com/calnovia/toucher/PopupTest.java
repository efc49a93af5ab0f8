/*
 * Drives the quick-settings overlay (Popup) on a simulated phone. Each test starts from an open
 * panel with the battery at 45 of 100, taps views by id, and checks system state, tile icons,
 * started screens and sent broadcasts. tap settles the phone after every click, so posted work
 * runs before the assertions. Any tap that closes the panel must be followed by reopen, which
 * stores the newly running instance in popup. nextActivity and sent both consume what they read,
 * so each check sees only what happened since the previous one.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	@Rule
	public final Phone phone = new Phone();
	Popup popup;

	@Before
	public void open() {
		// The battery broadcast goes out before the panel opens, so the first panel already has a
		// level to show.
		phone.launch();
		RouterTest.battery(phone, 45, 100);
		reopen();
	}

	/**
	 * After a close, the popup field still refers to the closed panel, so this re-reads the
	 * instance the broadcast started.
	 */
	void reopen() {
		phone.broadcast("enable_popup");
		popup = phone.service(Popup.class);
	}

	View view(int id) {
		return popup.root.findViewById(id);
	}

	void tap(int id) {
		view(id).performClick();
		phone.settle();
	}

	/**
	 * Gives the resource id the tile's current drawable was created from, so icon checks compare
	 * R.drawable ids rather than drawable objects.
	 */
	int icon(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A closed panel means both that no Popup service runs and that no overlay window is left
	 * behind.
	 */
	void assertClosed() {
		assertNull(phone.service(Popup.class));
		assertTrue(phone.windows().isEmpty());
	}

	/**
	 * Takes the entry off the queue, so a second call returns the next activity started, not the
	 * same one.
	 */
	Intent nextActivity() {
		return shadowOf(phone.app).getNextStartedActivity();
	}

	@Test
	public void opensFullScreenWithBatteryEstimateAndFont() {
		// With 45 of 100 set in open, the panel shows "45%" and an estimate of "4h 5m".
		assertEquals(1, phone.windows().size());
		View window = phone.windows().get(0);
		assertSame(popup.root, window);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.getLayoutParams().width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window.getLayoutParams().height);
		TextView day = (TextView) view(R.id.txt_day);
		assertEquals("45%", day.getText().toString());
		assertEquals("4h 5m", ((TextView) view(R.id.txt_hm)).getText().toString());
		assertEquals("Aliquam.ttf", shadowOf(day.getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void tilesSwitchWifiBluetoothRingerAndBrightness() {
		WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
		// Known start state: Wi-Fi on, Bluetooth off, ringer normal. Closing and reopening the
		// panel makes it read this state when it opens.
		wifi.setWifiEnabled(true);
		bt.disable();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		tap(R.id.lyout);
		reopen();
		assertEquals(R.drawable.ic_wifi_on, icon(R.id.img_wifi));
		// Each tile tap switches the real adapter state and the tile icon together.
		tap(R.id.img_wifi);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.ic_wifi_off, icon(R.id.img_wifi));
		tap(R.id.img_Btooth);
		assertTrue(bt.isEnabled());
		assertEquals(R.drawable.ic_bt_on, icon(R.id.img_Btooth));

		// Starting from normal, each tap moves one step: vibrate, then silent, then back to
		// normal.
		int[] ringer = { AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL };
		int[] ringerIcon = { R.drawable.ic_vibrate, R.drawable.ic_silent, R.drawable.ic_normal };
		for (int i = 0; i < 3; i++) {
			tap(R.id.img_profile);
			assertEquals(ringer[i], audio.getRingerMode());
			assertEquals(ringerIcon[i], icon(R.id.img_profile));
		}

		// Each of the first three taps forces manual mode and sets 10, 110 and 255 with the low,
		// half and full icons; the fourth tap switches to automatic.
		int[] level = { 10, 110, 255 };
		int[] briIcon = { R.drawable.ic_low, R.drawable.ic_half, R.drawable.ic_full };
		for (int i = 0; i < 3; i++) {
			tap(R.id.img_brightness);
			assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
			assertEquals(level[i], system(Settings.System.SCREEN_BRIGHTNESS));
			assertEquals(briIcon[i], icon(R.id.img_brightness));
		}
		tap(R.id.img_brightness);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(R.drawable.ic_auto, icon(R.id.img_brightness));
	}

	/**
	 * Uses -1 as the default when the setting is unset, so a missing write fails the equality
	 * checks.
	 */
	int system(String name) {
		return Settings.System.getInt(phone.app.getContentResolver(), name, -1);
	}

	/** The panel reads the brightness step back from the setting, so the cycle goes on after reopening. */
	@Test
	public void brightnessCycleResumesFromTheSettingAfterReopening() {
		// Two taps reach 110 (half). After reopening, the next tap goes on to 255 instead of
		// starting again at 10.
		tap(R.id.img_brightness);
		tap(R.id.img_brightness);
		tap(R.id.lyout);
		reopen();
		assertEquals(R.drawable.ic_half, icon(R.id.img_brightness));
		tap(R.id.img_brightness);
		assertEquals(255, system(Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void torchLightsOnlyWhereTheDeviceHasAFlash() {
		// Without the flash feature the tap opens no camera.
		tap(R.id.img_flash);
		assertNull(Popup.camera);
		shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		tap(R.id.img_flash);
		Camera camera = Popup.camera;
		// With the feature present, the tap opens a camera, sets torch mode and starts its
		// preview.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(R.drawable.ic_flash_on, icon(R.id.img_flash));
		// The second tap releases that same camera object and clears the static field.
		tap(R.id.img_flash);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(Popup.camera);
		assertEquals(R.drawable.ic_flash_off, icon(R.id.img_flash));

		// the stored flag outlives the process that held the camera
		phone.app.getSharedPreferences("popup", Context.MODE_PRIVATE).edit().putBoolean("isLighOn", true).commit();
		// With the flag forced on, the reopened panel shows the on icon although no camera is
		// held, and a tap turns it off.
		tap(R.id.lyout);
		reopen();
		assertEquals(R.drawable.ic_flash_on, icon(R.id.img_flash));
		tap(R.id.img_flash);
		assertEquals(R.drawable.ic_flash_off, icon(R.id.img_flash));
	}

	@Test
	public void dataHomeBatteryAndMoreOpenTheirScreens() {
		// The data tile opens the data roaming settings and closes the panel.
		tap(R.id.img_data);
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextActivity().getAction());
		assertClosed();
		// Both the home tile and the battery text open HomeActivity, and each of these taps closes
		// the panel, so it is reopened first.
		for (int id : new int[] { R.id.img_main, R.id.txt_day }) {
			reopen();
			tap(id);
			assertEquals(HomeActivity.class.getName(), nextActivity().getComponent().getClassName());
			assertClosed();
		}
		reopen();
		// The more tile swaps panels: Popup stops and Popup_custom's root becomes the only
		// overlay.
		tap(R.id.img_more);
		assertNull(phone.service(Popup.class));
		assertSame(phone.service(Popup_custom.class).root, phone.windows().get(0));
		assertEquals(1, phone.windows().size());
	}

	@Test
	public void backKeyOrTapOutsideClosesAndShowsTheHead() {
		popup.root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.settle();
		assertClosed();
		// sent clears the recorded broadcasts, so the second check passes only if the tap outside
		// sent the action again.
		assertTrue(sent("enable_tocher"));
		reopen();
		tap(R.id.lyout);
		assertClosed();
		assertTrue(sent("enable_tocher"));
	}

	/**
	 * Checks every broadcast the app has sent so far for the action, then clears the record.
	 */
	boolean sent(String action) {
		boolean found = false;
		for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
			found |= action.equals(i.getAction());
		}
		shadowOf(phone.app).clearBroadcastIntents();
		return found;
	}

	@Test
	public void lockTileAsksForDeviceadminThenLocks() {
		KeyguardManager keyguard = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
		// Without an active admin, the first tap leaves the screen unlocked, starts Lockactivator
		// and closes the panel.
		tap(R.id.img_lock);
		assertFalse(keyguard.isKeyguardLocked());
		Intent ask = nextActivity();
		assertEquals(Lockactivator.class.getName(), ask.getComponent().getClassName());
		assertClosed();
		// Built with the intent the panel sent, Lockactivator asks for ACTION_ADD_DEVICE_ADMIN
		// naming Deviceadmin.
		Activity activator = Robolectric.buildActivity(Lockactivator.class, ask).setup().get();
		ShadowActivity.IntentForResult add = shadowOf(activator).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());
		ComponentName admin = new ComponentName(phone.app, Deviceadmin.class);
		assertEquals(admin, add.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The admin is made active before the result arrives; on RESULT_OK the activator finishes.
		shadowOf((DevicePolicyManager) phone.app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(activator).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertTrue(activator.isFinishing());
		reopen();
		// With the admin active, the same tile locks the keyguard and closes the panel.
		tap(R.id.img_lock);
		assertTrue(keyguard.isKeyguardLocked());
		assertClosed();
	}
}
