/*
 * Covers two entry points outside the settings screen. The boot broadcast must reach exactly one
 * receiver and leave the router and the head running. On the widget image, two taps inside the
 * widget's 200 ms window act on the double-tap setting, either opening the panel or locking the
 * screen. The "clicks" count in the "popup" prefs is the state the taps share, and the helpers
 * wait for it to drop back to zero before any assertion.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The boot receiver and the home-screen widget's double tap. */
@RunWith(RobolectricTestRunner.class)
public class BootAndWidgetTest {
	@Rule
	public final Phone phone = new Phone();

	@Test
	public void bootStartsRouterAndChatHead() {
		// Only receivers inside this package are resolved, so a second manifest entry for the boot
		// action would fail the count of one.
		List<ResolveInfo> receivers = phone.app.getPackageManager().queryBroadcastReceivers(
				new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(phone.app.getPackageName()), 0);
		assertEquals(1, receivers.size());
		assertEquals(Onboot_battery.class.getName(), receivers.get(0).activityInfo.name);

		// Phone.broadcast settles afterwards, so the services the receiver starts are already
		// running when they are checked.
		phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertNotNull(phone.service(Broadcastservice_battery.class));
		assertNotNull(phone.service(ChatHeadService.class));
	}

	private SharedPreferences popup() {
		return phone.app.getSharedPreferences("popup", Context.MODE_PRIVATE);
	}

	private View widget() {
		phone.start(new Intent(phone.app, Broadcastservice_battery.class));
		phone.settle();
		AppWidgetManager manager = AppWidgetManager.getInstance(phone.app);
		// Robolectric's shadow creates a widget for the MainActivity provider with the
		// activity_main layout and returns its id.
		int id = shadowOf(manager).createWidget(MainActivity.class, R.layout.activity_main);
		// the system's update goes to the manifest receiver, which also gets the taps
		phone.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(phone.app, MainActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		phone.settle();
		// imageView1 is the view the taps are performed on.
		return shadowOf(manager).getViewFor(id).findViewById(R.id.imageView1);
	}

	/** Waits out the widget's 200 ms on its thread, until the count starts again. */
	private void awaitCount() throws InterruptedException {
		phone.settle();
		// Polls up to 100 times at 20 ms, about two seconds in all, while clicks is non-zero; if
		// the count never resets, the loop simply ends and the following assertions catch it.
		for (int i = 0; i < 100 && popup().getInt("clicks", 0) != 0; i++) {
			Thread.sleep(20);
			phone.settle();
		}
	}

	private void doubleTap(View image) throws InterruptedException {
		image.performClick();
		phone.settle();
		// Only a settle separates the two taps, so both land inside the 200 ms window.
		image.performClick();
		awaitCount();
	}

	@Test
	public void widgetDoubleTapOpensPanelAndCountStartsAgain() throws Exception {
		View image = widget();
		// two taps far apart are two single taps
		for (int tap = 0; tap < 2; tap++) {
			image.performClick();
			// Waiting for the count to clear makes the next tap start a fresh count rather than
			// complete a double tap.
			awaitCount();
			assertEquals(0, popup().getInt("clicks", -1));
		}
		assertNull(phone.service(Popup.class));

		// a count left over from a process killed in the wait starts again
		popup().edit().putInt("clicks", 3).commit();
		// Starting from the stored 3, the two taps still open the panel and the count ends at 0.
		doubleTap(image);
		assertNotNull(phone.service(Popup.class));
		assertEquals(0, popup().getInt("clicks", -1));
	}

	@Test
	public void widgetDoubleTapWithOtherSettingLocksOrAsksForAdmin() throws Exception {
		// A doubletap_value of "2" selects the lock action instead of the panel.
		phone.app.getSharedPreferences("toucherimage", Context.MODE_PRIVATE).edit()
				.putString("doubletap_value", "2").commit();
		View image = widget();
		doubleTap(image);
		// With no admin active, the double tap starts Lockactivator instead of locking.
		assertEquals(Lockactivator.class.getName(),
				shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(phone.service(Popup.class));

		DevicePolicyManager dpm = (DevicePolicyManager) phone.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Marks Deviceadmin active, so the next double tap can lock.
		shadowOf(dpm).setActiveAdmin(new ComponentName(phone.app, Deviceadmin.class));
		// Android makes a new receiver per tap; Robolectric keeps one, so its block is lifted as the panel does
		phone.broadcast("change_button_pressed");
		doubleTap(image);
		KeyguardManager keyguard = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(keyguard.isKeyguardLocked());
		// Locked, with no further admin request started.
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}
}
