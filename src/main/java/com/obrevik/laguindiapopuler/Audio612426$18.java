/*
 * Shows dialog 2 for one item without looking up metadata. After removing dialog 3 and clearing
 * the info task and pending item, it takes the title and description from the item, blanks the
 * artist, album, year and shoutcast fields, resets the scroll and sets showingTrackInfo.
 */
package com.obrevik.laguindiapopuler;

final class Audio612426$18 implements Runnable
{
    final Audio612426 activity;
    final AudioItem item;
    
    Audio612426$18(Audio612426 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio612426.clearInfoTask(activity);
        Audio612426.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio612426.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
