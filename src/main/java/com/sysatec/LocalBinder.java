package com.sysatec;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind, so a client in this app can call the service directly.
 */
public class LocalBinder extends Binder {
	private final AudioCacheService service;

	public LocalBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
