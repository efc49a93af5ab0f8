/*
 * Shows a full-screen overlay that lists the installed apps that can be launched and are not yet
 * stored in tbl_applist, and lets the user filter the list by text and pick one app. init adds the
 * window, wires its listeners and starts LoadApplications, which builds and sorts the list off the
 * main thread; onPostExecute attaches the adapter and applies any text already typed. Picking an
 * app stores its package in the slot read from the "app_pos" preferences, marks that slot, sends
 * broadcasts and removes the overlay. The close button and the back key also remove the root view
 * and stop the service.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Applist extends Service_popup {
	Cursor cur;
	SQLiteDatabase db;
	ListView lst_app;
	ProgressBar prgbar;
	/**
	 * Written by the loading thread and sorted by display name; the adapter is built from it.
	 */
	private List<ApplicationInfo> applist = null;
	/**
	 * Stays null until doInBackground finishes, which is why the search watcher checks it before
	 * filtering.
	 */
	private ApplicationAdapter listadaptor = null;
	/**
	 * Package of the row the user tapped last.
	 */
	String org_packagename;
	View root;
	EditText edit_search;
	static final int RESULT_ENABLE = 1;
	private WindowManager wm;
	private WindowManager.LayoutParams mLayoutParams;
	private PackageManager packageManager = null;
	ApplicationInfo app;
	ImageView img_close;
	private boolean stopped;
	private long interval;

	/**
	 * Builds the overlay through init and returns its root, which init has already added to the
	 * window manager.
	 */
	@Override
	protected View getFloatingView() {
		Log.i("view", "view");
		init();
		return root;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Inflates and attaches the overlay, wires its listeners and starts loading the app list.
	 * getFloatingView and onStartCommand both call this, and each call adds a new root view;
	 * onStartCommand calls it only on the first start.
	 */
	@SuppressLint("NewApi")
	private void init() {
		Log.i("", "start");
		// Fills the screen as a phone-type overlay that dims what lies behind it, keeps the screen
		// on, and can show over the lock screen and wake the display.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				PixelFormat.TRANSLUCENT);
		// Opens the keyboard when the window gains focus, so the search field can be typed into at
		// once.
		mLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		root = LayoutInflater.from(this).inflate(
				R.layout.activity_applist_dialog, null);
		// The root must be focusable, or onKey would not receive the back key.
		root.setOnKeyListener(this);
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
		// The window is added before the lookups below, so it appears with the progress bar while
		// the apps load.
		wm.addView(root, mLayoutParams);

		packageManager = getPackageManager();
		img_close = (ImageView) root.findViewById(R.id.img_close);
		edit_search = (EditText) root.findViewById(R.id.edit_search);

		lst_app = (ListView) root.findViewById(R.id.list);
		prgbar = (ProgressBar) root.findViewById(R.id.prgbar);
		img_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Broadcastservice_battery answers this by stopping this service and storing the
				// shared enabled flag as false.
				sendBroadcast(new Intent("disable_list"));

				wm.removeView(root);
				stopSelf();
			}
		});
		edit_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// The lowercased copy is only logged; the filter gets the raw text in cs.
				String searchString = edit_search.getText().toString()
						.toLowerCase(Locale.getDefault());
				Log.i("", searchString);
				// Until the apps are loaded there is no list to filter; onPostExecute applies the
				// text then.
				if (listadaptor != null)
					listadaptor.getFilter().filter(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		lst_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long arg3) {

				// The package is read from the tapped row rather than from applist by position, so
				// the pick stays right after a filter has changed which rows are shown.
				TextView txt_package = (TextView) view
						.findViewById(R.id.app_paackage);
				org_packagename = txt_package.getText().toString();
				// The package is checked again at tap time; if it is already stored, checkdb shows
				// its toast and the overlay stays open.
				int ch = checkdb(org_packagename);
				Log.i("", "" + ch);
				if (ch == 0) {
					SharedPreferences app_pos = getSharedPreferences("app_pos",
							MODE_PRIVATE);
					// The slot comes from "pos" (default 1). For pos 3 the row becomes (null, "3",
					// package) and the key "flag3" is set to 1.
					int pos = app_pos.getInt("pos", 1);
					db = openOrCreateDatabase("db_Toucher",
							MODE_APPEND, null);
					db.execSQL("insert into tbl_applist values(?,?,?);",
							new Object[] { null, String.valueOf(pos),
									org_packagename });
					db.close();
					SharedPreferences.Editor editor = app_pos.edit();
					String flag = "flag" + pos;
					editor.putInt(flag, 1);
					editor.commit();
					// Broadcastservice_battery answers enable_popup_custom by starting
					// Popup_custom; the overlay is then removed.
					sendBroadcast(new Intent("enable_popup_custom"));
					sendBroadcast(new Intent("hide_customapp"));
					sendBroadcast(new Intent("disable_tocher"));

					wm.removeView(root);
					stopSelf();
				}
			}
		});

		// Runs the load off the main thread; onPreExecute shows the progress bar first.
		new LoadApplications().execute();
		this.setInterval(500);

	}

	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = null;

		@Override
		protected Void doInBackground(Void... params) {
			// Each installed package goes through checkForLaunchIntent, which opens the database
			// once per launchable package.
			applist = checkForLaunchIntent(packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA));
			Collections.sort(applist,
					new ApplicationInfo.DisplayNameComparator(packageManager));
			listadaptor = new ApplicationAdapter(Applist.this,
					R.layout.snippet_list_row, applist);

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the list view is touched only here and not in
			// doInBackground.
			lst_app.setAdapter(listadaptor);
			// text typed while the apps were loading
			if (edit_search.length() > 0)
				listadaptor.getFilter().filter(edit_search.getText().toString());
			prgbar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			prgbar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	// Returns 1 if the package is already stored in tbl_applist, otherwise 0.
	private int checkdb(String packageName) {
		// Reads every row of tbl_applist and compares app_package case-insensitively; an empty
		// table returns 0 at once.
		int i = 0;
		db = openOrCreateDatabase("db_Toucher",
				MODE_APPEND, null);

		cur = db.rawQuery("select * from tbl_applist;", null);
		int count = cur.getCount();
		if (count != 0) {

			while (cur.moveToNext()) {
				String packagename = cur.getString(cur
						.getColumnIndex("app_package"));
				if (packagename.equalsIgnoreCase(packageName)) {
					// closed first, as the toast throws on the loading thread, which has no looper
					cur.close();
					db.close();
					Toast.makeText(getApplicationContext(),
							"This application is already selected.",
							Toast.LENGTH_SHORT).show();
					Log.i("", "if");
					return 1;

				} else {
					Log.i("", "else");
				}
			}
		} else {
			cur.close();
			db.close();
			return i;
		}
		cur.close();
		db.close();
		return i;
	}

	private List<ApplicationInfo> checkForLaunchIntent(
			List<ApplicationInfo> list) {
		// This local list shadows the applist field; only the returned list ends up in the field.
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		int check = 0;
		for (ApplicationInfo info : list) {
			try {

				// A package is kept only if it can be launched and checkdb reports it as not yet
				// stored; an exception for one package drops that package, and the loop goes on.
				if (null != packageManager
						.getLaunchIntentForPackage(info.packageName)) {
					check = checkdb(info.packageName);

					if (check == 0) {
						applist.add(info);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return applist;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The first start command builds the overlay through init. A later one, while it shows, leaves
	 * it as it is.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (root == null)
			init();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down is handled, so one press does not remove the view twice; returning false
		// lets the event go on.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				wm.removeView(root);
				stopSelf();
				break;
			}
		}
		return false;
	}

}
