package com.calnovia.toucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts Broadcastservice_battery and ChatHeadService whenever this receiver fires, whatever the
 * action.
 */
public class Onboot_battery extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		 Intent service1 = new Intent(context, Broadcastservice_battery.class);
		 context.startService(service1);

		 Intent service = new Intent(context, ChatHeadService.class);
		 context.startService(service);

	}
}
