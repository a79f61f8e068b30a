package com.sysatec;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time, and answers with
 * com.sysatec.FileDownloader.broadcast.* actions: DOWNLOADING when the fetch starts, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written to a part file first, so a cancelled or
 * failed download leaves nothing behind.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.sysatec.FileDownloader.action.CANCEL";

	// Uris whose running download is to stop. Filled on the main thread, read by the worker.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is marked here, on the main thread, so that it reaches the download running on the
	 * worker. It is then queued like any other request and clears its mark when its turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.sysatec.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.sysatec.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.sysatec.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.sysatec.extra.AUTOPLAY", false);
		File file = new File(toPath);
		if (file.exists() && !intent.getBooleanExtra("com.sysatec.extra.OVERWRITE", false)) {
			reply("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}

		reply("DOWNLOADING", fromUri, toPath, autoplay, null);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.sysatec.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				reply("ERROR", fromUri, toPath, autoplay, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sysatec.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				reply("ERROR", fromUri, toPath, autoplay, "Unacceptable content type " + type);
				return;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (cancelled.contains(fromUri)) {
						reply("CANCELLED", fromUri, toPath, autoplay, null);
						return;
					}
					out.write(buffer, 0, count);
				}
			}
			if (!part.renameTo(file)) {
				throw new IOException("Cannot move " + part + " to " + file);
			}
			reply("DOWNLOADED", fromUri, toPath, autoplay, null);
		}
		catch (IOException | RuntimeException e) {
			reply("ERROR", fromUri, toPath, autoplay, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
			part.delete();
		}
	}

	private void reply(String what, String fromUri, String toPath, boolean autoplay, String errorMessage) {
		Intent intent = new Intent("com.sysatec.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sysatec.extra.FROM_URI", fromUri);
		intent.putExtra("com.sysatec.extra.TO_PATH", toPath);
		intent.putExtra("com.sysatec.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.sysatec.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
