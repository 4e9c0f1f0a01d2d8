/*
 * Shows track info using only the item's title and description, clearing artist, album, year and
 * shoutcast, then replaces dialog 3 with dialog 2. Unlike the TrackInfoListener version, it calls
 * access$4900 before the fields are set.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20367$17 implements Runnable
{
    Podcast20367$17( Podcast20367 podcast, AudioItem audioItem )
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Podcast20367.access$4700( owner );
        Podcast20367.access$4900( owner );
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast20367.access$4500( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
        return;
    }

    final Podcast20367 owner;
    final AudioItem item;
}
