package com.calnovia.toucher;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home-screen widget. A double tap on its image does one of two things, depending on
 * "doubletap_value": it hides the custom app screen and enables the popup, or it locks the screen.
 */
public class MainActivity extends AppWidgetProvider
{
	DevicePolicyManager deviceManager;

	ActivityManager activityManager;

	ComponentName compName;

	private static final String SHOW_POPUP_DIALOG_ACTION = "com.wp.batteryanalyzer.showpopupdialog";

	/**
	 * Blocks a second action until a "change_button_pressed" broadcast resets it.
	 */
	private boolean _buttonPressed = false;
	private static final int DOUBLE_CLICK_DELAY = 200;

	/** The receiver that the latest update registered, and the application context that holds it. */
	private static BroadcastReceiver registeredReceiver;
	private static Context receiverContext;

	private final BroadcastReceiver change_button_pressed = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				_buttonPressed = false;
			}
		};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Registered on the application context because a manifest receiver's own context cannot
		// register receivers. Each update comes to a new instance, whose receiver takes the place of
		// the one before.
		if (receiverContext == context.getApplicationContext())
		{
			receiverContext.unregisterReceiver(registeredReceiver);
		}
		receiverContext = context.getApplicationContext();
		registeredReceiver = change_button_pressed;
		receiverContext.registerReceiver(change_button_pressed, new IntentFilter("change_button_pressed"));

		ComponentName thisWidget = new ComponentName(context, MainActivity.class);
		int[] allWidgetInstancesIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetInstancesIds)
		{
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.activity_main);

			Intent clickIntent = new Intent(context, MainActivity.class);
			clickIntent.setAction(SHOW_POPUP_DIALOG_ACTION);
			// With request code 0 and FLAG_UPDATE_CURRENT, every widget instance shares the same
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{

		if (intent.getAction().equals(SHOW_POPUP_DIALOG_ACTION))
		{
			Log.i("", "click");

			final SharedPreferences popup = context.getSharedPreferences("popup", Context.MODE_PRIVATE);

			// clickCount is the value stored before this tap. The first tap reads 0 and stores 1.
			// The second reads 1 and stores 2.
			int clickCount = popup.getInt("clicks", 0);
			if (clickCount > 2)
			{
				// a count left over from an unfinished wait counts this tap as the first
				clickCount = 0;
				SharedPreferences.Editor editor = popup.edit();
				editor.putInt("clicks", 0);
				editor.commit();

			}
			SharedPreferences.Editor editor = popup.edit();
			editor.putInt("clicks", clickCount + 1);
			editor.commit();

			Log.i("", "" + clickCount);

			/** this is a handler whose sole purpose is to catch click events */
			final Handler handler = new Handler()
				{
					public void handleMessage(Message msg)
					{
						/** read the current click count */

						 final int clickCount = popup.getInt("clicks", 0);
						 Log.i("",""+clickCount);

						/** this tests to see what kind of on click we'd like to perform */
						if (clickCount > 1)
						{
							if (!_buttonPressed)
							{

								SharedPreferences toucherimage = context.getSharedPreferences("toucherimage", Context.MODE_PRIVATE);

								// This setting is stored as a string. "1", the default, hides the
								// screen and enables the popup. Any other number locks the screen.
								// Text that is not a number throws NumberFormatException.
								int doubletapValue = Integer.parseInt(toucherimage.getString("doubletap_value", "1"));

								if (doubletapValue == 1)
								{
									_buttonPressed = true;

									SharedPreferences popup = context.getSharedPreferences("popup", Context.MODE_PRIVATE);

									SharedPreferences.Editor editor = popup.edit();
									editor.putInt("touch", 1);
									// Resetting clicks to 0 makes the next double tap start from
									// zero.
									editor.putInt("clicks", 0);
									editor.commit();

									context.sendBroadcast(new Intent("hide"));
									context.sendBroadcast(new Intent("hide_customapp"));

									context.sendBroadcast(new Intent("enable_popup"));
									context.sendBroadcast(new Intent("disable_tocher"));

								} else
								{
									_buttonPressed = true;

									SharedPreferences popup = context.getSharedPreferences("popup", Context.MODE_PRIVATE);

									SharedPreferences.Editor editor = popup.edit();
									editor.putInt("clicks", 0);
									editor.commit();

									deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

									activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

									compName = new ComponentName(context, Deviceadmin.class);

									boolean active = deviceManager.isAdminActive(compName);

									// lockNow only works while Deviceadmin is an active device
									// admin. Otherwise Lockactivator is opened.
									if (active)
									{
										deviceManager.lockNow();

									} else
									{

										Intent lockIntent = new Intent(context, Lockactivator.class);
										// NEW_TASK is required when starting an activity from a
										// context that is not an activity.
										lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(lockIntent);

									}

								}

							}

						} else
						{
							// a single tap: the next tap starts a new count
							popup.edit().putInt("clicks", 0).commit();
						}
					}
				};

			/** on the first tap (clickCount read as 0) we need to wait to see if another is forth-coming */
			if (clickCount == 0)
			{
				/**
				 * this thread waits 200ms to see if another on-click event will occur, then sends a message to the above handler which checks the click count
				 */
				Thread thread = new Thread()
					{
						public void run()
						{
							try
							{
								synchronized (this)
								{
									wait(DOUBLE_CLICK_DELAY);
									Log.i("", "click");
								}

								handler.sendEmptyMessage(0);
							} catch (InterruptedException e)
							{
							}
						}
					};

				thread.start();
			}
		}

		super.onReceive(context, intent);
	}

}
