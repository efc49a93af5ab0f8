/*
 * Reacts to configuration-change broadcasts by reading the current orientation from the receiving
 * context's resources and passing it to an optional listener. It then logs the orientation and
 * shows a short toast saying landscape or portrait. The listener is fixed at construction, and a
 * null listener skips only the callback.
 */
package com.calnovia.toucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

public class OrientationChangedReceiver extends BroadcastReceiver
{
	// this BroadCastReceiver sends events if the OS orientation changes
	public static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

	public interface IOrientationChangedListener
	{
		void onOrientationChanged(int newOrientation);
	}

	private IOrientationChangedListener listener; // listener to execute methods

	public OrientationChangedReceiver(IOrientationChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(OrientationChangedReceiver.BCAST_CONFIGCHANGED))
		{
			// obtain current orientation
			int orientation = context.getResources().getConfiguration().orientation;
			if (listener != null)
				listener.onOrientationChanged(orientation);

			// Any value other than landscape, including an undefined orientation, takes the
			// portrait branch.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				Log.d("", "LANDSCAPE");
				Toast.makeText(context, "landscape", Toast.LENGTH_SHORT).show();


			} else
			{
				Log.d("", "PORTRAIT");
				Toast.makeText(context, "portrait", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
