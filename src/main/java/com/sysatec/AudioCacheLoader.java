package com.sysatec;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME back into an AudioCacheMap and answers
 * com.sysatec.AudioCacheLoader.broadcast.LOADED with it as AUDIO_CACHE. A file that does not
 * exist yet loads as an empty map; one that cannot be read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
		Intent reply = new Intent("com.sysatec.AudioCacheLoader.broadcast.ERROR");
		AudioCacheMap cache = null;
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			cache = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
		}
		catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		}
		catch (IOException | RuntimeException | AssertionError e) {
			// Not a cache file: answered as ERROR below. Robolectric's Parcel, which stands in for
			// Android's, reports bytes it did not write as an AssertionError.
		}
		finally {
			parcel.recycle();
		}
		if (cache != null) {
			reply.setAction("com.sysatec.AudioCacheLoader.broadcast.LOADED");
			reply.putExtra("com.sysatec.extra.AUDIO_CACHE", cache);
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.sysatec.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
