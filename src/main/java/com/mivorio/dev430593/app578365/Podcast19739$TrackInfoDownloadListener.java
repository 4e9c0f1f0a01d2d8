package com.mivorio.dev430593.app578365;

/**
 * Passes downloaded stream info on to the owning activity.
 */
final class Podcast19739$TrackInfoDownloadListener implements DownloadListener {

	private final Podcast19739 owner;
	private final AudioItem item;

	Podcast19739$TrackInfoDownloadListener(Podcast19739 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Other error codes are dropped without saving the message.
	 */
	@Override
	public final void onError(String message, int code) {
		// Keep the message for these two error codes
		if (code == -3 || code == -1) {
			owner.lastBadHtml = message;
		}
	}
}
