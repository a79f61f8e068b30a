package com.sysatec;

/**
 * Status of one entry of the audio cache index.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
