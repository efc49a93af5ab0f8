/*
 * Checks the app's broadcast router. Each "enable_" or "disable_" action for the three overlay
 * panels starts or stops that panel's service and writes one shared enabled flag. Battery
 * broadcasts are turned into a remaining-time estimate stored in the "time" preferences. PopupTest
 * also uses battery to give the panel a level before it opens.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
	@Rule
	public final Phone phone = new Phone();

	static void battery(Phone phone, int level, int scale) {
		// Sent as sticky, so a receiver registered after the send still gets the last level;
		// settle delivers it.
		phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale));
		phone.settle();
	}

	@Test
	public void eachActionStartsOrStopsItsPanelAndSetsTheFlag() {
		// the launcher starts the router again each time it opens
		phone.launch();
		phone.launch();
		SharedPreferences global = phone.app.getSharedPreferences("Global.Key", Context.MODE_PRIVATE);
		String flag = Utilities.getKey(Service_popup.class, "/enabled");
		String[] names = { "popup", "popup_custom", "list" };
		Class<?>[] panels = { Popup.class, Popup_custom.class, Applist.class };
		for (int i = 0; i < names.length; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> panel = (Class<? extends Service>) panels[i];
			// The window count is taken before each panel opens, so the check is relative to any
			// overlays already showing.
			int windows = phone.windows().size();
			// a second start while the panel shows adds no second overlay
			phone.broadcast("enable_" + names[i]);
			// The action is sent twice on purpose: the count must rise by exactly one.
			phone.broadcast("enable_" + names[i]);
			assertNotNull(names[i], phone.service(panel));
			assertEquals(names[i], windows + 1, phone.windows().size());
			// Each read uses the opposite default (false when true is expected, true when false is
			// expected), so the check passes only if the flag was actually written.
			assertEquals(names[i], true, global.getBoolean(flag, false));
			phone.broadcast("disable_" + names[i]);
			assertNull(names[i], phone.service(panel));
			assertEquals(names[i], false, global.getBoolean(flag, true));
		}
	}

	@Test
	public void batteryLevelGivesHoursOrMinutesLeft() {
		phone.launch();
		SharedPreferences time = phone.app.getSharedPreferences("time", Context.MODE_PRIVATE);
		// 45 of 100 gives hour 4, min 5 and remain "4 h"; 7 of 100 gives hour 0, min 7 and remain
		// "7 m". In these two cases remain is shown in minutes when there are no whole hours.
		battery(phone, 45, 100);
		assertEquals(4, time.getInt("hour", -1));
		assertEquals(5, time.getInt("min", -1));
		assertEquals("4 h", time.getString("remain", null));
		battery(phone, 7, 100);
		assertEquals(0, time.getInt("hour", -1));
		assertEquals(7, time.getInt("min", -1));
		assertEquals("7 m", time.getString("remain", null));
	}
}
