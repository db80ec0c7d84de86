package com.telretra.wahiliaudiobible;

/**
 * Shows the track info dialog with only the item's title and description. Unlike the
 * TrackInfoCallback path, showNextMenu runs here before the fields are set.
 */
final class Audio43087$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissLastMenu();
        owner.showNextMenu();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoMap();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio43087$18(Audio43087 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    final Audio43087 owner;
    final AudioItem item;
}
