package com.sysatec;

/**
 * The listener of a loaded index: reports to the service of the loader receiver.
 */
public class LoadedCacheListener extends ServiceCacheListener {
	public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
