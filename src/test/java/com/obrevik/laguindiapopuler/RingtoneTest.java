/*
 * Sets a track as the ringtone, notification sound or alarm sound through the playlist's context
 * menu, and follows each request to its end. MediaStoreStandIn is registered for the media
 * authority, so the real SetRingtoneService inserts its rows there. The tests can then read back
 * what was stored and where the copied file lies, while RingtoneManager reports the inserted URI
 * as the default for that type. setUp grants storage and launches the player before each test. The
 * permission tests revoke storage or make the write-settings op fail, and check that no service
 * starts until the user agrees. TrackInfoTest.choose opens a row's menu and picks an entry by its
 * title.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Sounds from the start: Ringtone, Notification sound and Alarm sound through the context menu, the
 * permission steps and the real SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RingtoneTest {
	/**
	 * MENU and TYPES are parallel arrays: menu entry i sets the sound of type i.
	 */
	private static final String[] MENU = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private Audio612426 activity;
	private MediaStoreStandIn media;

	/** Android's MediaStore audio table, as far as setting a sound uses it. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows are kept in insertion order; the row at list index n has id n+1 in its URI.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the new row count, so the first insert returns a URI ending in 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Finds the row by subtracting one from the id and answers with that row's MIME type;
			// an unknown id throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Rule
	public final TestRule host = AppHost.rule();

	@Before
	public void setUp() throws Exception {
		// setupContentProvider registers the provider under the media authority and returns the
		// instance, so the tests can read its rows.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Settings keep the user id in the sound's URI; Android resolves it to the same provider.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		// Storage is granted before launch; asksForStorageWithTheMenuType revokes it to test the
		// request path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = AppHost.launch(null).get();
	}

	/**
	 * For each of the three entries on row 0, waits for one more inserted row and checks that the
	 * default for that type points at it. It also checks that the file at the row's DATA path
	 * holds exactly the asset's bytes, and that only the flag matching i is set.
	 */
	@Test
	public void setsEachSoundToACopyOfTheTrack() throws Exception {
		byte[] track = Files.readAllBytes(Paths.get("src/main/assets/Audio612426/tone1.wav"));
		for (int n = 0; n < 3; n++) {
			// A final copy of n that the lambda below can capture.
			int i = n;
			TrackInfoTest.choose(activity, 0, MENU[i]);
			assertTrue(AppHost.settleUntil(() -> media.rows.size() == i + 1));
			// Settles again after the row appears, before reading the default setting.
			AppHost.settle();
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[i]);
			ContentValues row = media.rows.get((int) ContentUris.parseId(sound) - 1);
			assertArrayEquals(track, Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
			assertEquals("Morning Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(i == 0, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
			assertEquals(i == 1, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
			assertEquals(i == 2, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		}
	}

	/**
	 * Row 2 is a web track. Setting it as the alarm broadcasts RINGTONE_SET and stores a copy
	 * byte-equal to stubs/media/song.wav. Appending x to its URI makes the next request, for the
	 * notification sound, broadcast ERROR and leave that default unset.
	 */
	@Test
	public void copiesWebFilesAndReportsFailures() throws Exception {
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		TrackInfoTest.choose(activity, 2, MENU[2]);
		assertTrue(AppHost.settleUntil(() -> results.size() == 1));
		assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/song.wav")),
				Files.readAllBytes(Paths.get(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA))));

		((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri += "x";
		TrackInfoTest.choose(activity, 2, MENU[1]);
		assertTrue(AppHost.settleUntil(() -> results.size() == 2));
		assertEquals(SetRingtoneService.ERROR, results.get(1));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[1]));
	}

	/**
	 * With the write-settings op errored, choosing a sound first shows a dialog. After Cancel, no
	 * settings screen opens, and even a later result for request code 50 with the op allowed
	 * starts no service. After Accept, ACTION_MANAGE_WRITE_SETTINGS opens for this package with
	 * request code 50, and its result, once the op is allowed, finishes setting the notification
	 * sound.
	 */
	@Test
	public void asksForWriteSettingsFirst() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		TrackInfoTest.choose(activity, 0, MENU[1]);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		activity.onActivityResult(50, 0, null);
		AppHost.settle();
		assertNull(AppHost.service(SetRingtoneService.class));

		writeSettings(AppOpsManager.MODE_ERRORED);
		TrackInfoTest.choose(activity, 0, MENU[1]);
		button(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.obrevik.laguindiapopuler", settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertTrue(AppHost.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[1]) != null));
	}

	/**
	 * Without storage permission, choosing the alarm entry requests WRITE_EXTERNAL_STORAGE with
	 * request code 3. A denial starts no service; a grant on a second try sets the alarm default.
	 */
	@Test
	public void asksForStorageWithTheMenuType() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		TrackInfoTest.choose(activity, 0, MENU[2]);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(storage, request.requestedPermissions);
		assertEquals(3, request.requestCode);
		answer(storage, PackageManager.PERMISSION_DENIED);
		AppHost.settle();
		assertNull(AppHost.service(SetRingtoneService.class));

		TrackInfoTest.choose(activity, 0, MENU[2]);
		answer(storage, PackageManager.PERMISSION_GRANTED);
		assertTrue(AppHost.settleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[2]) != null));
	}

	/**
	 * Row 3 is the live stream, which is refused with a toast. With storage removed, the alarm
	 * choice is also refused with a toast, and no SetRingtoneService is started for either.
	 */
	@Test
	public void refusesLiveStreamsAndMissingStorage() {
		TrackInfoTest.choose(activity, 3, MENU[0]);
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TrackInfoTest.choose(activity, 0, MENU[2]);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(AppHost.service(SetRingtoneService.class));
	}

	/** Answers the permission request as Android's permission screen does. */
	private void answer(String[] permissions, int result) {
		// Robolectric returns the permission answer as an activity result for the request's
		// intent; these two extras carry the permission names and their results.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
	}

	private void writeSettings(int mode) {
		// Sets the write-settings op for this app's uid and package name.
		shadowOf(activity.getSystemService(AppOpsManager.class))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	private void button(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.settle();
	}
}
