/*
 * Keeps a floating, draggable icon on screen through FloatingViewManager while the service runs,
 * and replaces it with an ongoing "Tap to Start" notification when it stops. onStartCommand builds
 * the icon once and registers seven broadcast receivers keyed by action strings. It then
 * broadcasts hide_toucher, change_toucher and change_toucher_size so the stored opacity, image and
 * size are applied. The receivers read the "popup" and "toucherimage" preference files and act on
 * the shared iconView and the static manager, so they rely on onStartCommand having created both.
 * A tap saves the icon position and hides the icon until enable_tocher arrives; the "start"
 * preference and broadcast report whether the service is running (1) or not (0).
 */
package com.calnovia.toucher;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

public class ChatHeadService extends Service implements FloatingViewListener {
	private static final int NOTIFICATION_ID = 9083150;

	/**
	 * Static, so it doubles as the started flag: non-null means the view is attached and the
	 * receivers are registered, and removeChatHead sets it back to null.
	 */
	private static FloatingViewManager mFloatingViewManager;
	public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;

	public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;

	private SharedPreferences positionPrefs;

	/**
	 * Blocks repeated taps: the click handler sets it and only enable_tocher clears it.
	 */
	private boolean _buttonPressed = false;

	private IBinder mChatHeadServiceBinder;

	private final BroadcastReceiver hide_toucher = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			final SharedPreferences popup = getSharedPreferences(
					"popup", Context.MODE_PRIVATE);
			// The default of 155 falls into the else branch below, giving alpha 155.
			int op_value = popup.getInt("op", 155);

