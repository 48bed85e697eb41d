/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obrevik.laguindiapopuler;

import android.widget.Toast;

final class Audio612426$19
    implements Runnable
{

    final Audio612426 activity;

    Audio612426$19(Audio612426 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
