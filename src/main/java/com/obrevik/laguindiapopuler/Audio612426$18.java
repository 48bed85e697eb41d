package com.obrevik.laguindiapopuler;

final class Audio612426$18 implements Runnable
{
    final Audio612426 this$0;
    final AudioItem val$item;
    
    Audio612426$18(Audio612426 audio612426, AudioItem audioitem)
    {
        this$0 = audio612426;
        val$item = audioitem;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio612426.access$5300(this$0);
        Audio612426.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio612426.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