			// For op up to 150, alpha is 255 minus op, so op 100 gives alpha 155; larger values
			// use a fixed 155. Before Jelly Bean the int setAlpha is used, and setImageAlpha
			// after.
			if (op_value <= 150) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					iconView.setAlpha(255 - op_value);
				} else {
					iconView.setImageAlpha(255 - op_value);
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				iconView.setAlpha(155);
			} else {
				iconView.setImageAlpha(155);
			}
		}

	};
	private final BroadcastReceiver disable_tocher = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			mFloatingViewManager
					.setDisplayMode(FloatingViewManager.DISPLAY_MODE_HIDE_ALWAYS);

		}

	};
	private final BroadcastReceiver change_toucher = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		
		
			final SharedPreferences toucherimage = getSharedPreferences(
					"toucherimage", Context.MODE_PRIVATE);
			int image = toucherimage.getInt("image", 0);
			// A missing path comes back as the literal string "null", compared case-insensitively,
			// so a stored "NULL" also counts as missing.
			String path = toucherimage.getString("temp_path", "null");

			if (image == 0) {
				set_default_toucher();
			} else if (path.equalsIgnoreCase("null")) {
				set_default_toucher();
				Toast.makeText(ChatHeadService.this, "Image Will Not Found",
						Toast.LENGTH_SHORT).show();
			} else {

				try {
					Bitmap bmp = Utilities.decodeFile(path);
					// Any image over 600 pixels in either dimension is scaled to exactly 600x600
					// without keeping its aspect ratio, so 1200x800 becomes 600x600; smaller
					// images keep their size.
					if (bmp.getWidth() > 600 || bmp.getHeight() > 600) {

						bmp = Bitmap.createScaledBitmap(bmp, 600, 600, false);

					}
					Log.i("image", path);
					roundedImage = new Roundimage(bmp);
					iconView.setImageDrawable(roundedImage);
				} catch (Exception e) {
					set_default_toucher();
					Toast.makeText(ChatHeadService.this, "Image Will Not Found",
							Toast.LENGTH_SHORT).show();
				}
			

			}


			// Queues a hide and then a show of the floating view through the two receivers below;
			// enable_tocher also clears _buttonPressed, so a pending tap lock is released.
			sendBroadcast(new Intent("disable_tocher"));
			sendBroadcast(new Intent("enable_tocher"));

		}

	};
	/**
	 * Same image loading as change_toucher, but it sends no disable/enable pair, so the display
	 * mode and _buttonPressed stay as they are.
	 */
	private final BroadcastReceiver change_toucher_org = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		
		
			final SharedPreferences toucherimage = getSharedPreferences(
					"toucherimage", Context.MODE_PRIVATE);
			int image = toucherimage.getInt("image", 0);
			String path = toucherimage.getString("temp_path", "null");
			Log.i("image", path);
			if (image == 0) {
				set_default_toucher();
			} else if (path.equalsIgnoreCase("null")) {
				set_default_toucher();
				Toast.makeText(ChatHeadService.this, "Image Will Not Found",
						Toast.LENGTH_SHORT).show();
			} else {

				try {
					Bitmap bmp = Utilities.decodeFile(path);
					if (bmp.getWidth() > 600 || bmp.getHeight() > 600) {

						bmp = Bitmap.createScaledBitmap(bmp, 600, 600, false);

					}
					roundedImage = new Roundimage(bmp);
					iconView.setImageDrawable(roundedImage);
				} catch (Exception e) {
					set_default_toucher();
					Toast.makeText(ChatHeadService.this, "Image Will Not Found",
							Toast.LENGTH_SHORT).show();
				}
			


			}

		}

	};
	private final BroadcastReceiver enable_tocher = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			mFloatingViewManager
					.setDisplayMode(FloatingViewManager.DISPLAY_MODE_SHOW_ALWAYS);
			_buttonPressed = false;
		}

	};
	private final BroadcastReceiver show_toucher = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				iconView.setAlpha(255);
			} else {
				iconView.setImageAlpha(255);
			}

		}

	};
	private final BroadcastReceiver change_toucher_size = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final SharedPreferences toucherimage = getSharedPreferences(
					"toucherimage", Context.MODE_PRIVATE);

			// Size is stored in dp, with a default of 62, and converted to pixels by screen
			// density: 62 dp at density 2.0 gives 124 px, and the cast truncates any fraction.
			int size = toucherimage.getInt("size", 62);
			Resources r = getResources();
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics());

			// A view inflated with a null root has no layout params until addViewToWindow attaches
			// it. The receiver runs on the main thread only after onStartCommand returns, and by
			// then the view is attached.
			iconView.getLayoutParams().height = width;
			iconView.getLayoutParams().width = width;

			// toggle visibility to force a relayout with the new size
			iconView.setVisibility(View.GONE);
			iconView.setVisibility(View.VISIBLE);

		}

	};

	Roundimage roundedImage;
	ImageView iconView;
	View view;

	/**
	 * Replaces any custom drawable with the bundled icon.
	 */
	private void set_default_toucher() {
		iconView.setImageResource(R.drawable.iphonetouch);

	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start, such as a tap on the notification while running, returns early, so no
		// second view is added and no receiver is registered twice.
		if (mFloatingViewManager != null) {
			return START_STICKY;
		} else {
	
			
			final SharedPreferences start = getSharedPreferences("start",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = start.edit();

			// Writing 1 and broadcasting "start" tells other components the icon is live;
			// sendnotification writes 0.
			editor.putInt("start", 1);

			editor.commit();
	
			
			sendBroadcast(new Intent("start"));
	
			positionPrefs = getApplicationContext().getSharedPreferences("xy",
					Context.MODE_PRIVATE);
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the "Tap to Start" notification, which sendnotification posts under this id.
			mNotificationManager.cancel(9997);
			
			final DisplayMetrics metrics = new DisplayMetrics();
			final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);

			mChatHeadServiceBinder = new ChatHeadServiceBinder(this);

			final LayoutInflater inflater = LayoutInflater.from(this);
			iconView = (ImageView) inflater.inflate(
					R.layout.widget_chathead, null, false);

			// Registration comes before the three broadcasts below so these receivers get them.
			this.registerReceiver(this.hide_toucher, new IntentFilter(
					"hide_toucher"));
			this.registerReceiver(this.show_toucher, new IntentFilter(
					"show_toucher"));
			this.registerReceiver(this.change_toucher, new IntentFilter(
					"change_toucher"));
			this.registerReceiver(this.change_toucher_org, new IntentFilter(
					"change_toucher_org"));
			this.registerReceiver(this.disable_tocher, new IntentFilter(
					"disable_tocher"));
			this.registerReceiver(this.change_toucher_size,
					new IntentFilter("change_toucher_size"));
			this.registerReceiver(this.enable_tocher, new IntentFilter(
					"enable_tocher"));

	
	
			sendBroadcast(new Intent("hide_toucher"));

			sendBroadcast(new Intent("change_toucher"));

			sendBroadcast(new Intent("change_toucher_size"));

	
	
			iconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The first tap writes touch=1 to "popup", saves the manager's x and y as
					// floats in "xy", then asks for the popup and hides the icon. Later taps are
					// ignored until enable_tocher resets the flag.
					if (!_buttonPressed) {
						final SharedPreferences popup = getSharedPreferences(
								"popup", Context.MODE_PRIVATE);
						_buttonPressed = true;

						SharedPreferences.Editor popupEditor = popup.edit();

						popupEditor.putInt("touch", 1);
						Log.i("", "x" + mFloatingViewManager.getx() + "y"
								+ mFloatingViewManager.gety());
						popupEditor.commit();

						SharedPreferences.Editor editor = positionPrefs.edit();
						editor.putFloat("x", mFloatingViewManager.getx());

						editor.putFloat("y", mFloatingViewManager.gety());

						editor.commit();

						sendBroadcast(new Intent("hide_customapp"));
				
						sendBroadcast(new Intent("enable_popup"));
						sendBroadcast(new Intent("disable_tocher"));
					}

				}

			});

	
	
			// Assigning the manager here also marks the service as started for the check at the
			// top.
			mFloatingViewManager = new FloatingViewManager(this, this);
			mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
			mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

			final FloatingViewManager.Options options = new FloatingViewManager.Options();
			// The over margin is 10 dp in pixels, so density 3.0 gives 30.
			options.overMargin = (int) (10 * metrics.density);
			mFloatingViewManager.addViewToWindow(iconView, options);

			// The first start returns START_REDELIVER_INTENT; later starts return START_STICKY
			// from the branch above.
			return START_REDELIVER_INTENT;
		}
	}

	@Override
	public void onDestroy() {

		removeChatHead();

		// Sent after removal, so listeners hear "show" once the overlay is gone.
		sendBroadcast(new Intent("show"));

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null until onStartCommand has created the binder.
		return mChatHeadServiceBinder;
	}

	@Override
	public void onFinishFloatingView() {
		// Posts the "Tap to Start" notification and stops; onDestroy then runs removeChatHead, which
		// posts it again under the same id and so replaces it.
		sendnotification();

		stopSelf();
	}

	/**
	 * The binder holds the service weakly, so a client that keeps the binder does not keep the
	 * service object in memory; getService then returns null.
	 */
	public static class ChatHeadServiceBinder extends Binder {
		private final WeakReference<ChatHeadService> mService;

		ChatHeadServiceBinder(final ChatHeadService service) {
			mService = new WeakReference<ChatHeadService>(service);
		}

		public ChatHeadService getService() {
			return mService.get();
		}

	}

	private void removeChatHead() {
		// The null check makes a second call do nothing. Without it, unregistering the same
		// receiver twice would throw IllegalArgumentException.
		if (mFloatingViewManager != null) {
			mFloatingViewManager.removeAllViewToWindow();
			// The receivers were registered by the start that made the manager.
			unregisterReceiver(hide_toucher);
			unregisterReceiver(show_toucher);
			unregisterReceiver(change_toucher);
			unregisterReceiver(change_toucher_org);
			unregisterReceiver(disable_tocher);
			unregisterReceiver(change_toucher_size);
			unregisterReceiver(enable_tocher);
		
		
	
			mFloatingViewManager = null;
			sendnotification();
		}
	}

	private void sendnotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the legacy constructor and setLatestEventInfo. The PendingIntent starts this
		// service again, so a tap runs onStartCommand and rebuilds the icon.
		Notification notification = new Notification(R.drawable.ic_small_notify,
				getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(getApplicationContext(),
				ChatHeadService.class);
		PendingIntent intent = PendingIntent.getService(getApplicationContext(),
				0, notificationIntent, 0);
		notification.setLatestEventInfo(getApplicationContext(), getResources()
				.getString(R.string.app_name),
				"Tap to Start", intent);
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// Ongoing and no-clear flags keep the notification from being swiped away or cleared.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(9997, notification);
		
		
		
		final SharedPreferences start = getSharedPreferences("start",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = start.edit();

		// Marks the service as not running and broadcasts "start" so listeners read the new value.
		editor.putInt("start", 0);

		editor.commit();

		sendBroadcast(new Intent("start"));
		

	}
}
