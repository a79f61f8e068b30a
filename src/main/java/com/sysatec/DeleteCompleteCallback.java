package com.sysatec;

/**
 * Ends a delete of a cached file: a deleted file leaves its entry not downloaded, status READY,
 * and is broadcast as DELETED; a file that is still there is broadcast as an error for its uri.
 */
public class DeleteCompleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String filepath;

	public DeleteCompleteCallback(AudioCacheService service, String fromUri, String filepath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filepath = filepath;
	}

	void onDeleteComplete(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, filepath);
		}
		else {
			service.broadcastFileError(fromUri);
		}
	}
}
