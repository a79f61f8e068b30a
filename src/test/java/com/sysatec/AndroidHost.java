package com.sysatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part under Robolectric: each intent a component starts goes to one running
 * instance of the service it names, as onStartCommand, and every AudioCache broadcast is kept.
 * Used by the tests and by StartExample.
 */
class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	AndroidHost() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
				"DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction("com.sysatec.AudioCache.broadcast." + action);
		}
		// The saver's own reply, so that a save that no service receives can be waited for.
		filter.addAction("com.sysatec.AudioCacheSaver.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Starts AudioCacheService with START, as another component of the app does. */
	AudioCacheService start() {
		send(new Intent("com.sysatec.AudioCache.action.START"));
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	/** Binds to the running AudioCacheService and returns what its LocalBinder hands out. */
	AudioCacheService bind() {
		return ((LocalBinder) running.get(AudioCacheService.class.getName()).get().onBind(new Intent())).getService();
	}

	/** Sends an action with its extras to AudioCacheService and runs until all is idle. */
	void send(Intent intent) {
		app.startService(intent.setClass(app, AudioCacheService.class));
		runUntil(() -> true);
	}

	/** Destroys the running AudioCacheService, as Android does when it stops it. */
	void stop() {
		running.remove(AudioCacheService.class.getName()).destroy();
		runUntil(() -> true);
	}

	/** Runs started services and the main looper until done holds, for 10 seconds at most. */
	boolean runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				dispatch(next);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return done.getAsBoolean();
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs until a broadcast of the action arrives, and returns it. */
	Intent await(String action) {
		runUntil(() -> last(action) != null);
		return last(action);
	}

	Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void dispatch(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			}
			catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, controller);
		}
		controller.get().onStartCommand(intent, 0, ++startId);
	}
}
