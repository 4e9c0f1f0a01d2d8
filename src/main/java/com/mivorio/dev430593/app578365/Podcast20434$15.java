/*
 * Receives a stream-info lookup for one item: a result goes to the owner with the item, and an
 * error stores the bad HTML only for codes -3 and -1.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20434$15 implements StreamInfoTask.DownloadListener {
	final Podcast20434 owner;
	final AudioItem item;

	Podcast20434$15(final Podcast20434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		Podcast20434.access$2700(owner, item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int error) {
		if ((error == -3) || (error == -1)) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
