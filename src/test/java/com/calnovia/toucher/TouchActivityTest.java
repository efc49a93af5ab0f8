/*
 * Tests the floating toucher button. A TouchActivity service puts one overlay view on screen, and
 * touch events sent to that view either open the panel or drag the button. On release the position
 * snaps to a screen edge and is saved in preferences. A release starts a fade thread, which
 * stopFade interrupts and joins after every test. Further tests check orientation handling, that
 * each broadcast is handled once after repeated starts, and that receivers are released on
 * destroy.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The draggable toucher button (TouchActivity on TouchService_battery and TouchMovingView). */
@RunWith(RobolectricTestRunner.class)
public class TouchActivityTest {
	@Rule
	public final Phone phone = new Phone();
	private TouchActivity toucher;

	private View startToucher() {
		// The router service starts first. TouchActivity must resolve as a declared service and
		// must add exactly one overlay, which is returned as the button; the instance is kept for
		// stopFade.
		phone.start(new Intent(phone.app, Broadcastservice_battery.class));
		Intent start = new Intent(phone.app, TouchActivity.class);
		assertNotNull(phone.app.getPackageManager().resolveService(start, 0));
		phone.start(start);
		phone.settle();
		toucher = phone.service(TouchActivity.class);
		assertEquals(1, phone.windows().size());
		return phone.windows().get(0);
	}

	/** Ends the fade thread a release started, and delivers what it sent. */
	@After
	public void stopFade() throws InterruptedException {
		if (toucher != null && toucher.thrd != null) {
			toucher.thrd.interrupt();
			toucher.thrd.join();
		}
		phone.settle();
	}

	private static void touch(View button, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// One pointer at (x, y), with the same down time and event time and no meta state.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(View button) {
		// Down and up at the same point with no move in between, so the button treats it as a tap,
		// not a drag.
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		phone.settle();
	}

	private SharedPreferences prefs(String name) {
		return phone.app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private SharedPreferences saved() {
		// TouchActivity saves its position in preferences named by its canonical class name.
		return prefs(TouchActivity.class.getCanonicalName());
	}

	@Test
	public void toucherOverlayTapOpensPanelAndTapClosesIt() throws Exception {
		View button = startToucher();
		tap(button);
		assertNotNull(phone.service(Popup.class));

		// The fade thread is ended first. With "touch" set to 1 and the toucher re-enabled, the
		// same tap leaves no Popup running.
		stopFade();
		prefs("popup").edit().putInt("touch", 1).commit();
		phone.broadcast("enable_tocher");
		tap(button);
		assertNull(phone.service(Popup.class));
	}

	@Test
	public void dragSnapsToNearerEdgeSavesAndFades() throws Exception {
		View button = startToucher();
		int width = phone.app.getResources().getDisplayMetrics().widthPixels;
		// A release at width - 20 snaps right to x = width, and one at 20 snaps left to x = 0. The
		// saved y is 50 below the release point: 300 gives 250 and 200 gives 150. x is also copied
		// as a float into the "xy" preferences.
		drag(button, width - 20, 300);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(width, lp.x);
		assertEquals(250, lp.y);
		assertEquals(width, saved().getInt("x", -1));
		assertEquals(250, saved().getInt("y", -1));
		assertEquals(width, prefs("xy").getFloat("x", -1), 0);

		drag(button, 20, 200);
		lp = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(0, lp.x);
		assertEquals(0, saved().getInt("x", -1));
		assertEquals(150, saved().getInt("y", -1));

		// the fade thread ticks every 100 ms
		for (int i = 0; i < 50 && prefs("popup").getInt("op", 0) == 0; i++) {
			Thread.sleep(20);
			phone.settle();
		}
		int op = prefs("popup").getInt("op", 0);
		assertTrue("op " + op, op >= 5 && op <= 150);
	}

	private void drag(View button, float x, float y) {
		// Down at (5, 5), one move halfway, one move to the target, then release there.
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_MOVE, x / 2, y / 2);
		touch(button, MotionEvent.ACTION_MOVE, x, y);
		touch(button, MotionEvent.ACTION_UP, x, y);
		phone.settle();
	}

	@Test
	public void orientationChangeReachesMovingViewAndToasts() {
		startToucher();
		// Qualifiers change first, then the broadcast arrives. The receiver toasts and stores the
		// Configuration orientation constant, not a boolean, under "isPortrait".
		RuntimeEnvironment.setQualifiers("+land");
		phone.broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals("landscape", ShadowToast.getTextOfLatestToast());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, saved().getInt("isPortrait", -1));

		RuntimeEnvironment.setQualifiers("+port");
		phone.broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals("portrait", ShadowToast.getTextOfLatestToast());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, saved().getInt("isPortrait", -1));
	}

	@Test
	public void movingViewWithoutListenerFollowsARotation() {
		View button = new View(phone.app);
		// A plain view with no listener, and landscape stored in the "head" preferences; init must
		// still add the view to the window manager.
		prefs("head").edit().putInt("isPortrait", Configuration.ORIENTATION_LANDSCAPE).commit();
		new TouchMovingView(button, "head").init((WindowManager) phone.app.getSystemService(Context.WINDOW_SERVICE));
		assertTrue(phone.windows().contains(button));
	}

	@Test
	public void toucherHandlesEachBroadcastOnceAndReleasesItsReceivers() {
		startToucher();
		// A second start of the same service. One broadcast must still give exactly one toast, so
		// receivers are not registered twice.
		phone.start(new Intent(phone.app, TouchActivity.class));
		phone.settle();
		prefs("toucherimage").edit().putInt("image", 1).commit();
		int toasts = ShadowToast.shownToastCount();
		phone.broadcast("change_toucher_org");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// destroyed as Android does, which only logs a receiver left behind
		phone.running.remove(TouchActivity.class.getName()).destroy();
		for (ShadowApplication.Wrapper w : shadowOf(phone.app).getRegisteredReceivers()) {
			Class<?> owner = w.broadcastReceiver.getClass().getEnclosingClass();
			assertFalse(w.broadcastReceiver.toString(), (owner != null && owner.isInstance(toucher))
					|| w.broadcastReceiver instanceof OrientationChangedReceiver);
		}
	}
}
