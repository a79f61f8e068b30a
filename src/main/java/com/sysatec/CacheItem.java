package com.sysatec;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {
	public int length;
	public boolean downloaded;
	public String filePath = "";
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * The entry of a uri the index does not know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
