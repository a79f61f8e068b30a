/*
 * Applies the results of a background cache save to the owning AudioCacheService, then resumes any
 * load that was queued behind that save. A result counts only when its FILENAME extra equals
 * savingFileName. SAVED, CANCELLED and ERROR each rebroadcast the outcome, clear the saving state
 * and start the queued load if pendingLoadName is non-empty, so that load runs whether or not the
 * save succeeded.
 */
package com.sysatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.sysatec.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				
				// pendingLoadName is reset after the call as well, so the queued name is dropped
				// even when startLoad's guard skipped it, for example because that file is already
				// loading.
				if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.startLoad(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
		
		else if ("com.sysatec.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";

				if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.startLoad(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}

		else if ("com.sysatec.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.sysatec.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastCacheError();
				service.saving = false;
				service.savingFileName = "";

				if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
					service.startLoad(service.pendingLoadName);
					service.pendingLoadName = "";
				}
			}
		}
	}
}
