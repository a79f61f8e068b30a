/*
 * Turns FileDownloader progress broadcasts into cache state changes and service broadcasts. Each
 * action is handled only for a non-empty FROM_URI that the service's cache already contains, so
 * events for unknown entries are ignored. DOWNLOADING and DOWNLOADED set the entry's status and
 * rebroadcast the destination path, with AUTOPLAY added for DOWNLOADED. CANCELLED only updates the
 * status, and ERROR updates it and reports the failure.
 */
package com.sysatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.sysatec.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				String toPath = intent.getStringExtra("com.sysatec.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		
		if ("com.sysatec.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				String toPath = intent.getStringExtra("com.sysatec.extra.TO_PATH");
				// Marks the entry as downloaded before the status change and the broadcast, so the
				// store already shows the finished file when DOWNLOADED goes out.
				service.cache.setDownloaded(fromUri, true);
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.sysatec.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}
		else if ("com.sysatec.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				// No broadcast is sent for a cancelled download; only the stored status changes.
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		}
		else if ("com.sysatec.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.sysatec.extra.ERROR_MESSAGE");
				// With an error message, FILE carries the uri and ERROR_MESSAGE the message;
				// without one, the generic error broadcast with an empty FILE extra is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastErrorMessage(fromUri, errorMessage);
				}
				else {
					service.broadcastCacheError();
				}
			}
		}
	}
}
