/*
 * Receives the outcome of a RemoteTrackInfoTask download for one AudioItem on behalf of
 * Podcast19740: a result is handed with that item to Podcast19740.access$2700, and an error only
 * records its message in lastBadHtml, and only for codes -3 and -1.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19740$15 implements RemoteTrackInfoTask.DownloadListener {
	final Podcast19740 podcast;
	final AudioItem item;
    
    Podcast19740$15(Podcast19740 podcast, AudioItem tag) {
        this.podcast = podcast;
    	this.item = tag;    
    }
	    
    @Override
    public final void onDownloadResult(final StreamInfo result) {	
    	Podcast19740.access$2700(podcast, item, result);
    }
    
    @Override
	public final void onDownloadError(String errorMessage, int errorCode) {
    	switch (errorCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = errorMessage;
				return;

			// Any other error code leaves podcast unchanged.
			default:
				return;
    	}
    }		
}
