/*
 * Fills the owning Podcast20367's track-info fields from the AudioItem and the received TrackInfo,
 * then removes dialog 3 and shows dialog 2. A null info leaves artist, album and year as empty
 * strings. The shoutcast field is always cleared, and showingTrackInfo is set before the dialog
 * opens.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20367$16 implements TrackInfoListener
{
    Podcast20367$16( Podcast20367 podcast, AudioItem audioItem )
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo info )
    {
        owner.removeDialog( 3 );
        Podcast20367.access$4700( owner );
        owner.trackInfoTitle = item.title;

        if ( info != null )
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast20367.access$4500( owner );
        owner.showingTrackInfo = true;
        Podcast20367.access$4900( owner );
        owner.showDialog( 2 );
        return;
    }

    final Podcast20367 owner;
    final AudioItem item;
}
