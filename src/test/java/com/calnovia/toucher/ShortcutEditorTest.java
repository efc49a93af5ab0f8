/*
 * Covers the shortcut editor and its app picker overlay. The slot table in the app's SQLite
 * database and the "app_pos" preferences hold the state they share. The editor shows one image per
 * slot, with the add placeholder where no row has that slot. Clicking a slot stores its number as
 * "pos" before the picker opens through the "enable_list" broadcast. The picker loads apps in the
 * background, which is why tests wait with await. A pick writes a row for the stored position,
 * sets that slot's flag and hands over to Popup_custom.
 */
package com.calnovia.toucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The shortcut editor (EffectsActivity) and its app picker overlay (Applist). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutEditorTest {
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Only a launchable package gets a Main activity with a MAIN/LAUNCHER filter; the picker test
	 * shows that packages without one are not listed.
	 */
	private void install(String pkg, String label, boolean launchable) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(phone.app.getPackageManager()).installPackage(info);
		if (launchable) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(main);
			shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(main, filter);
		}
	}

	private SQLiteDatabase db() {
		// Opens the app's database file and creates the slot table if it is missing, so rows can
		// be stored before the app has created it; repeated calls keep existing rows.
		SQLiteDatabase db = phone.app.openOrCreateDatabase("db_Toucher", Context.MODE_APPEND, null);
		db.execSQL("create table if not exists tbl_applist(app_id INTEGER PRIMARY KEY AUTOINCREMENT ,  app_pos INTEGER, app_package STRING);");
		return db;
	}

	private void store(int pos, String pkg) {
		// A null id lets AUTOINCREMENT assign the next app_id, so rows() returns rows in insertion
		// order.
		db().execSQL("insert into tbl_applist values(null, ?, ?)", new Object[] { pos, pkg });
	}

	private List<String> rows() {
		// Each row is formatted "pos:package", for example "5:com.one", in app_id order.
		Cursor c = db().rawQuery("select app_pos, app_package from tbl_applist order by app_id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(0) + ":" + c.getString(1));
		}
		return rows;
	}

	private SharedPreferences appPos() {
		return phone.app.getSharedPreferences("app_pos", Context.MODE_PRIVATE);
	}

	private static boolean isAddImage(ImageView slot) {
		// True only when the slot shows a drawable created from R.drawable.add; a slot with no
		// drawable gives false.
		return slot.getDrawable() != null
				&& shadowOf(slot.getDrawable()).getCreatedFromResId() == R.drawable.add;
	}

	private EffectsActivity openEditor() {
		// The router service runs and the table exists before the editor is built.
		phone.start(new Intent(phone.app, Broadcastservice_battery.class));
		phone.settle();
		db();
		return Robolectric.buildActivity(EffectsActivity.class).setup().get();
	}

	/** Runs the main looper and the app's services until the background work is done. */
	private void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 10 ms, about five seconds. Each round settles the phone so results
		// posted from background threads reach the main looper; the last check fails with "timed
		// out" if the condition never held.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			phone.settle();
		}
		assertTrue("timed out", done.call());
	}

	/** Opens the picker through the router and waits for its app list. */
	private ListView openPicker() throws Exception {
		if (phone.service(Broadcastservice_battery.class) == null) {
			phone.start(new Intent(phone.app, Broadcastservice_battery.class));
		}
		db();
		phone.broadcast("enable_list");
		final ListView list = (ListView) phone.service(Applist.class).root.findViewById(R.id.list);
		// The adapter is only set once background loading has finished.
		await(() -> list.getAdapter() != null);
		return list;
	}

	private static View pick(ListView list, String label) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// A fresh row view is built for each position to read its label. performItemClick runs
			// the picker's item listener, and the row is returned so callers can inspect its other
			// fields.
			View row = a.getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
				list.performItemClick(row, i, a.getItemId(i));
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are ApplicationInfo; appending "" turns a null label into the text "null"
			// instead of throwing.
			labels.add(((ApplicationInfo) list.getAdapter().getItem(i)).nonLocalizedLabel + "");
		}
		return labels;
	}

	@Test
	public void settingsOpenEditorShowingStoredIconsAndEmptySlotOpensPicker() throws Exception {
		install("com.example.mail", "Mail", true);
		Drawable mailIcon = new ColorDrawable(0xff00ff00);
		shadowOf(phone.app.getPackageManager()).setApplicationIcon("com.example.mail", mailIcon);
		HomeActivity home = phone.launch();
		// The row for slot 4 is stored before the editor opens, so the editor reads it when it is
		// created.
		store(4, "com.example.mail");

		phone.tapSetting(home, "prefchangeapp");
		Intent opened = shadowOf(home).getNextStartedActivity();
		EffectsActivity editor = Robolectric.buildActivity(EffectsActivity.class, opened).setup().get();

		// The editor shows exactly the drawable the package manager returns for the stored
		// package.
		assertSame(mailIcon, ((ImageView) editor.findViewById(R.id.img_four)).getDrawable());
		assertTrue(isAddImage((ImageView) editor.findViewById(R.id.img_first)));

		// Clicking empty slot 2 stores pos 2 and opens the picker as the only overlay.
		editor.findViewById(R.id.img_second).performClick();
		phone.settle();
		assertEquals(2, appPos().getInt("pos", 0));
		assertNotNull(phone.service(Applist.class));
		assertEquals(1, phone.windows().size());
	}

	@Test
	public void setSlotOffersRemoveOrAdd() {
		// The package in slot 3 is not installed, yet the slot counts as set and offers a dialog.
		store(3, "com.example.gone");
		EffectsActivity editor = openEditor();
		editor.findViewById(R.id.img_third).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button deletes the row, sets flag3 to 0, and finishes and restarts the
		// editor, so slot 3 then shows the add image.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertEquals(new ArrayList<String>(), rows());
		assertEquals(0, appPos().getInt("flag3", -1));
		assertTrue(editor.isFinishing());
		Intent restart = shadowOf(editor).getNextStartedActivity();
		assertEquals(EffectsActivity.class.getName(), restart.getComponent().getClassName());
		EffectsActivity again = Robolectric.buildActivity(EffectsActivity.class, restart).setup().get();
		assertTrue(isAddImage((ImageView) again.findViewById(R.id.img_third)));

		store(6, "com.example.gone");
		again.findViewById(R.id.img_six).performClick();
		// The negative button on a set slot opens the picker for slot 6 and keeps the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		phone.settle();
		assertEquals(6, appPos().getInt("pos", 0));
		assertNotNull(phone.service(Applist.class));
		assertEquals(1, rows().size());
	}

	@Test
	public void shareSendsStoreLinkAndBackLeaves() {
		EffectsActivity editor = openEditor();
		// The share item sends plain text, with the app name as the subject and a text that
		// contains the name and the store link.
		shadowOf(editor).clickMenuItem(R.id.share);
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String name = editor.getString(R.string.app_name);
		assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(name));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
				.contains("https://play.google.com/store/apps/details?id=com.calnovia.toucher"));

		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void pickerListsUnchosenLaunchableAppsByLabelAndStoresThePick() throws Exception {
		// Zebra and Apple are launchable, Hidden is not, and Chosen is already stored in slot 1;
		// pos 5 is the slot being filled.
		install("com.one", "Zebra", true);
		install("com.two", "Apple", true);
		install("com.three", "Hidden", false);
		install("com.four", "Chosen", true);
		store(1, "com.four");
		appPos().edit().putInt("pos", 5).commit();

		ListView list = openPicker();
		// Once the list has loaded, the picker has closed its cursor and its database.
		assertTrue(phone.service(Applist.class).cur.isClosed());
		assertFalse(phone.service(Applist.class).db.isOpen());
		List<String> labels = labels(list);
		assertFalse(labels.contains("Hidden"));
		assertFalse(labels.contains("Chosen"));
		// Apple comes before Zebra, so the list is ordered by label, not by install order.
		assertTrue(labels.indexOf("Apple") >= 0 && labels.indexOf("Apple") < labels.indexOf("Zebra"));

		// Picking Zebra shows its package and an icon in the row, appends 5:com.one after the
		// existing row, sets flag5 to 1, closes the picker and opens Popup_custom.
		View row = pick(list, "Zebra");
		assertEquals("com.one", ((TextView) row.findViewById(R.id.app_paackage)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
		phone.settle();
		assertEquals("[1:com.four, 5:com.one]", rows().toString());
		assertEquals(1, appPos().getInt("flag5", 0));
		assertNull(phone.service(Applist.class));
		assertNotNull(phone.service(Popup_custom.class));
	}

	@Test
	public void searchNarrowsTheListByLabel() throws Exception {
		install("com.one", "Zebra", true);
		install("com.two", "Apple", true);
		final ListView list = openPicker();
		EditText search = (EditText) phone.service(Applist.class).root.findViewById(R.id.edit_search);
		// Uppercase "PP" matches "Apple" and not "Zebra", so the filter ignores case.
		search.setText("PP");
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Apple]", labels(list).toString());
	}

	@Test
	public void searchTypedWhileAppsLoadAppliesOnceLoaded() throws Exception {
		install("com.one", "Zebra", true);
		install("com.two", "Apple", true);
		List<Runnable> loading = new ArrayList<Runnable>();
		// AsyncTask runnables are collected instead of run, so the search text is typed before any
		// app has loaded. Running the first queued task then loads the apps, and the filter
		// already typed must still apply.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		phone.start(new Intent(phone.app, Broadcastservice_battery.class));
		db();
		phone.broadcast("enable_list");
		View root = phone.service(Applist.class).root;
		((EditText) root.findViewById(R.id.edit_search)).setText("PP");
		loading.get(0).run();
		final ListView list = (ListView) root.findViewById(R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("[Apple]", labels(list).toString());
	}

	@Test
	public void appChosenMeanwhileIsRefused() throws Exception {
		install("com.one", "Zebra", true);
		ListView list = openPicker();
		// The row for com.one is written after the list has loaded. The pick must check the table
		// again, show the toast, write nothing and leave the picker open.
		store(2, "com.one");
		pick(list, "Zebra");
		phone.settle();
		assertEquals("This application is already selected.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows().size());
		assertNotNull(phone.service(Applist.class));
	}

	@Test
	public void closeIconAndBackKeyClosePicker() throws Exception {
		openPicker();
		// The close icon, and below it the back key, each stop the picker and leave no overlay
		// window.
		phone.service(Applist.class).root.findViewById(R.id.img_close).performClick();
		phone.settle();
		assertNull(phone.service(Applist.class));
		assertEquals(0, phone.windows().size());

		openPicker();
		View root = phone.service(Applist.class).root;
		root.requestFocus();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.settle();
		assertNull(phone.service(Applist.class));
		assertEquals(0, phone.windows().size());
	}
}
