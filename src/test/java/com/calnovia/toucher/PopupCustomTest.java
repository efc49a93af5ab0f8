/*
 * Checks the eight-slot custom panel against the storage the shortcut editor writes: one row per
 * slot in tbl_applist of db_Toucher, plus a flagN marker in the "app_pos" prefs. Packages are
 * faked through Robolectric's package manager, each with a launcher activity and its own icon, so
 * a test can tell which app a slot shows and starts. Every test opens the panel with the
 * enable_popup_custom broadcast and reads the slots by their view ids.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PopupCustomTest {
	/**
	 * Slot n, counted from 1, is SLOTS[n - 1].
	 */
	static final int[] SLOTS = { R.id.img_first, R.id.img_second, R.id.img_third, R.id.img_four,
			R.id.img_five, R.id.img_six, R.id.img_seven, R.id.img_eight };
	@Rule
	public final Phone phone = new Phone();
	SharedPreferences appPos;
	SQLiteDatabase db;

	@Before
	public void launch() {
		phone.launch();
		appPos = phone.app.getSharedPreferences("app_pos", Context.MODE_PRIVATE);
		// Opens the same database name the panel reads, so rows written here are the ones it sees.
		db = phone.app.openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
	}

	/** Puts package pkg in slot n as the shortcut editor does. */
	void store(int n, String pkg) {
		// Supplies three values in table order: null, the slot number as text, and the package
		// name.
		db.execSQL("insert into tbl_applist values(?,?,?);", new Object[] { null, String.valueOf(n), pkg });
		// A flag of 1 marks the slot as filled; the panel resets it to 0 when the package is gone.
		appPos.edit().putInt("flag" + n, 1).commit();
	}

	Drawable install(String pkg) {
		ShadowPackageManager pm = shadowOf(phone.app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// A MAIN/LAUNCHER activity gives the package a launch intent, which a slot tap needs in
		// order to start it.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		// A colour taken from the name's hash gives each package its own drawable instance;
		// assertSame compares instances, so only identity matters here.
		Drawable icon = new ColorDrawable(pkg.hashCode());
		pm.setApplicationIcon(pkg, icon);
		return icon;
	}

	ImageView open(int slot) {
		phone.broadcast("enable_popup_custom");
		Popup_custom panel = phone.service(Popup_custom.class);
		// The panel's root must be the first overlay window, which confirms that the panel is what
		// is showing.
		assertSame(panel.root, phone.windows().get(0));
		return (ImageView) panel.root.findViewById(SLOTS[slot - 1]);
	}

	@Test
	public void setSlotShowsItsAppIconAndLaunchesIt() {
		Drawable[] icons = new Drawable[9];
		for (int n = 1; n <= 8; n++) {
			icons[n] = install("app.no" + n);
			store(n, "app.no" + n);
		}
		for (int n = 1; n <= 8; n++) {
			ImageView slot = open(n);
			assertSame("slot " + n, icons[n], slot.getDrawable());
			// Tapping a filled slot launches that package and closes the panel, leaving no
			// overlay.
			slot.performClick();
			phone.settle();
			Intent launched = shadowOf(phone.app).getNextStartedActivity();
			assertEquals("slot " + n, "app.no" + n, launched.getComponent().getPackageName());
			assertNull(phone.service(Popup_custom.class));
			assertEquals(0, phone.windows().size());
		}
	}

	@Test
	public void emptySlotStoresItsNumberAndOpensThePicker() {
		for (int n = 1; n <= 8; n++) {
			open(n).performClick();
			phone.settle();
			// The tapped empty slot's number is stored as pos before the picker opens.
			assertEquals(n, appPos.getInt("pos", 0));
			assertNotNull("slot " + n, phone.service(Applist.class));
			// Closes the picker, so the next round opens the panel afresh.
			phone.service(Applist.class).root.findViewById(R.id.img_close).performClick();
			phone.settle();
		}
	}

	@Test
	public void uninstalledAppIsDroppedAndItsSlotOffersAdd() {
		for (int n = 1; n <= 8; n++) {
			store(n, "gone.no" + n);
		}
		// A single open is enough: every slot whose package is not installed shows the add icon,
		// has its flag reset to 0, and has its row deleted, leaving the table empty.
		open(1);
		for (int n = 1; n <= 8; n++) {
			ImageView slot = (ImageView) phone.service(Popup_custom.class).root.findViewById(SLOTS[n - 1]);
			assertEquals(R.drawable.add, shadowOf(slot.getDrawable()).getCreatedFromResId());
			assertEquals(0, appPos.getInt("flag" + n, -1));
		}
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_applist"));
	}

	@Test
	public void backIconReturnsToThePopup() {
		open(1);
		phone.service(Popup_custom.class).root.findViewById(R.id.img_back).performClick();
		phone.settle();
		assertNull(phone.service(Popup_custom.class));
		// The back icon stops the custom panel and leaves the Popup panel as the only overlay.
		assertSame(phone.service(Popup.class).root, phone.windows().get(0));
		assertEquals(1, phone.windows().size());
	}
}
