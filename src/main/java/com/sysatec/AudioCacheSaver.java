package com.sysatec;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE, in its parcelled form, to the app's file FILENAME and
 * answers com.sysatec.AudioCacheSaver.broadcast.SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			parcel.writeParcelable(intent.getParcelableExtra("com.sysatec.extra.AUDIO_CACHE"), 0);
			out.write(parcel.marshall());
		}
		catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		finally {
			parcel.recycle();
		}
		Intent reply = new Intent("com.sysatec.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.sysatec.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
