/*
 * Forwards stream status reports for one track to Audio612426.showTrackInfo. On load errors with
 * code -3 or -1 it keeps the error text in the activity's lastBadHtml field, and it ignores every
 * other error code.
 */
package com.obrevik.laguindiapopuler;

final class Audio612426$16 implements StreamInfoTask.TrackLoadListener
{
    final Audio612426 activity;
    final AudioItem item;
    
    Audio612426$16(Audio612426 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamStatus(StreamStatus streamStatus)
    {
        Audio612426.showTrackInfo(activity, item, streamStatus);
    }
    
    @Override
    public final void onTrackLoadError(String text, int code)
    {
        if (code == -3 || code == -1)
            activity.lastBadHtml = text;
    }
}
