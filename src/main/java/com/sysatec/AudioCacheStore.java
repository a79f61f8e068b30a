/*
 * Lists the index operations that AudioCacheMap implements: lookups by source uri, setters for
 * each field of an entry, a status listener, and the cache folder and new file names.
 */
package com.sysatec;

/**
 * The audio cache index: downloaded audio files by the uri they came from.
 */
public interface AudioCacheStore {
	boolean isCached(String fromUri);
	boolean contains(String fromUri);
	CacheStatus getStatus(String fromUri);
	CacheItem getItem(String fromUri);
	void setListener(CacheListener listener);
	String getCachePath();
	void setLength(String fromUri, int length);
	void setDownloaded(String fromUri, boolean downloaded);
	String getFilePath(String fromUri);
	void setPath(String fromUri, String filepath);
	String getFileUri(String fromUri);
	void setStatus(String fromUri, CacheStatus status);
	void setItemState(String fromUri, int length, CacheStatus status);
	String makeFileName(String fromUri);
}
