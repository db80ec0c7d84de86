package com.telretra.wahiliaudiobible;

final class Audio43087$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. All track info fields must be set before
        // showDialog(2), whose onPrepareDialog fills the dialog from them.
        owner.removeDialog(3);
        owner.closeContextMenu();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio43087$17(Audio43087 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    final Audio43087 owner;
    final AudioItem item;
}
