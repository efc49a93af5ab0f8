package com.calnovia.toucher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part under Robolectric, which only records service starts and stops: runs the
 * services the app asks for, destroys those stopped or stopping themselves (dropping the receivers
 * they leaked, as Android does), and delivers the broadcasts in between. As a rule, it ends every
 * service after each test, as the end of the app's process would.
 */
public class Phone extends ExternalResource {
	public final Application app = RuntimeEnvironment.getApplication();
	public final Map<String, ServiceController<? extends Service>> running =
			new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/** Repeats until no start, stop or broadcast is left. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent stop = shadowOf(app).getNextStoppedService();
			if (stop != null) {
				destroy(stop.getComponent().getClassName());
				continue;
			}
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null) {
				start(start);
				continue;
			}
			String selfStopped = null;
			for (Map.Entry<String, ServiceController<? extends Service>> e : running.entrySet()) {
				if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
					selfStopped = e.getKey();
				}
			}
			if (selfStopped == null) {
				return;
			}
			destroy(selfStopped);
		}
		throw new AssertionError("the app keeps starting services: " + running.keySet());
	}

	@Override
	protected void after() {
		for (String name : new ArrayList<String>(running.keySet())) {
			destroy(name);
		}
	}

	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	public void destroy(String name) {
		ServiceController<? extends Service> controller = running.remove(name);
		if (controller == null) {
			return;
		}
		Service service = controller.get();
		controller.destroy();
		Set<BroadcastReceiver> dropped = new HashSet<BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// the service's own receivers are its inner classes (every context here is one
			// ContextImpl); one registered twice is dropped once
			Class<?> owner = w.broadcastReceiver.getClass().getEnclosingClass();
			if (owner != null && owner.isInstance(service) && dropped.add(w.broadcastReceiver)) {
				app.unregisterReceiver(w.broadcastReceiver);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Opens the launcher activity as the launcher does. */
	public HomeActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		settle();
		return home;
	}

	/** Taps the settings entry with this key, as a finger on the settings list does. */
	public void tapSetting(HomeActivity home, String key) {
		PreferenceScreen screen = ((UserSettingActivity) home.getFragmentManager()
				.findFragmentById(android.R.id.content)).getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, i);
			}
		}
		settle();
	}

	public void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		settle();
	}

	/** The overlay windows now on the screen. */
	public List<View> windows() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		List<View> overlays = new ArrayList<View>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
				overlays.add(v);
			}
		}
		return overlays;
	}
}
