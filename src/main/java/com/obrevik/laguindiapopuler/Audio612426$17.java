/*
 * Fills the activity's track-info fields once metadata for one item arrives, then shows dialog 2.
 * Dialog 3 is removed and the info task and pending item are cleared first. A null metadata leaves
 * artist, album and year blank, while the title and description always come from the item. The
 * shoutcast field is always cleared, and every field is set before showDialog(2) is called.
 */
package com.obrevik.laguindiapopuler;

final class Audio612426$17 implements MetadataCallback
{
    final Audio612426 activity;
    final AudioItem item;
    
    Audio612426$17(Audio612426 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        Audio612426.clearInfoTask(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio612426.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio612426.clearPendingItem(activity);
        activity.showDialog(2);
    }
}
