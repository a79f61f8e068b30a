/*
 * Applies the results of a background cache load to the AudioCacheService that owns this receiver.
 * Each of the three loader broadcasts is acted on only when its FILENAME extra equals the
 * service's loadingFileName, so a result for a load the service is no longer waiting on is
 * dropped. Every handled case rebroadcasts the outcome and then clears the loading flag and name.
 */
package com.sysatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.sysatec.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				// On success the parcelled cache from the broadcast replaces the service's whole
				// store, and its name becomes cachedFileName, which requestLoad compares against
				// later.
				service.cachedFileName = filename;
				service.cache = intent.getParcelableExtra("com.sysatec.extra.AUDIO_CACHE");
				// Drops a queued load of this same file, so the next save result does not load it
				// a second time.
				if (filename.equals(service.pendingLoadName)) {
					service.pendingLoadName = "";
				}
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		
		else if ("com.sysatec.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}

		else if ("com.sysatec.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCacheError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
