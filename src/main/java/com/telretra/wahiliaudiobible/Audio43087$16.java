/*
 * Receives the result of a metadata fetch for one audio item: on success the item and its metadata
 * go to the owner's showTrackInfo, and only error codes -3 and -1 keep the returned content in
 * lastBadHtml.
 */
package com.telretra.wahiliaudiobible;

final class Audio43087$16
    implements MetadataFetchTask.DownloadListener
{

    @Override
    public final void onError(String content, int errorCode)
    {
        // Remember the content returned with these error codes
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = content;
        }
    }

    @Override
    public final void onLoaded(MetadataInfo metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    Audio43087$16(Audio43087 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    final Audio43087 owner;
    final AudioItem item;
}
