package com.sysatec;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: AudioCacheService under Robolectric, which stands in for Android. It starts the
 * service with START, sends DOWNLOAD for the url in the system property url, runs each service
 * that AudioCacheService asks for, and prints every AudioCache broadcast until DOWNLOADED or ERROR.
 * Run it with: mvn -q test-compile exec:exec -Durl=http://...
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	public static void main(String[] args) {
		JUnitCore.main(StartExample.class.getName());
	}

	@Test
	public void download() {
		AndroidHost host = new AndroidHost();
		host.start();
		host.send(new Intent("com.sysatec.AudioCache.action.DOWNLOAD")
				.putExtra("com.sysatec.extra.FROM_URI", System.getProperty("url")));
		host.runUntil(() -> host.last("com.sysatec.AudioCache.broadcast.DOWNLOADED") != null
				|| host.last("com.sysatec.AudioCache.broadcast.ERROR") != null);
		for (Intent intent : host.broadcasts) {
			System.out.println(intent.getAction() + " " + intent.getExtras());
		}
	}
}
