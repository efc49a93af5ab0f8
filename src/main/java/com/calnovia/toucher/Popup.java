/*
 * Shows a full-screen quick-settings overlay from a service. init inflates the layout and adds it
 * to the window manager above the lock screen, reads the saved theme, time estimate and toggle
 * states from shared preferences and the live system, then wires click listeners that toggle
 * Wi-Fi, Bluetooth, torch, ringer mode and brightness or open other screens. Battery broadcasts
 * keep a percentage in txt_day, and a broadcast with action "xyz" plays a zoom-out animation. Both
 * closing paths remove root and stop the service, after which onDestroy unregisters the receivers
 * that init registered.
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

public class Popup extends Service_popup implements Animation.AnimationListener {
	TextView txt_day, txt_hm;
	ImageView img_more;
	ImageView img_main;

	ImageView img_lock;
	ImageView img_btooth;
	ImageView img_wifi;
	/**
	 * Battery charge in percent, last computed by battery_receiver; stays 0 until a usable
	 * broadcast arrives.
	 */
	int level;
	ImageView img_data;
	ImageView img_prof, img_bri;
	int data;
	RelativeLayout ly_main;
	Animation boost;
	Animation out;
	Button but;
	Class<? extends Service> serviceClass;

	private WindowManager wm;

	ImageView img_torch;
	private long interval;
	private boolean stopped;
	boolean mobileDataEnabled = false;

	ActivityManager activityManager;
	static final int RESULT_ENABLE = 1;
	DevicePolicyManager deviceManager;
	ComponentName compName;
	private SharedPreferences xy;
	/**
	 * Static so a camera opened to light the torch outlives this service instance within the
	 * process, letting a later popup's off path release it; null whenever this process lit no
	 * torch.
	 */
	static Camera camera = null;

	private boolean isLightOn = false;

	/**
	 * Background choices indexed by the "pos" theme preference.
	 */
	private Integer[] pics_bg = { R.drawable.theme0, R.drawable.theme1,
			R.drawable.theme2, R.drawable.theme3, R.drawable.theme4,
			R.drawable.theme5, R.drawable.theme6, R.drawable.theme7,
			R.drawable.theme8 };

	Animation animBounce;
	LinearLayout ly;
	View root;
	/**
	 * Brightness level: 0 auto, 1 low, 2 half, 3 full, mirrored in the "bri" preference of
	 * "popup".
	 */
	int bri;
	int height, width;

	private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean present = intent.getBooleanExtra(
					BatteryManager.EXTRA_PRESENT, false);
			int scale = intent
					.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int rawlevel = intent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			Log.i("BatteryLevel_touch", intent.getExtras().toString());

			if (present) {
				if (rawlevel >= 0 && scale > 0) {
					// Integer division scales the raw reading to a percent: rawlevel 45 on scale
					// 50 gives 90, and 7 on scale 9 gives 77. A missing reading (-1), a scale of 0
					// or no battery present leaves the text untouched.
					level = (rawlevel * 100) / scale;
					// This replaces whatever remaining-time text init put in txt_day.
					txt_day.setText(level + "%");
					Log.i("level", level + "");
				}
			}
		}
	};
	private final BroadcastReceiver zoom_out_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Loaded fresh for each broadcast and played on the panel, with this service as its
			// listener.
			out = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.zoom_out);
			out.setAnimationListener(Popup.this);
			ly_main.startAnimation(out);
		}
	};
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			msg.getData();
			return false;
		}
	});

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current state soon after
	 * registering, not only on the next change.
	 */
	private void registerBatteryLevelReceiver() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(battery_receiver, ifilter);
	}

	/**
	 * Builds the overlay through init and hands back its root view.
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

	private Thread updatingThread;
	private WindowManager.LayoutParams mLayoutParams;

	@SuppressLint("NewApi")
	private void init() {
		Log.i("", "start");
		// A full-screen system-alert window that dismisses the keyguard, turns the screen on,
		// shows over the lock screen and keeps the screen on while added; translucent so the
		// background's alpha can show what lies beneath.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater li = LayoutInflater.from(this);
		root = li.inflate(R.layout.activity_popup, null);
		// The root needs focus for onKey to receive the back key from this window.
		root.setOnKeyListener(this);
		root.setFocusable(true);
        root.setFocusableInTouchMode(true);
		wm.addView(root, mLayoutParams);
		// Must stay paired with the unregisterReceivers in onDestroy, which throw if these
		// registrations never ran.
		registerReceiver(this.zoom_out_receiver, new IntentFilter("xyz"));

		final SharedPreferences popup = getSharedPreferences("popup",
				Context.MODE_PRIVATE);
		data = popup.getInt("data", 0);
		bri = popup.getInt("bri", 0);

		SharedPreferences time = this.getSharedPreferences("time",
				Context.MODE_PRIVATE);
		// Remaining-time estimate kept in the "time" preferences; each part defaults to 0.
		int estimate_hour = time.getInt("hour", 0);
		int estimate_day = time.getInt("day", 0);
		int estimate_minute = time.getInt("min", 0);
		ly_main = (RelativeLayout) root.findViewById(R.id.lyout_main);
		ly = (LinearLayout) root.findViewById(R.id.lyout);
		img_more = (ImageView) root.findViewById(R.id.img_more);
		img_wifi = (ImageView) root.findViewById(R.id.img_wifi);
		img_btooth = (ImageView) root.findViewById(R.id.img_Btooth);
		img_torch = (ImageView) root.findViewById(R.id.img_flash);
		img_lock = (ImageView) root.findViewById(R.id.img_lock);
		img_prof = (ImageView) root.findViewById(R.id.img_profile);
		img_bri = (ImageView) root.findViewById(R.id.img_brightness);
		img_data = (ImageView) root.findViewById(R.id.img_data);
		img_main = (ImageView) root.findViewById(R.id.img_main);
		txt_day = (TextView) root.findViewById(R.id.txt_day);
		txt_hm = (TextView) root.findViewById(R.id.txt_hm);
		registerBatteryLevelReceiver();

		SharedPreferences theme = getSharedPreferences("theme",
				Context.MODE_PRIVATE);
		int pos = theme.getInt("pos", 0);
		// Alpha from 0 to 255 applied to the background drawable; 255, fully opaque, is the
		// default.
		int alpha = theme.getInt("alpha", 255);
		// A stored pos outside 0 to 8 throws here, before the rest of init runs.
		Drawable background = getResources().getDrawable(pics_bg[pos]);
		xy = root.getContext().getSharedPreferences("xy",
				Context.MODE_PRIVATE);
		background.setAlpha(alpha);
		ly_main.setBackgroundDrawable(background);

		Typeface type = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "Aliquam.ttf");

		txt_day.setTypeface(type, Typeface.NORMAL);

		boost = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.blink);

		int anim_name = theme.getInt("animation", 0);

		Log.i("",
				"x" + xy.getFloat("x", 0) + "y" + xy.getFloat("y", 0));

		float x = xy.getFloat("x", 0);
		float y = xy.getFloat("y", 0);

		// Option 0 grows the panel from the centre of its parent and option 1 from its own centre;
		// any other value shows the panel with no entry animation.
		if (anim_name == 0) {

			DisplayMetrics metrics = root.getResources()
					.getDisplayMetrics();
			width = metrics.widthPixels / 2;
			height = metrics.heightPixels / 2;

			ScaleAnimation scaleAnim;

			// Map the stored touch position to fractional pivot values
			float xx;
			float yy;
            if (x > 100){
                xx = (x + 150) / 1000;
            } else if (x > 9){
                xx = x /100;
            } else {
                xx = x /100;
            }

			if (y > 100) {
				yy = (y - 260) / 1000;
				if (yy >= 1) {
					yy = 0.8f;
				}
			} else if (y > 9) {
			yy = (y - 100) / 100;
		} else if(y > 0 && y < 9) {
                    yy = - (y - 1) / 10;
                } else {
                yy = (y + 1) / 100;
                }

			Log.i("", "xx" + xx + "yy" + yy);


			scaleAnim = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_PARENT, 0.5f,
					Animation.RELATIVE_TO_PARENT, 0.5f);

			AnimationSet as = new AnimationSet(true);
			as.addAnimation(scaleAnim);
			as.setDuration(200);
			ly_main.startAnimation(as);

		} else if (anim_name == 1) {

			ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			AnimationSet as = new AnimationSet(true);
			as.addAnimation(scaleAnim);
			as.setDuration(200);
			ly_main.startAnimation(as);

			// Resetting to 0 makes option 1 apply to this one showing; later openings use option
			// 0.
			SharedPreferences.Editor editor = theme.edit();
			editor.putInt("animation", 0);
			editor.commit();
		}

		// Example: day 0, hour 0, min 45 shows "45 minute "; day 0, hour 2, min 5 shows "2h 5m";
		// day 1, hour 0, min 5 puts "1 d " in txt_day and "5 m " in txt_hm; day 1 with hour 3 adds
		// the "Remaining:" prefix to the day text.
		if (estimate_day == 0) {
			if (estimate_hour == 0) {
				txt_hm.setVisibility(View.VISIBLE);
				txt_hm.setText(estimate_minute + " minute ");
			} else {
				txt_hm.setVisibility(View.VISIBLE);
				txt_hm.setText(estimate_hour + "h " + estimate_minute
						+ "m");
			}
		} else {
			if (estimate_hour == 0) {
				txt_day.setVisibility(View.VISIBLE);
				txt_hm.setVisibility(View.VISIBLE);
				txt_day.setText(estimate_day + " d ");
				txt_hm.setText(estimate_minute + " m ");
			} else {
				txt_day.setVisibility(View.VISIBLE);
				txt_hm.setVisibility(View.VISIBLE);
				txt_day.setText("Remaining:" + estimate_day + " d ");
				txt_hm.setText(estimate_hour + "h " + estimate_minute
						+ "m ");

			}
		}

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = wifi.isWifiEnabled();
		if (wifiEnabled) {
			img_wifi.setImageResource(R.drawable.ic_wifi_on);
		} else {
			img_wifi.setImageResource(R.drawable.ic_wifi_off);
		}

		// With no adapter the icon is disabled and keeps its layout image.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			img_btooth.setEnabled(false);
		} else {
			if (mBluetoothAdapter.isEnabled()) {
				img_btooth.setImageResource(R.drawable.ic_bt_on);
			} else {
				img_btooth.setImageResource(R.drawable.ic_bt_off);
			}
		}

		try {

			// The icon follows the saved flag rather than the camera, and the same value is
			// written back.
			isLightOn = popup.getBoolean("isLighOn", false);
			if (isLightOn) {
				Log.i("info", "torch is turn on!");
				img_torch.setImageResource(R.drawable.ic_flash_on);
				isLightOn = true;

				SharedPreferences.Editor editor = popup.edit();
				editor.putBoolean(
						"isLighOn", isLightOn);
				editor.commit();

			} else {
				Log.i("info", "torch is turn off!");
				img_torch.setImageResource(R.drawable.ic_flash_off);
				isLightOn = false;
				SharedPreferences.Editor editor = popup.edit();
				editor.putBoolean(
						"isLighOn", isLightOn);
				editor.commit();
			}

		} catch (Exception e) {
		}

		ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		try {
			// getMobileDataEnabled is hidden, so it is called via reflection
			Class<?> conmanClass = Class.forName(conman.getClass()
					.getName());
			Method method = conmanClass
					.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			// If the lookup or the call fails, the empty catch leaves the icon at its layout image
			// and mobileDataEnabled at its previous value.
			mobileDataEnabled = (Boolean) method.invoke(conman);

			if (mobileDataEnabled) {

				img_data.setImageResource(R.drawable.ic_data_on);
				mobileDataEnabled = true;
			} else {

				img_data.setImageResource(R.drawable.ic_data_of);
				mobileDataEnabled = false;
			}

		} catch (Exception e) {

		}

		AudioManager am =

		(AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = am.getRingerMode();

		// A ringer mode other than these three leaves the layout's icon.
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			img_prof.setImageResource(R.drawable.ic_silent);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			img_prof.setImageResource(R.drawable.ic_vibrate);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			img_prof.setImageResource(R.drawable.ic_normal);
			break;
		}

		int brightnessMode = 0;
		try {
			// getInt without a default throws SettingNotFoundException when the mode is absent,
			// which skips both the icon and the "bri" update; the brightness value read next falls
			// back to -1 instead of throwing.
			brightnessMode = Settings.System.getInt(
					getApplicationContext()

					.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			int curBrightnessValue = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, -1);
			
			Log.i("mode", brightnessMode + "");
			Log.i("brivalue", curBrightnessValue + "");

			// Writing "bri" keeps the stored level matched to the live setting, so the brightness
			// button continues its cycle from the real state. Manual values map 120 and above to
			// 3, 71 to 119 to 2, and 70 or less, including -1, to 1; the button's own values 10,
			// 110 and 255 map back to 1, 2 and 3.
			switch (brightnessMode) {
			case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
				SharedPreferences.Editor editor = popup.edit();
				editor.putInt("bri", 0);
				editor.commit();
				img_bri.setImageResource(R.drawable.ic_auto);

				break;
			case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
				if (curBrightnessValue >= 120) {

					SharedPreferences.Editor e = popup.edit();
					e.putInt("bri", 3);
					e.commit();
					img_bri.setImageResource(R.drawable.ic_full);

				} else if (curBrightnessValue > 70
						&& curBrightnessValue < 120) {

					SharedPreferences.Editor e = popup.edit();
					e.putInt("bri", 2);
					e.commit();
					img_bri.setImageResource(R.drawable.ic_half);
				} else if (curBrightnessValue <= 70) {

					SharedPreferences.Editor e = popup.edit();
					e.putInt("bri", 1);
					e.commit();
					img_bri.setImageResource(R.drawable.ic_low);
				}

				break;
			}
		} catch (Settings.SettingNotFoundException e1) {
			e1.printStackTrace();
		}

		// NEW_TASK is required to start an activity from a service context.
		txt_day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_day.setTextColor(Color.WHITE);
				closepopup();
				Intent i = new Intent(Popup.this, HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});

		// Tapping the outer layout dismisses the overlay.
		ly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closepopup();
			}
		});
		img_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Popup.this, HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				closepopup();
			}
		});
		// Unlike closepopup, this path leaves "touch" unchanged and sends only
		// "enable_popup_custom" and "disable_popup" before removing the overlay and stopping.
		img_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScaleAnimation scaleAnim;
				scaleAnim = new ScaleAnimation(1, 0, 1, 0,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);

				AnimationSet as = new AnimationSet(true);
				as.addAnimation(scaleAnim);

				as.setDuration(200);
				ly_main.startAnimation(as);
				sendBroadcast(new Intent("enable_popup_custom"));
				sendBroadcast(new Intent("disable_popup"));
				wm.removeView(root);
				stopSelf();
			}
		});
		img_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the live Wi-Fi state, flips it and shows the icon for the requested state
				// at once.
				WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				if (wifi.isWifiEnabled()) {

					wifi.setWifiEnabled(false);
					img_wifi.setImageResource(R.drawable.ic_wifi_off);

				} else {
					wifi.setWifiEnabled(true);
					img_wifi.setImageResource(R.drawable.ic_wifi_on);

				}
			}
		});
		img_btooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// enable and disable return before the radio changes, so the icon shows the
				// requested state rather than a confirmed one.
				if (mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.disable();
					img_btooth.setImageResource(R.drawable.ic_bt_off);

				} else {
					mBluetoothAdapter.enable();
					img_btooth.setImageResource(R.drawable.ic_bt_on);
				}
			}
		});
		// Only acts on devices with a camera flash. The off path releases the static camera opened
		// by the on path, if this process still holds it.
		img_torch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getApplicationContext().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {

					// The saved flag, not the camera field, decides the direction, so the state
					// carries across popup instances.
					isLightOn = popup.getBoolean("isLighOn", false);
					if (isLightOn) {
						Log.i("info", "torch is turn off!");

						// A camera held by an ended process is gone, and the flag is only set off.
						if (camera != null) {
							Camera.Parameters p = camera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(p);
							camera.stopPreview();
							camera.release();
							camera = null;
						}

						isLightOn = false;
						img_torch.setImageResource(R.drawable.ic_flash_off);

						SharedPreferences.Editor editor = popup.edit();
						editor.putBoolean(
								"isLighOn", isLightOn);
						editor.commit();

					} else {

						Log.i("info", "torch is turn on!");

						// Below KITKAT_WATCH the preview starts directly; from that level on, a
						// preview texture is attached first.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
							camera = Camera.open();
							Camera.Parameters p = camera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(p);
							camera.startPreview();
						} else {
							camera = Camera.open();
							Camera.Parameters p = camera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(p);
							// The texture only serves as a target for preview frames; an
							// IOException while attaching it is ignored and the preview starts
							// anyway.
							SurfaceTexture mPreviewTexture = new SurfaceTexture(
									0);
							try {
								camera.setPreviewTexture(mPreviewTexture);
							} catch (IOException ex) {
							}
							camera.startPreview();
						}

						isLightOn = true;
						img_torch.setImageResource(R.drawable.ic_flash_on);

						SharedPreferences.Editor editor = popup.edit();
						editor.putBoolean(
								"isLighOn", isLightOn);
						editor.commit();
					}
				}
			}
		});
		img_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locks at once when the device admin component is active, otherwise starts
				// Lockactivator; either way the overlay then closes.
				deviceManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				compName = new ComponentName(Popup.this, Deviceadmin.class);
				boolean active = deviceManager.isAdminActive(compName);
				if (active) {
					deviceManager.lockNow();
				} else {
					Intent lockIntent = new Intent(Popup.this, Lockactivator.class);
					lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(lockIntent);
				}
				closepopup();
			}
		});
		img_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mobile data is not toggled here: the button opens the data roaming settings
				// screen and closes the overlay.
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
				startActivity(intent);
				closepopup();
			}
		});
		img_prof.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int mode = audioManager.getRingerMode();
				// Cycles normal to vibrate to silent and back to normal, updating the icon to the
				// new mode.
				switch (mode) {
				case AudioManager.RINGER_MODE_SILENT:
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					img_prof.setImageResource(R.drawable.ic_normal);
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					img_prof.setImageResource(R.drawable.ic_silent);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					img_prof.setImageResource(R.drawable.ic_vibrate);
					break;
				}
			}
		});
		img_bri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = popup.edit();
				// Re-reads the stored level so init's sync is seen. Each tap moves one step: 0 to
				// manual 10, 1 to manual 110, 2 to manual 255, 3 back to automatic; a stored value
				// outside 0 to 3 changes nothing.
				bri = popup.getInt("bri", 0);

				switch (bri) {
				case 0:

					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 10);
					editor.putInt("bri", 1);
					editor.commit();
					img_bri.setImageResource(R.drawable.ic_low);

					break;

				case 1:

					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 110);
					editor.putInt("bri", 2);
					editor.commit();
					img_bri.setImageResource(R.drawable.ic_half);

					break;

				case 2:

					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS, 255);
					editor.putInt("bri", 3);
					editor.commit();
					img_bri.setImageResource(R.drawable.ic_full);

					break;

				case 3:

					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					editor.putInt("bri", 0);
					editor.commit();
					img_bri.setImageResource(R.drawable.ic_auto);

					break;

				}
			}
		});

		this.setInterval(500);

	}

	@Override
	public void onClick(View v) {
	}

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Resets "touch" to 0 and sends "enable_tocher", "show", "disable_popup" and "show_customapp"
	 * before removing the overlay; stopSelf then leads to onDestroy, which unregisters the
	 * receivers.
	 */
	private void closepopup() {

		SharedPreferences popup = getSharedPreferences("popup",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = popup.edit();
		editor.putInt("touch", 0);
		editor.commit();

		sendBroadcast(new Intent("enable_tocher"));
		sendBroadcast(new Intent("show"));
		sendBroadcast(new Intent("disable_popup"));
		sendBroadcast(new Intent("show_customapp"));
		wm.removeView(root);
		stopSelf();
	}

	/**
	 * The null check always passes because zoom_out_receiver is final and initialised.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		if (zoom_out_receiver != null) {
			unregisterReceiver(zoom_out_receiver);
		}
		unregisterReceiver(battery_receiver);
		setStopped(true);

	}

	/**
	 * The first start command runs init, which builds and adds the overlay and registers the
	 * receivers. A later one, while the overlay shows, leaves it as it is.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (root == null)
			init();

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the back key's down event closes the overlay; returning false leaves every key
		// event unconsumed for other handlers.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				closepopup();
				break;
			}
		}
		return false;
	}

	/**
	 * The AnimationListener callbacks do nothing, so a zoom-out from the "xyz" broadcast ends with
	 * the overlay still shown.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) {
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

}
