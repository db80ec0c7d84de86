/*
 * Runnable bound to one player and one item that fills the player's track info fields and opens
 * dialog 2, after removing dialog 3 and closing the context menu.
 */
package com.telretra.wahiliaudiobible;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio43548$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.closeContextMenu();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that no values from an earlier item
        // remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio43548$18(Audio43548 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    final Audio43548 owner;
    final AudioItem item;
}
