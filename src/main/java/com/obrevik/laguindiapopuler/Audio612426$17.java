package com.obrevik.laguindiapopuler;

final class Audio612426$17 implements MetadataCallback
{
    final Audio612426 this$0;
    final AudioItem val$item;
    
    Audio612426$17(Audio612426 audio612426, AudioItem audioitem)
    {
        this$0 = audio612426;
        val$item = audioitem;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
     * item. Null metadata leaves artist, album and year empty instead of keeping the previous
     * track's values.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        Audio612426.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio612426.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio612426.access$5500(this$0);
        this$0.showDialog(2);
    }
}
