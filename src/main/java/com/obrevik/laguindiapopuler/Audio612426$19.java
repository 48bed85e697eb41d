package com.obrevik.laguindiapopuler;

import android.widget.Toast;

final class Audio612426$19
    implements Runnable
{

    final Audio612426 this$0;

    Audio612426$19(Audio612426 audio6124261)
    {
        this$0 = audio6124261;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
