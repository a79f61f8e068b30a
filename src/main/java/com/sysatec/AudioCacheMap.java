/*
 * Keeps the audio cache index as a HashMap from uri to CacheItem. Getters answer a fresh empty
 * item for an unknown uri without storing it, while setters go through item() and create the entry
 * first. Only setStatus reports to the listener. The parcel layout is an entry count followed by
 * five fields per entry, and CREATOR must read them in the same order that writeToParcel writes
 * them.
 */
package com.sysatec;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index as a map from uri to CacheItem. It travels in intents and is saved in its
 * parcelled form. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * The setters create a missing entry.
	 */
	private CacheItem item(String fromUri) {
		// The new item is put into the map before it is returned, so fields written to it later
		// are kept in the index.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An entry that exists but was never marked downloaded, such as one with only a path set,
		// counts as not cached.
		return item != null && item.downloaded;
	}

	@Override
	public boolean contains(String fromUri) {
		// True as soon as any setter has run for the uri, even if its file has since been deleted.
		return items.containsKey(fromUri);
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item is a new object each time and is not stored, so writing to it leaves the
		// index unchanged.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Android sets java.io.tmpdir to the app's cache folder.
	 */
	@Override
	public String getCachePath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	@Override
	public void setLength(String fromUri, int length) {
		item(fromUri).length = length;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public void setPath(String fromUri, String filepath) {
		item(fromUri).filePath = filepath;
	}

	@Override
	public String getFileUri(String fromUri) {
		String filepath = getFilePath(fromUri);
		return filepath.length() > 0 ? Uri.fromFile(new File(filepath)).toString() : "";
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		item(fromUri).status = status;
		// No other setter notifies the listener, so changes to length, path or downloaded are not
		// reported.
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setItemState(String fromUri, int length, CacheStatus status) {
		// The length is set first, so a listener called by setStatus already sees the new length.
		setLength(fromUri, length);
		setStatus(fromUri, status);
	}

	/**
	 * A new path in the cache folder that no file has yet, keeping the extension of the uri.
	 */
	@Override
	public String makeFileName(String fromUri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		extension = extension.length() > 0 ? "." + extension : "";
		File file;
		do {
			// Each pass draws a new random UUID until the name is free in the cache folder.
			file = new File(getCachePath(), UUID.randomUUID() + extension);
		} while (file.exists());
		return file.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first so that createFromParcel knows how many entries follow; the status
		// is written by enum name.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.length);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeString(item.status.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero gives an empty map. A status name that CacheStatus does not know
			// makes valueOf throw IllegalArgumentException.
			for (int count = source.readInt(); count > 0; count--) {
				// If the same key occurs twice, item() returns the existing entry, so the later
				// fields overwrite the earlier ones.
				CacheItem item = map.item(source.readString());
				item.length = source.readInt();
				item.downloaded = source.readInt() != 0;
				item.filePath = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
