package com.calnovia.toucher;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin with the force-lock policy (res/xml/device_admin.xml); while it is active, the lock
 * tile and the widget can lock the screen.
 */
public class Deviceadmin extends DeviceAdminReceiver {
}
