package com.sysatec;

/**
 * Broadcasts each status the index sets, then hands it to the listener given to the service.
 */
public class ServiceCacheListener implements CacheListener {
	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, CacheStatus status) {
		service.broadcastStatus(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChanged(fromUri, status);
		}
	}
}
