/*
 * Runs as an Android service that owns the audio cache store, answers lookups against it and
 * drives downloads, saves and loads through separate services. Work starts with startService
 * intents to FileDownloader, AudioCacheSaver and AudioCacheLoader. Their results come back as
 * broadcasts to the three receivers registered in onCreate, which update this object's
 * package-private fields and call the broadcast helpers to notify clients. Switching cache files
 * takes two steps: requestLoad saves the current cache first and parks the new name in
 * pendingLoadName until the saver receiver reports back.
 */
package com.sysatec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore  {
	
	CacheListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * saving and savingFileName describe the save in flight: startSave sets them, and the saver
	 * receiver clears them only for a result with that name. loading and loadingFileName play the
	 * same role for loads.
	 */
	boolean saving = false;
	String savingFileName;
	
	boolean loading = false;
	String loadingFileName;
	
	// name of the audio cache file currently loaded in this AudioCacheService.
	String cachedFileName ="";

	// name of the audio cache file to load as soon as the audio cache currently loaded is saved.
	String pendingLoadName ="";

	/**
	 * Starts as an empty in-memory map. The loader receiver replaces it with each loaded cache,
	 * and onDestroy sets it to null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
    private final Handler handler = new Handler();

	/**
	 * On TIRAMISU and later the receiver is registered with RECEIVER_NOT_EXPORTED, so it does not
	 * take broadcasts from other apps. Earlier versions use the plain form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Passes the cache itself to AudioCacheSaver as a parcelable extra, and the cast requires the
	 * store to be an AudioCacheMap. A repeat request for the name already being saved is ignored.
	 * A different name replaces savingFileName, after which results for the earlier save no longer
	 * match.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.sysatec.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.sysatec.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	/**
	 * With cachedFileName "a.dat", requestLoad("b.dat") sets pendingLoadName to "b.dat" and saves
	 * "a.dat", and the saver receiver then starts the load. With nothing cached the load starts at
	 * once. Asking for the file already cached just drops any queued load.
	 */
	public final void requestLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cachedFileName == null || cachedFileName.length() == 0) {
				startLoad(filename);
			}
			else if (!filename.equals(cachedFileName)) {
				pendingLoadName = filename;
				startSave(cachedFileName);
			}
			else {
				pendingLoadName = "";
			}
		}
	}

	/**
	 * Also called by the saver receiver to resume a queued load. Only the file name travels to
	 * AudioCacheLoader, and the cache comes back in the LOADED broadcast. A repeat of the name
	 * already loading is ignored.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.sysatec.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingLoadName)) {
				pendingLoadName = "";
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String fromUri) {
		// This and the other AudioCacheStore methods below forward to cache, and return false,
		// NONE, an empty item or an empty string once cache is null.
		return cache != null ? cache.isCached(fromUri) : false;
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String fromUri) {
		return cache != null ? cache.contains(fromUri) : false;
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final CacheStatus getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns true when a usable copy exists or a download was started. It returns false for an
	 * empty uri, a null store or no connection. An entry marked cached whose file is gone falls
	 * through to a fresh download, as does overwrite=true.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				String existingFilePath = cache.getFilePath(fromUri);
				File file = new File(existingFilePath);
				if (file.exists()) {
					// A reused file is announced as ALREADY_IN_CACHE rather than DOWNLOADED, with
					// the same TO_PATH and AUTOPLAY extras.
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.sysatec.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
					intent.putExtra("com.sysatec.extra.TO_PATH", existingFilePath);
					intent.putExtra("com.sysatec.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtil.isConnected()) {
				// Mark the file as 'queued'.
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				
				// Make sure the cache directory exists.
				File cacheDir = new File(cache.getCachePath());
				cacheDir.mkdirs();
			
				// Create a filename and start downloading the file.
				String toPath = cache.makeFileName(fromUri);
				// The path is stored on the entry first, and TO_PATH is read back through
				// getFilePath, so the downloader gets the path the store reports for this uri.
				cache.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
				intent.putExtra("com.sysatec.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.sysatec.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.sysatec.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// whether the existing copy is reused above.
				intent.putExtra("com.sysatec.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.sysatec.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends CANCEL only while the status is DOWNLOADING, so a QUEUED entry is not cancelled. The
	 * CANCELLED status is set later by the downloader receiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Cancel it only if it has been started already.
			CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.sysatec.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Acts only when NetworkUtil reports a connection and the entry is cached. It returns true for
	 * any such entry, even one with an empty path where nothing changes. An existing file is
	 * removed by FileDeleteTask, and DeleteCompleteCallback receives the uri and path.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isConnected()) {
			if (cache.isCached(fromUri)) {
				String filepath = cache.getFilePath(fromUri);
				// A file has already been downloaded for this Uri. Delete it.
				if (filepath != null && filepath.length() > 0) {
					if (new File(filepath).exists()) {
						new FileDeleteTask(new DeleteCompleteCallback(this, fromUri, filepath)).execute(filepath);
					}
					else {
						// The file is already absent, so no task runs and the entry is reset at
						// once to not downloaded and READY.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#setListener(com.sysatec.CacheListener)
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#getCachePath()
	 */
	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#setLength(java.lang.String, int)
	 */
	@Override
	public final void setLength(String fromUri, int length) {
		if (cache != null) cache.setLength(fromUri, length);
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#setDownloaded(java.lang.String, boolean)
	 */
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) cache.setDownloaded(fromUri, downloaded);
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#setPath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setPath(String fromUri, String filepath) {
		if (cache != null) cache.setPath(fromUri, filepath);
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#getFileUri(java.lang.String)
	 */
	@Override
	public final String getFileUri(String fromUri) {
		return cache != null ? cache.getFileUri(fromUri) : "";
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setItemState(String fromUri, int length, CacheStatus status) {
		if (cache != null) cache.setItemState(fromUri, length, status);
	}

	/* (non-Javadoc)
	 * @see com.sysatec.AudioCacheStore#makeFileName(java.lang.String)
	 */
	@Override
	public final String makeFileName(String fromUri) {
		return cache != null ? cache.makeFileName(fromUri) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public void onCreate() {
		// Makes sure the store is non-null and not the shared AudioCacheMap.EMPTY before a
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new ServiceCacheListener(this));
		
		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field. The saver and loader state is reset at registration, so no earlier
		// name can match a new result.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysatec.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sysatec.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sysatec.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sysatec.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysatec.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sysatec.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sysatec.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sysatec.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sysatec.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sysatec.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Runs after the saver receiver is unregistered, so this instance never handles the save's
		// result. Because savingFileName was just cleared, startSave's name check cannot block the
		// save. The intent is built before cache is nulled, after which the delegates return their
		// fallbacks.
		startSave(cachedFileName);

		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action == null) action = "";
		
		if (action.equals("com.sysatec.AudioCache.action.START")) {
			// Do nothing.
		}
		else if (action.equals("com.sysatec.AudioCache.action.SAVE_CACHE")) {
			// SAVE_CACHE and LOAD_CACHE fall back to the same default name when FILENAME is
			// missing or empty. They call startSave and startLoad directly, without requestLoad's
			// save-first step.
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.sysatec_cache.dat";
			}
			
			startSave(filename);
		}
		else if (action.equals("com.sysatec.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.sysatec_cache.dat";
			}
			
			startLoad(filename);
		}
		else if (action.equals("com.sysatec.AudioCache.action.SET_ITEM")) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int length = intent.getIntExtra("com.sysatec.extra.LENGTH", 0);
				String status = intent.getStringExtra("com.sysatec.extra.STATUS");
				// A missing STATUS keeps the entry's current status, and LENGTH defaults to 0. A
				// STATUS string that is not a CacheStatus constant name makes valueOf throw
				// IllegalArgumentException.
				setItemState(fromUri, length, status != null ? CacheStatus.valueOf(status) : getStatus(fromUri));
			}
		}
		else if (action.equals("com.sysatec.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sysatec.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sysatec.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.sysatec.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// START_NOT_STICKY: if the process is killed, the service is not recreated until the next
		// start or bind.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds go to onRebind instead of onBind.
		return true;
	}
	
	/**
	 * The status is sent as its enum name, the form SET_ITEM parses back with valueOf. The uri
	 * goes in FILE, not FROM_URI.
	 */
	final void broadcastStatus(String fromUri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.STATUS", status.name());
		intent.putExtra("com.sysatec.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
		intent.putExtra("com.sysatec.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
		intent.putExtra("com.sysatec.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
		intent.putExtra("com.sysatec.extra.TO_PATH", toPath);
		intent.putExtra("com.sysatec.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * The three error helpers share one ERROR action and differ only in extras. A cache-level
	 * failure gets an empty FILE, a file failure gets the uri in FILE, and ERROR_MESSAGE is added
	 * when text is available.
	 */
	final void broadcastCacheError() {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastFileError(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.sysatec.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Both save and load cancellations use this one action, so only the FILENAME tells the two
	 * apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sysatec.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

}
