package com.sysatec;

/**
 * Told of every status that the audio cache index sets.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheStatus status);
}
