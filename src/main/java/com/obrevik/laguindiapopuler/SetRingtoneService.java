/*
 * Runs each intent on the IntentService worker thread, one at a time: it reads the item, folder
 * and type extras, picks the folder, streams the bytes into it, replaces the track's MediaStore
 * row and points the type's default at the new row. Every step runs inside one try, so exactly one
 * broadcast goes out per intent.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset under the playlist folder, a local file or a web file) into the public
 * Ringtones, Notifications or Alarms folder for the RingtoneManager type, adds it to the MediaStore
 * audio table and makes it the default sound of that type. Sends the local broadcast RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public static final String RINGTONE_SET = "com.obrevik.laguindiapopuler.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.obrevik.laguindiapopuler.SetRingtoneService.ERROR";
	/**
	 * Extra keys are this prefix followed by AUDIO_ITEM, AUDIO_FOLDER or RINGTONE_TYPE.
	 */
	private static final String EXTRA_PREFIX = "com.obrevik.laguindiapopuler.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays ERROR unless the last step finishes, so any exception ends in the ERROR broadcast.
		String result = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_FOLDER");
			// Without the type extra the track becomes the phone ringtone.
			int type = intent.getIntExtra(EXTRA_PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			// Any type other than alarm or notification, TYPE_ALL included, goes to the Ringtones
			// folder.
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			// The file keeps the last segment of the track's URI, so a URI ending in song.wav
			// writes song.wav there and overwrites an earlier copy of that name.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Asset tracks are stored relative to the playlist folder, as the activity reads them.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: FileInfoTask.open(item.uri);
			// The finally closes the input even when creating or writing the output fails.
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file's extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// Only the flag matching the type is set, so the row is listed under that kind of
			// sound alone.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			ContentResolver resolver = getContentResolver();
			// A copy set before is replaced, so the table holds one entry per file.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row URI is turned into an exception, so ERROR is broadcast instead of a
			// default being set to nothing.
			if (uri == null) {
				throw new IOException("MediaStore refused " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		} catch (Exception e) {
			Log.e("SetRingtoneService", "Unable to set the sound", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}
}
