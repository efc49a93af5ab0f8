/*
 * Long-running background service that listens for battery changes and for six app-defined
 * actions, which start or stop the Popup, Popup_custom and Applist services and record an enabled
 * flag in the "Global.Key" preferences. The receivers are registered in onCreate, but they use the
 * preference fields that onStart sets, so onStart must have run before such a broadcast arrives.
 * The battery receiver tracks the charging state in the "time" preferences, turns the raw level
 * into a percentage and calls gettime, which stores an hour or minute figure as "remain".
 * onDestroy asks for the service to start again before it unregisters all seven receivers.
 */
package com.calnovia.toucher;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class Broadcastservice_battery extends Service {

	private DevicePolicyManager dpm_popup;
	/**
	 * sp_popup, sp_popup_custom and sp_list all open the same "Global.Key" file, and every
	 * receiver writes the same key, so enabling or disabling any one of them overwrites one shared
	 * flag.
	 */
	private SharedPreferences sp_popup;
	private DevicePolicyManager dpm_popup_custom;
	private SharedPreferences sp_popup_custom;
	private DevicePolicyManager dpm_list;
	private SharedPreferences sp_list;
	/**
	 * Battery percentage from 0 to 100, set by the battery receiver and read by gettime.
	 */
	int level;
	int estimate_day;
	int estimate_hour;
	int estimate_minute;
	String formattedTime;

	Handler handler = new Handler();

	/**
	 * ACTION_BATTERY_CHANGED is a sticky system broadcast, so registering delivers the current
	 * battery state right away.
	 */
	private void registerBatteryLevelReceiver() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(battery_receiver, filter);
	}

	/**
	 * On Android 13 and later, RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent
	 * from inside the app; newer targets require an export flag for non-system actions.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private final BroadcastReceiver disable_popup_custom = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			SharedPreferences.Editor editor = sp_popup_custom.edit();
			Intent i = new Intent(getApplicationContext(), Popup_custom.class);

			stopService(i);
			Log.d("DEBUG", "Service should be stopped");
			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), false);
			editor.commit();
			// Sent after the flag is committed, so a listener reading the preferences sees the new
			// value.
			sendBroadcast(new Intent("refresh"));
		}
	};

	private final BroadcastReceiver enable_list = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			SharedPreferences.Editor editor = sp_list.edit();
			Intent i = new Intent(getApplicationContext(), Applist.class);

			startService(i);

			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), true);
			editor.commit();

		}
	};

	private final BroadcastReceiver disable_list = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			SharedPreferences.Editor editor = sp_list.edit();
			Intent i = new Intent(getApplicationContext(), Applist.class);

			stopService(i);

			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), false);
			editor.commit();

		}
	};

	private final BroadcastReceiver enable_popup_custom = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			SharedPreferences.Editor editor = sp_popup_custom.edit();
			Intent i = new Intent(getApplicationContext(), Popup_custom.class);

			startService(i);
			Log.d("DEBUG", "Service should be started");
			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), true);
			editor.commit();

		}
	};

	private final BroadcastReceiver disable_popup = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent arg1) {
			// Sent through the receiving context before Popup is stopped.
			c.sendBroadcast(new Intent("change_button_pressed"));
			SharedPreferences.Editor editor = sp_popup.edit();
			Intent i = new Intent(getApplicationContext(), Popup.class);

			stopService(i);
			Log.d("DEBUG", "Service should be stopped");
			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), false);
			editor.commit();

		}
	};

	private final BroadcastReceiver enable_popup = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			SharedPreferences.Editor editor = sp_popup.edit();
			Intent i = new Intent(getApplicationContext(), Popup.class);

			startService(i);
			Log.d("DEBUG", "Service should be started");
			editor.putBoolean(Utilities.getKey(Service_popup.class,
					"/enabled"), true);
			editor.commit();

		}
	};
	private BroadcastReceiver battery_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// The defaults of -1 for level and scale make a missing extra skip the percentage step
			// below.
			boolean isPresent = intent.getBooleanExtra(
					BatteryManager.EXTRA_PRESENT, false);
			int scale = intent.getIntExtra(
					BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(
					BatteryManager.EXTRA_STATUS, 0);
			int level = intent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			SharedPreferences time = getSharedPreferences("time",
					Context.MODE_PRIVATE);

			// These reads are replaced by gettime whenever a valid level arrives.
			estimate_hour = time.getInt("hour", 0);
			estimate_minute = time.getInt("min", 0);
			Bundle bundle = intent.getExtras();
			// When charging, charging_out is cleared and charging_trans is set to 1 the first
			// time; in any other state charging and charging_trans are reset to 0, so
			// charging_trans marks entry into charging.
			if (getStatusString(status).equalsIgnoreCase("Charging")) {
				SharedPreferences.Editor editor = time.edit();
				editor.putInt("charging_out", 0);
				editor.commit();
				int ch = time.getInt("charging_trans", 0);
				if (ch == 0) {
					SharedPreferences.Editor editor_trans = time.edit();
					editor_trans.putInt("charging_trans", 1);
					editor_trans.commit();
				}

			} else {
				SharedPreferences.Editor editor = time.edit();
				editor.putInt("charging", 0);
				editor.putInt("charging_trans", 0);
				editor.commit();
			}
			Log.i("BatteryLevel", bundle.toString());
			if (isPresent) {

				if (level >= 0 && scale > 0) {
					// The local level shadows the field, hence the qualified name. Integer
					// division truncates: level 180 with scale 200 gives 90.
					Broadcastservice_battery.this.level = (level * 100)
							/ scale;
					gettime();
				}

			}

		}

		// Only BATTERY_STATUS_CHARGING maps to "Charging", the one value onReceive compares
		// against.
		private String getStatusString(int status) {
			String statusString = "Unknown";

			switch (status) {
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
				break;
			case BatteryManager.BATTERY_STATUS_CHARGING:
				statusString = "Charging";
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
				statusString = "Discharging";
				break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				statusString = "Not Charging";
				break;
			case BatteryManager.BATTERY_STATUS_FULL:
				statusString = "Full";
				break;
			}

			return statusString;
		}

		// Stores a rough remaining-time estimate derived from the battery level.
		private void gettime() {
			SharedPreferences time = getSharedPreferences("time",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = time.edit();
			// Zeros are committed first and then overwritten below.
			editor.putInt("hour", 0);
			editor.putInt("min", 0);
			editor.putInt("day", 0);
			editor.commit();
			// The percentage divided by 10 is split at the decimal point into hours and minutes,
			// so minutes are the tenths digit, not sixtieths. Level 45 gives "4.5", hour 4 and min
			// 5; level 100 gives "10.0", hour 10 and min 0.
			float float_min = (float) level / 10;

			String String_time = String.valueOf(float_min);
			String String_min = String_time.substring(
					String_time.indexOf(".")).replace(".", "");
			String String_hour = String_time.substring(0,
					String_time.indexOf("."));
			Log.i("float_min", "" + float_min);
			Log.i("float_time", "" + String_time);
			Log.i("min", "" + String_min);
			Log.i("hour", "" + String_hour);
			int min = Integer.parseInt(String_min);
			int hour = Integer.parseInt(String_hour);
			editor.putInt("hour", hour);
			editor.putInt("min", min);
			editor.commit();
			estimate_hour = time.getInt("hour", 0);
			estimate_minute = time.getInt("min", 0);
			// Only one unit is stored: level 7 gives hour 0 and remain "7 m", while level 45 gives
			// "4 h".
			if (estimate_hour == 0) {
				editor.putString("remain", estimate_minute + " m");
				editor.commit();
			} else {
				editor.putString("remain", estimate_hour + " h");
				editor.commit();
			}

		}
	};
	public Runnable touch = new Runnable() {

		@Override
		public void run() {

		}
	};

	private final GestureDetector.SimpleOnGestureListener detector = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Toast.makeText(getApplicationContext(), "doubletap",
					Toast.LENGTH_SHORT).show();
			return true;
		}

	};

	/**
	 * Runs on every start, so the null checks fetch each service and preference object only once;
	 * any exception is logged and not thrown. enable_tocher is sent on each start.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {

		try {
			Log.i("service", "service started");
			sendBroadcast(new Intent("enable_tocher"));
			if (dpm_popup == null) {
				dpm_popup = (DevicePolicyManager) this
						.getSystemService(Context.DEVICE_POLICY_SERVICE);
			}

			if (sp_popup == null) {
				sp_popup = this.getApplicationContext().getSharedPreferences(
						"Global.Key", Context.MODE_PRIVATE);
			}
			if (dpm_popup_custom == null) {
				dpm_popup_custom = (DevicePolicyManager) this
						.getSystemService(Context.DEVICE_POLICY_SERVICE);
			}

			if (sp_popup_custom == null) {
				sp_popup_custom = this.getApplicationContext()
						.getSharedPreferences("Global.Key",
								Context.MODE_PRIVATE);
			}
			if (dpm_list == null) {
				dpm_list = (DevicePolicyManager) this
						.getSystemService(Context.DEVICE_POLICY_SERVICE);
			}

			if (sp_list == null) {
				sp_list = this.getApplicationContext().getSharedPreferences(
						"Global.Key", Context.MODE_PRIVATE);
			}

			handler.postDelayed(touch, 5000);

		} catch (Exception e) {
			Log.i("error in service:-", "" + e);
		}
	}

	@Override
	public void onCreate() {

		// All receivers are registered once at creation, as onStart runs on every start.
		registerBatteryLevelReceiver();
		registerAppReceiver(disable_popup_custom, "disable_popup_custom");
		registerAppReceiver(enable_popup_custom, "enable_popup_custom");
		registerAppReceiver(disable_popup, "disable_popup");
		registerAppReceiver(enable_list, "enable_list");
		registerAppReceiver(disable_list, "disable_list");
		registerAppReceiver(enable_popup, "enable_popup");
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// Asks the system to start this service again, so a stop is followed by a fresh
			// instance whose onCreate registers the receivers again.
			Intent i = new Intent(this, Broadcastservice_battery.class);
			startService(i);
		} catch (Exception e) {
			Log.i("error to call service Destroy", "" + e);
		}
		// All seven receivers registered in onCreate are unregistered here; unregistering a
		// receiver that is not registered throws.
		unregisterReceiver(battery_receiver);
		unregisterReceiver(disable_popup_custom);
		unregisterReceiver(enable_popup_custom);
		unregisterReceiver(disable_popup);
		unregisterReceiver(enable_list);
		unregisterReceiver(disable_list);
		unregisterReceiver(enable_popup);
		super.onDestroy();
	}

}
