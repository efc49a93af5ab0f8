/*
 * Starts two services, Broadcastservice_battery and ChatHeadService, each time it receives any
 * broadcast; the intent's action is not checked.
 */
package com.calnovia.toucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Onboot_battery extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		 Intent broadcastService = new Intent(context, Broadcastservice_battery.class);
		 context.startService(broadcastService);

		 Intent chatHeadService = new Intent(context, ChatHeadService.class);
		 context.startService(chatHeadService);

	}
}
