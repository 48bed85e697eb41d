package com.obrevik.laguindiapopuler;

/**
 * Bound to one item. Stream status is forwarded to the activity; only error codes -3 and -1 keep
 * the returned text in lastBadHtml, and other codes are ignored.
 */
final class Audio612426$16 implements StreamInfoTask.TrackLoadListener
{
    final Audio612426 this$0;
    final AudioItem val$item;
    
    Audio612426$16(Audio612426 audio612426, AudioItem audioitem)
    {
        this$0 = audio612426;
        val$item = audioitem;
    }
    
    @Override
    public final void onStreamStatus(StreamStatus streamstatus)
    {
        Audio612426.access$3300(this$0, val$item, streamstatus);
    }
    
    @Override
    public final void onTrackLoadError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
