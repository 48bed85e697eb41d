/*
 * Shows a list of audio tracks with player controls. Playback runs through a bound AudioService,
 * downloads through a bound AudioCacheService, and loading, expanding and saving of the list
 * through the Audio612426_PlaylistManager service. The playlist is either built from resource
 * arrays in onCreate or, when expandable, requested from the manager, whose answers arrive as
 * local broadcasts at PlaylistManagerReceiver; player events reach AudioServiceReceiver the same
 * way. onStart binds both services and registers the receivers, and onStop saves an expandable
 * list, cancels the cache sync, unbinds and unregisters, so most code checks the service fields
 * for null first. Shuffle and repeat modes live in shared preferences and are copied onto both
 * this activity's playlist and the service's. A per-track context menu offers setting a track as a
 * sound (after a write-settings and storage permission flow), sharing, a track info dialog, and
 * download and playback actions.
 */
package com.obrevik.laguindiapopuler;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Three listener interfaces route input here: button clicks arrive in onClick, row taps in
 * onItemClick, and row long-presses in onCreateContextMenu, whose choices come back through
 * onContextItemSelected. Most player state lives in the two bound services, so many methods fall
 * back to starting a service with an intent, or to a local-only change, when the service field is
 * null.
 */
public class Audio612426 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnContextMenuListener {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the current
	 * theme is the material one.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	protected RecyclerView recyclerView;
	private LocalBroadcastManager localBroadcast;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	final static String PLAYLIST_ARRAY_PREFIX = "Audio612426";
	/**
	 * Evaluates to "Audio612426_playlist.json". Every LOAD, SAVE and EXPAND request to the
	 * playlist manager names this file, so the saved list and the refreshed list share one file.
	 */
	final static String PLAYLIST_FILENAME = PLAYLIST_ARRAY_PREFIX + "_playlist.json";
	/**
	 * Combined with "0" it gives the playlist name "Audio612426/playlist_0". Both the resource
	 * build in onCreate and the temporary playlist in expandPlaylist use it, so the two builds
	 * carry the same name.
	 */
	final static String PLAYLIST_NAME_PREFIX = PLAYLIST_ARRAY_PREFIX + "/playlist_";
	/**
	 * True when Playlist.isExpandable says the list comes through the playlist manager. It selects
	 * loading over building in onCreate and drives saving in onStop and reloading in onRestart; it
	 * is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * kept across recreation.
	 */
	private boolean needRefreshAction;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means no sound request is waiting. The values 1, 2 and 3 mean ringtone, notification and
	 * alarm; the same numbers serve as context-menu groups and as permission request codes.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index waiting for a permission answer, paired with pendingPermissionType; both return
	 * to -1 once the request is done or refused.
	 */
	private int pendingTrackIndex = -1;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation, and the flag is cleared.
     */
    private boolean startProgressWhenReady;
	/**
	 * Type of player selected in the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Tint for controls that are on. applyToolbarTheme may replace this starting value with the
	 * toolbar theme's active color or the swatch's contrasting color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme derives
	 * it from activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called. Together they keep onStart from binding a second time while a bind is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int swatchColor;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Which visibility the next blink tick applies; the blink task flips it after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted here run on the main thread that constructed
	 * it; dialog work triggered by info tasks goes through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Text for the track info dialog. populateTrackInfo fills it, onPrepareDialog reads it, and it
	 * is kept in the saved state so the dialog can be shown again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is meant to be up; its OK button and cancel clear it. While
	 * it is set, onCreate accepts a saved playlist of any age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description; onSaveInstanceState captures it and
	 * onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;
	private boolean retainingInstance;
	/**
	 * Requests playing track 0 once both the service and the playlist are ready. It is set only on
	 * a fresh launch that does not come from the notification, and cleared after the first attempt
	 * whether or not playback started.
	 */
	private boolean playFirstTrack;
	private AudioCacheListener cacheListener;
	private boolean cacheBound;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate, or -1 when not
	 * listed; it picks the title used in share text.
	 */
	int activityIndex = -1;
	/**
	 * The item whose info progress dialog 3 is fetching. It is saved as a Parcelable so the fetch
	 * restarts after recreation, and cleared when the info is shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The AsyncTask fetching track info, kept so that cancelling dialog 3 or destroying the
	 * activity can cancel it.
	 */
	InfoTask infoTask;
	/**
	 * Text that isNewBadHtml compares against: a stream whose URI equals it is shown without
	 * fetching its status. onStreamStatusError stores the error message here, and it is saved
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private int displayRotation = -1;
	private AudioCacheService cacheService;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing so it can
	 * be saved and restored, and several checks compare it to the no_track string.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected and refreshPlaylistView first can act on it plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
    private AudioService audioService;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
	 * playlist with this activity's, and runs any pending auto-play; a disconnect only clears the
	 * bound flag.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the service; the null checks below cover a
			// reference that comes back null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			Audio612426.isUpdatePending();
			// A paused track of this playlist makes the current-time label blink, just as the
			// Paused broadcast would.
			if (audioService != null && isPlaylistInService()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking(Audio612426.this);
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                boolean playListAvailable = servicePlaylist != null && servicePlaylist.size() != 0;
                // There are three cases. If the service has an equal non-empty list, its instance
                // is adopted. If it has a different non-empty list, nothing is handed over at this
                // step. If it has none or an empty one, it receives this activity's list.
                if (playListAvailable) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's instance so that the highlighted track will be the one playing.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setRefreshNeeded(Audio612426.isRefreshNeeded());
						Audio612426.isRefreshNeeded();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRefreshNeeded(Audio612426.isRefreshNeeded());
				}
				Audio612426.isRefreshNeeded();
				// An explicit AutoPlayTrack from the launching intent wins over playing the first
				// track. As in refreshPlaylistView, either plays only when the service is stopped,
				// or paused on another playlist. Both flags are cleared so that a later
				// refreshPlaylistView does not start playback a second time.
				boolean playbackNeeded = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
				if (autoPlayTrack >= 0) {
					if (playbackNeeded) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					if (playbackNeeded) {
						playTrack(0);
					}
					playFirstTrack = false;
				}
			}
			// Redraws the shuffle and repeat icons from the resolved modes now that the service is
			// available.
			applyModes(Audio612426.this);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. On connect it makes "audio_cache.dat" the loaded cache and
	 * merges this activity's own cache file into it when one exists. It then starts CacheSyncTask
	 * to bring the cache flags in line with disk and player state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			AudioCacheService service = cacheService;
			if ("audio_cache.dat".length() > 0) {
				// Example: with another named file loaded, that cache is registered and saved
				// under its name before switching with false. A cache loaded without a file name
				// switches with true, and with no cache loaded it switches with false.
				if (service.cache != null) {
					// A cache is already loaded; switch to the wanted cache file only if a different one is loaded.
					if (!"audio_cache.dat".equals(service.currentFilename)) {
						if (service.currentFilename != null && service.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(service.currentFilename, service.cache);
                            service.saveFile(service.currentFilename);
                            service.switchCache("audio_cache.dat", false);
						} else {
                            service.switchCache("audio_cache.dat", true);
						}
					}
				} else {
                    service.switchCache("audio_cache.dat", false);
				}
			}
			// The merge request goes to AudioCacheLoader only when the service finds
			// Audio612426_cache.dat and it is not the cache already loaded.
			if (
					"Audio612426_cache.dat".length() > 0
					&& !AudioCacheService.isNotFound(service, "Audio612426_cache.dat")
					&& !"Audio612426_cache.dat".equals(service.currentFilename)) {
				// Merge this activity's own cache file into the current cache and delete it.
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.obrevik.laguindiapopuler.extra.FILENAME", "Audio612426_cache.dat");
				intent.putExtra("com.obrevik.laguindiapopuler.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
			// Bring the cache's flags in line with the files on disk.
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through this field, so it must be set before execute.
			cacheSyncTask.activity = Audio612426.this;
			cacheSyncTask.execute();
			Audio612426.isRefreshNeeded();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// cacheService keeps its last value; clearing cacheBound lets the next onStart bind
			// again.
			cacheBound = false;
			cacheListener = null;
			Audio612426.isRefreshNeeded();
		}
	};
	/**
	 * Tick for the paused state. Each run shows or hides the current-time label and flips
	 * blinkVisible, so successive runs alternate; startBlinking posts it with the scheduler's
	 * interval and stopBlinking ends it.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current-time label moving. Each run reads the service position and,
	 * while the service is playing, posts itself on the seek bar again one second later, so the
	 * loop ends by itself once playback stops; refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none, and the label then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					Audio612426.isUpdatePending();
				}
			}
		}
	};

	/**
     * Plays the clicked track.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
		// Negative indexes are ignored; any other index goes to playTrack.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
    }

    @Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		// A null item still gets a generic header and the sound and share entries, but none of the
		// track-specific ones.
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.obrevik.laguindiapopuler.R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when hasTelephony reports a phone.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_share);
		}
		// Groups 11 to 19 are added only where their handlers in onContextItemSelected act.
		if (item == null) {
			return;
		}
		if (item.isDownloadable() && !item.trackType.isLiveStream()) {
			menu.add(11, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_download);
		}
		// Without a bound cache service or a loaded cache, the state is taken as NONE, so no
		// cancel entry appears.
		CacheItem.CacheState cacheState = cacheService != null && cacheService.cache != null
				? cacheService.cache.getState(item.uri) : CacheItem.CacheState.NONE;
		if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_cancel_download);
		}
		// "Current" means the service holds this playlist and the pressed row is its current
		// track; the playback entries below depend on it.
		boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index);
		// Example: the current track while paused gets Resume and Stop, and while playing gets
		// Pause and Stop. Any other row gets Play, provided a service is bound.
		if (current && audioService.isPaused()) {
			menu.add(15, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_resume);
		} else if (audioService != null && !(current && audioService.isPlaying())) {
			menu.add(14, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_play);
		}
		if (current && audioService.isPlaying()) {
			menu.add(16, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_pause);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_stop);
		}
		// Reset position is offered when the cache service records a saved position above zero for
		// this track's key.
		if (audioService != null && cacheService != null
				&& cacheService.getItem(playlist.getTrackKey(index)).position > 0) {
			menu.add(18, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_reset_position);
		}
		if (cacheService != null && cacheService.isCachedFile(item.uri)) {
			menu.add(19, index, 0, com.obrevik.laguindiapopuler.R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title for analytics; it is the same string resource used as the toolbar title.
		return getString(com.obrevik.laguindiapopuler.R.string.Audio612426_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.obrevik.laguindiapopuler.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Up navigation is offered only with the material theme.
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isPlaybackAllowed() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isUpdatePending() {
		return false;
	}

	private static boolean isRefreshNeeded() {
		return false;
	}

	@Override
	public void onActivityResult(final int request, final int result, final Intent intent) {
		// 50 is the request code used when requestWriteSettingsPermission opens the system
		// write-settings screen. The result code is not consulted: canWriteSettings is asked
		// again, and a pending sound request either continues to the storage-permission step or is
		// dropped.
		switch (request) {
			case 50 :
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}

				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(request, result, intent);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();

	}

	/**
	 * Handles the player control buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v) {
		// Views without a matching id fall through every branch and do nothing.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == com.obrevik.laguindiapopuler.R.id.play) {
			if (audioService != null) {
				// Hands this activity's playlist to the service before the play command, so the
				// service plays from this list. The track index is the playlist's current one, or
				// 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obrevik.laguindiapopuler.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.obrevik.laguindiapopuler.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.pause) {
			if (audioService != null) {
				// Pause and stop send only the action and do nothing until the service is bound.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.prev) {
			// Only send the prev command to the service if it has this playlist; otherwise just
			// move the selection to the previous track.
			if (isPlaylistInService()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						// Redraws the list so the highlighted row follows the moved selection.
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.next) {
			// Only send the next command to the service if it has this playlist; otherwise just
			// move the selection to the next track.
			if (isPlaylistInService()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.obrevik.laguindiapopuler.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.obrevik.laguindiapopuler.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.obrevik.laguindiapopuler.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			// Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.obrevik.laguindiapopuler.R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.obrevik.laguindiapopuler.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.obrevik.laguindiapopuler.R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index set in onCreateContextMenu; -1 means the item did not
		// come from that menu, so it goes to the superclass.
		int tag = item.getItemId();
		if (tag == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;

		switch (item.getGroupId()) {
			// Groups 1 to 3 share one flow. On Android 6.0 and later the app must first be allowed
			// to write system settings, so without that the settings screen is requested; with it,
			// setSoundWithPermission checks the storage permission next.
			case 1 :
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, tag);
					} else {
						requestWriteSettingsPermission(1, tag);
					}
				}
				break;
			case 2 :
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, tag);
					} else {
						requestWriteSettingsPermission(2, tag);
					}
				}
				break;
			case 3 :
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, tag);
					} else {
						requestWriteSettingsPermission(3, tag);
					}
				}
				break;
			case 4 :
				if (shareMenuEnabled) {
					// failMessageId picks the toast: error_no_playlist without a playlist, or
					// error_could_not_get_selected_item for an index with no item. It is 0 only
					// when a share intent was built and no toast is shown.
					int failMessageId;
					intent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(tag);
						if (playlistItem != null) {
							String linkText = formatNowPlaying(playlistItem);
							// When formatNowPlaying yields nothing, the text falls back to
							// listening_to with this activity's title.
							if (linkText.length() == 0) {
								linkText = getString(com.obrevik.laguindiapopuler.R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, linkText);
							failMessageId = 0;
						} else {
							failMessageId = com.obrevik.laguindiapopuler.R.string.error_could_not_get_selected_item;
						}
					} else {
						failMessageId = com.obrevik.laguindiapopuler.R.string.error_no_playlist;
					}
					if (intent != null) {
						startActivity(intent);
					} else {
						Toast.makeText(this, failMessageId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6 :
				// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
				// info fetch for pendingItem.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(tag);
					if (playlistItem != null) {
						pendingItem = playlistItem;
						showDialog(3);
					}
				}
				break;
			case 11 : // Download and play
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(tag);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents with equal request codes and equal intents are matched as
						// one, and with flags 0 the earlier one and its old extras would be
						// returned instead.
						final int requestCode = RequestCodes.next();
						String title = playlistItem.title;
						// This play intent is wrapped for the cache service to fire after
						// downloading. It carries the track index, player type 0, the playlist id,
						// the manager's action prefix, the title when present, and a nested
						// PendingIntent that loads this activity's saved playlist file.
						Intent playCacheIntent = new Intent("com.obrevik.laguindiapopuler.audio.action.PLAY",
								null, this, AudioService.class);
						playCacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.TRACK_INDEX", tag);
						playCacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playCacheIntent.putExtra(
									"com.obrevik.laguindiapopuler.extra.PLAYLIST_ID",
									playlist.id);
						}
						playCacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.PLAYLIST_MANAGER_PREFIX",
								Audio612426_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playCacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio612426_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						playCacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playCacheIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service starts the download directly. Otherwise the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
							// play PendingIntent attached.
							if (cacheService != null) {
								cacheService.download(playlistItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.obrevik.laguindiapopuler.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.FROM_URI", playlistItem.uri);
								cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							// A null PendingIntent from getService shows
							// error_unable_to_start_audio_service instead.
							Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12 : // Download Only
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(tag);
					// Live streams and non-downloadable items are skipped, matching the condition
					// that added this menu entry.
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						final Intent cacheIntent;
						if (cacheService != null) {
							cacheService.downloadDefault(playlistItem.uri);
						} else {
							cacheIntent = new Intent(
									"com.obrevik.laguindiapopuler.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13 : // Cancel Download
				if (playlist != null && cacheService != null) {
					AudioItem playlistItem = playlist.getItem(tag);
					if (playlistItem != null) {
						AudioCacheService service = cacheService;
						String itemUri = playlistItem.uri;
						if (service.cache != null && itemUri != null && itemUri.length() > 0) {
							CacheItem.CacheState cacheState = service.cache.getState(itemUri);
							// Only queued or running downloads can be cancelled.
							if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
								// The cancel goes to FileDownloader and carries the URI, the
								// current time and the name of the loaded cache file.
								Intent cancelIntent = new Intent(
										"com.obrevik.laguindiapopuler.FileDownloader.action.CANCEL", null,
										service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.obrevik.laguindiapopuler.extra.FROM_URI", itemUri);
								cancelIntent.putExtra("com.obrevik.laguindiapopuler.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.obrevik.laguindiapopuler.extra.AUDIO_CACHE_FILENAME",
										service.currentFilename);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14 :
			case 15 :
				// Play and Resume are handled the same way: playTrack sends a play command for
				// this index.
				playTrack(tag);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16 : // Pause
				// Only send the pause command to the service if this is the current track of its playlist.
				if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(tag)) {
					audioService.startPosition = 0;
					audioService.setRefreshNeeded(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17 : // Stop
				// Only send the stop command to the service if this is the current track of its playlist.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(tag)) {
					audioService.startPosition = 0;
					audioService.setRefreshNeeded(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18 : // Reset playback position
				// For the service's current track the player seeks to 0 and the stored position is
				// cleared; for any other track only the stored position is cleared. With no cache
				// service and a non-current track, nothing changes and the list is not redrawn.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(tag)) {
						audioService.startPosition = 0;
						audioService.setRefreshNeeded(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getTrackKey(tag), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getTrackKey(tag), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19 : // Delete download
				// A bound cache service deletes the file itself; otherwise a DELETE intent carries
				// the URI to it.
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(tag);
					if (playlistItem != null) {
						if (cacheService == null) {
							final Intent cacheIntent = new Intent(
									"com.obrevik.laguindiapopuler.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.obrevik.laguindiapopuler.extra.FROM_URI", playlistItem.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteFile(playlistItem.uri);
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}

		// Every group that breaks out of the switch ends here, even when its guard let nothing
		// happen, so the menu event counts as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        // Playback, ringtone and playlist-manager results arrive as local broadcasts through this
        // manager, and onStart registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.obrevik.laguindiapopuler.R.string.Audio612426_activity_title);

		// The music controls are inflated from a ViewStub. With View.NO_ID, the inflated view
		// keeps the id set inside the music_controls layout instead of having it replaced.
		ViewStub musicControls =
				(ViewStub) findViewById(com.obrevik.laguindiapopuler.R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(com.obrevik.laguindiapopuler.R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View mediaControls = musicControls.inflate();
			if (mediaControls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while the fields are still empty; updatePlayPauseButtons
		// later reuses them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Later code uses recyclerView directly, so the audio_main layout must provide it.
		recyclerView = (RecyclerView) findViewById(com.obrevik.laguindiapopuler.R.id.recycler);
		// improve performance if each of the rows is always the same size
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(this.layoutManager);

		// Determine activity's index.
		if (this.activityIndex == -1) {
			String[] activities = getResources().getStringArray(com.obrevik.laguindiapopuler.R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = getPackageName() + '.';
			int activityIndex = -1;
			int count = activities.length;
			for (int index = 0; index < count; ++index) {
				String activityName = packagePrefix + activities[index];
				if (className.equals(activityName)) {
					activityIndex = index;
					break;
				}
			}
			this.activityIndex = activityIndex;
		}

		boolean restoredPendingTrackInfo = false;

		// Apply saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredPendingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =  savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack names a track to play at once. fromNotification suppresses the
			// automatic first-track play when the user returns from the player notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh start counts: after a rotation or other recreation the saved state is
		// non-null, so nothing plays automatically.
		playFirstTrack = savedInstanceState == null && !fromNotification;
		// When the manager is not already loading, the playlist is either requested from it
		// (expandable lists) or built right here. Otherwise this instance waits for the manager's
		// broadcast.
		if (!Audio612426_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				/* Load the saved playlist. While track info is being shown or fetched, accept a saved playlist of
				 * any age; otherwise only one that is at most a day old.
				 */
				long maxAgeMilliseconds = showingTrackInfo || restoredPendingTrackInfo ? 0L : 1000L * 60L * 60L * 24L;
				loadPlaylist(maxAgeMilliseconds);
			}

			else {
				// Build the playlist from the track resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_NAME_PREFIX + "0";
				builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(
						resources.getStringArray(com.obrevik.laguindiapopuler.R.array.Audio612426_track_files),
						resources.getStringArray(com.obrevik.laguindiapopuler.R.array.Audio612426_track_titles),
						resources.getStringArray(com.obrevik.laguindiapopuler.R.array.Audio612426_track_descriptions),
						resources.getStringArray(com.obrevik.laguindiapopuler.R.array.Audio612426_track_types));
				builder.kind = Playlist.PlaylistKind.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// The service is not bound yet at this point, since onStart binds it, so
				// refreshPlaylistView only sets up the list and any auto-play waits for
				// onServiceConnected.
				refreshPlaylistView();
			}

		} else {
			// A fresh start reads expandability from Playlist; a recreated one keeps the values
			// restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh animation while the playlist manager is expanding the playlist.
			if (Audio612426_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad to its container.
        AdManager.attachAd(this, ((LinearLayout) findViewById(com.obrevik.laguindiapopuler.R.id.contentAdLayout)));

        // Remember the screen rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the toolbar theme's colors are used;
		// onToolbarSwatchReady calls it again with a contrasting color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 shows progress while the info is fetched;
		// onPrepareDialog fills the first or starts the fetch for the second.
		switch (id) {
			case 2 : // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = inflater.inflate(com.obrevik.laguindiapopuler.R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(com.obrevik.laguindiapopuler.R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onPrepareDialog from filling the dialog and
						// keeps it from coming back after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				return builder.create();
			case 3 : // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.obrevik.laguindiapopuler.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the fetch also drops the pending item and removes the dialog,
						// so a later request builds a fresh one. With no task running, cancelling
						// changes nothing.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(com.obrevik.laguindiapopuler.R.menu.audio_list_options_menu, menu);

		// Share always appears as a toolbar action with its icon.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(com.obrevik.laguindiapopuler.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.obrevik.laguindiapopuler.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.obrevik.laguindiapopuler.R.id.share);
		}

		// Only expandable playlists keep the refresh item; a refresh requested before the menu
		// existed starts its animation now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(com.obrevik.laguindiapopuler.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(com.obrevik.laguindiapopuler.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Attaches the ad to the activity once the delayed ad load happens.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.attachAd(this, ((LinearLayout) findViewById(com.obrevik.laguindiapopuler.R.id.contentAdLayout)));
	}

	@Override
	public void onDestroy() {
		// Cancels an info fetch that is still running and drops the pending item and the service
		// reference before the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = false;
		Intent intent;
		switch (item.getItemId()) {
			case com.obrevik.laguindiapopuler.R.id.refresh :
				// Saves the list position first, since the refreshed playlist redraws the list and
				// restoreListPosition scrolls back to the saved row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case com.obrevik.laguindiapopuler.R.id.goto_current_track :
				// This item always answers with the no_current_track toast.
				Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case com.obrevik.laguindiapopuler.R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.obrevik.laguindiapopuler.R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.obrevik.laguindiapopuler.R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case com.obrevik.laguindiapopuler.R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case com.obrevik.laguindiapopuler.R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case com.obrevik.laguindiapopuler.R.id.share :
				String linkText = "";

				// Share text priority: first the service's now-playing text when it has a track,
				// plus the URI of a web-link item; then this playlist's current item; then
				// listening_to with the activity title. Example: now-playing "Song A" on a web
				// link gives listening_to with "Song A", a space, then the item's URI.
				if (audioService != null
						&& audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null
							&& nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(com.obrevik.laguindiapopuler.R.string.no_track))) {
						linkText = getString(com.obrevik.laguindiapopuler.R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isWebLink()) {
						if (linkText.length() > 0) {
							linkText += " ";
						}
						linkText += currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					linkText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (linkText.length() == 0) {
					linkText = getString(com.obrevik.laguindiapopuler.R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, linkText);
				startActivity(intent);
				isHandled = true;
				break;
			case com.obrevik.laguindiapopuler.R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				isHandled = true;
				break;
		}

		if (isHandled
				|| super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The first fully visible row is stored each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2 : // Track info
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.title_text);
				if (textView != null) {
					// An empty title falls back to track_has_no_title. Each section below hides
					// its heading, divider line and text together when its value is empty.
					textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(com.obrevik.laguindiapopuler.R.string.track_has_no_title));
				}
				View view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.artist_text);
				if (trackInfoArtist == null
						|| trackInfoArtist.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.album_heading);
				line = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.album_text);
				if (trackInfoAlbum == null
						|| trackInfoAlbum.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.year_heading);
				line = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.year_text);
				if (trackInfoYear == null
						|| trackInfoYear.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.description_heading);
				line = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					return;
				} else {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's content is laid
							// out; before layout the scroll view has no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				return;
			case 3 : // Getting track info
				AudioItem currentItem = pendingItem;
				// Without a pending item, the dialog is removed in a posted runnable that runs
				// after this preparation call returns.
				if (currentItem == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}

				if (currentItem.trackType.isLiveStream()) {
					// This is a stream audio item.
					if (isNewBadHtml(currentItem.uri)) {
						pendingItem = currentItem;
						OnStreamStatusListener listener = new OnStreamStatusListener() {
							@Override
							public void onStreamStatusReady(AudioItem item, StreamStatus streamStatus) {
								if (item == null
										|| streamStatus == null) {
									return;
								}
								showTrackInfo(item, streamStatus);
							}

							@Override
							public void onStreamStatusError(AudioItem item, String message) {
								// An error still shows the dialog, with an empty status, and
								// remembers the message when it is new.
								showTrackInfo(item, StreamStatus.empty());
								if (Audio612426.this.isNewBadHtml(message)) {
									lastBadHtml = message;
								}
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener, currentItem);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{currentItem.uri});
					} else {
						showTrackInfo(currentItem, StreamStatus.empty());
					}
				} else {
					// This is a file audio item.
					pendingItem = currentItem;
					OnFileInfoListener listener = new OnFileInfoListener() {
						@Override
						public void onFileInfoReady(AudioItem item, FileInfo fileInfo) {
							if (item == null
									|| fileInfo == null) {
								return;
							}
							// The file info only gates the call: the dialog shows the item's title
							// and description with an empty stream status.
							showTrackInfo(item, StreamStatus.empty());
						}
					};
					if (currentItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener, currentItem);
						infoTask = assetInfoTask;
						try {
                            String filePath = currentItem.uri;
                            String folderPath = playlist.folder;
                            // Assets are opened at folder/file when the playlist has a folder, or
                            // at the file path alone otherwise. A failed open shows the info at
                            // once without a fetch.
                            String assetPath = folderPath != null && !"".equals(folderPath)
                                    ? folderPath + "/" + filePath
                                    : filePath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
                            e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(currentItem, StreamStatus.empty());
									}
								});
							}

							return;
						}
					} else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener, currentItem);
                        infoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{currentItem.uri});
					}
				}
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the radio items matching the resolved shuffle and repeat modes each time the menu
		// opens.
		MenuItem modeMenu = menu.findItem(com.obrevik.laguindiapopuler.R.id.shuffle_mode);
		if (modeMenu != null) {
			SubMenu subMenu = modeMenu.getSubMenu();
			if (subMenu != null) {
				int selection = com.obrevik.laguindiapopuler.R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					selection = com.obrevik.laguindiapopuler.R.id.shuffle_mode_off;
				}
				MenuItem modeItem = subMenu.findItem(selection);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		modeMenu = menu.findItem(com.obrevik.laguindiapopuler.R.id.repeat_mode);
		if (modeMenu != null) {
			SubMenu subMenu = modeMenu.getSubMenu();
			if (subMenu != null) {
				int selection = com.obrevik.laguindiapopuler.R.id.repeat_mode_off;
				Playlist.RepeatMode mode = resolveRepeatMode();
				switch (mode) {
					case ONE_TRACK :
						selection = com.obrevik.laguindiapopuler.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						selection = com.obrevik.laguindiapopuler.R.id.repeat_mode_all;
						break;
					default :
						selection = com.obrevik.laguindiapopuler.R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(selection);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// Request codes 1 to 3 are the sound types that setSoundWithPermission passed to
				// requestPermissions; a grant continues with the waiting track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The waiting request is dropped after any result, granted or not.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

    /**
     * For an expandable playlist, expands it again or reloads the saved one, depending on the playlist manager's
     * status.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Status EXPANDED triggers a new expansion, and SAVED a reload of a saved list at most
			// a day old; any other status leaves the list as it is.
			AdManager.reset();
			PlaylistStatus status = Audio612426_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The activity is being recreated, for example after a rotation.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is saved only while a fetch is pending, so its absence on restore means
		// there is no fetch to restart.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, so reopening the dialog returns to the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.obrevik.laguindiapopuler.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
        super.onStart();

		// The activity is about to be shown to the user.
        playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stays set until onStop runs with the service bound, so a bind that has
		// not connected yet is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to the audio service.
            Intent intent = new Intent("com.obrevik.laguindiapopuler.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obrevik.laguindiapopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service; onStop unbinds it.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, which only says the bind was accepted;
            // onServiceConnected sets it again once connected.
            cacheBound = bindService(new Intent("com.obrevik.laguindiapopuler.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and resets the field
        // to null, so the next onStart registers again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.obrevik.laguindiapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrevik.laguindiapopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrevik.laguindiapopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrevik.laguindiapopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrevik.laguindiapopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the track list if it is expandable and is not already being saved.
        if (playlistExpandable && !Audio612426_PlaylistManager.isSaving(this)) {
            // Saved only when the manager is not already saving, so two saves of the same file do
            // not overlap.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelled so its background pass does not keep reading services that are about to be
            // unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next start looks these views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady(int swatch, int contrastingTextColor) {
		LinearLayout topBar;
		// -1 means no swatch was found; then only the contrasting text color is applied.
		if (swatch != -1) {
			swatchColor = swatch;
			topBar = (LinearLayout) findViewById(com.obrevik.laguindiapopuler.R.id.music_controls);
			if (topBar != null) {
				topBar.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(contrastingTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Sets this activity's main content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.obrevik.laguindiapopuler.R.layout.audio_main);
	}

	private String formatNowPlaying(AudioItem item) {
		// Builds "title (album, artist, year)" from the parts present, then wraps it in
		// listening_to. Examples: title "Song" with artist "Band" gives "Song (Band)"; a title
		// alone gives "Song" with no brackets; no title gives the URI. Web links get a space and
		// their URI appended.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// metadataCount only records whether a "(" was written: 1 when any metadata exists
				// and -1 otherwise, so the ")" below is added only to close it.
				int metadataCount = 0;
				nowPlaying = title;
				if (haveAlbum || haveArtist || haveYear) {
					metadataCount++;
					nowPlaying += " (";
				} else {
					metadataCount--;
				}

				if (haveAlbum) {
					nowPlaying += album;
					if (haveArtist) {
						nowPlaying += ", " + artist;
					}

					if (haveYear) {
						nowPlaying += ", " + year;
					}
				} else {
					if (haveArtist) {
						nowPlaying += artist;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (haveYear) {
							nowPlaying += year;
						}
					}
				}
				if (metadataCount >= 0) {
					nowPlaying += ")";
				}

				if (item.isWebLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		nowPlaying = getString(com.obrevik.laguindiapopuler.R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
		// The task and pending item are cleared at once. The dialog work is posted to the main
		// handler so it runs on the main thread, whichever thread the callback came from.
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 before showing dialog 2 replaces the progress dialog with
					// the result.
					removeDialog(3);

					populateTrackInfo(Audio612426.this, item, streamStatus);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the track info for Audio612426$16.
	 */
	static void showTrackInfo(Audio612426 activity, AudioItem item, StreamStatus streamStatus) {
		activity.showTrackInfo(item, streamStatus);
	}

	/**
	 * Forgets the finished info task, for Audio612426$17 and $18.
	 */
	static void clearInfoTask(Audio612426 activity) {
		activity.infoTask = null;
	}

	/**
	 * Forgets the pending track-info request, for Audio612426$17 and $18.
	 */
	static void clearPendingItem(Audio612426 activity) {
		activity.pendingItem = null;
	}

	/**
	 * Resets the info dialog's scroll position, for Audio612426$17 and $18.
	 */
	static void resetTrackInfoScroll(Audio612426 activity) {
		activity.trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(String candidateHtml) {
		// Null never counts as new. Example: with lastBadHtml null, any non-null text counts as
		// new; once a message is stored, that same text no longer does.
		return candidateHtml != null
				&& !candidateHtml.equals(lastBadHtml);
	}

	private void applyToolbarTheme(int contrastingTextColor) {
		// -1 selects the toolbar theme's active color, and any other value is a contrasting color
		// from the swatch. If the theme attribute resolves to 0, the active color stays as it was.
		if (contrastingTextColor == -1) {
			int themeResourceId = ThemeAttrs.resolveResourceId(this, com.obrevik.laguindiapopuler.R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				activeColor = ThemeAttrs.getActiveColor(ThemeAttrs.createThemedContext(this, themeResourceId));
			}
		} else {
			activeColor = contrastingTextColor;
		}

		// The inactive tint starts equal to the active one and is derived from it only when the
		// toolbar theme resolves.
		inactiveColor = activeColor;

		int themeResourceId = ThemeAttrs.resolveResourceId(this, com.obrevik.laguindiapopuler.R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.createThemedContext(this, themeResourceId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start out with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them by mode afterwards.
		imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Updates the shuffle and repeat indicators to the current modes.
	 */
	private static void applyModes(Audio612426 activity) {
		activity.updateShuffleIndicator(activity.resolveShuffleMode());
		activity.updateRepeatIndicator(activity.resolveRepeatMode());
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
		// counts as having it.
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns whether the audio service holds this activity's playlist.
	 */
	private boolean isPlaylistInService() {
		// False when either side is missing, so callers treat false as "do not drive the service".
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		return  playlist.isSameAs(servicePlaylist);
	}

	private static void populateTrackInfo(Audio612426 activity, AudioItem item, StreamStatus streamStatus) {
		// A null status or the StreamStatus.empty() object, compared by reference, gives just the
		// item title. Any other status adds its own title after a blank line, plus a five-line
		// block of online state, current and unique listeners, peak, maximum and bitrate.
		if (streamStatus == null || streamStatus == StreamStatus.empty()) {
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (streamStatus.getTitle().length() > 0) {
				activity.trackInfoTitle = item.title + newLine + newLine + streamStatus.getTitle();
			} else {
				activity.trackInfoTitle = item.title;
			}
			activity.trackInfoShoutcast =
					activity.getString((streamStatus.online != 0) ? com.obrevik.laguindiapopuler.R.string.metadata_status_online : com.obrevik.laguindiapopuler.R.string.metadata_status_offline)
					+ newLine
					+ activity.getString(
							com.obrevik.laguindiapopuler.R.string.metadata_current_listeners,
							streamStatus.currentListeners, streamStatus.uniqueListeners)
					+ newLine
					+ activity.getString(com.obrevik.laguindiapopuler.R.string.metadata_peak_listeners, streamStatus.peakListeners)
					+ newLine
					+ activity.getString(com.obrevik.laguindiapopuler.R.string.metadata_max_listeners, streamStatus.maxListeners)
					+ newLine
					+ activity.getString(com.obrevik.laguindiapopuler.R.string.metadata_bitrate, streamStatus.bitrate);
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those sections.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	private static boolean isExternalStorageMounted() {
        // Only read-write mounted storage passes; MEDIA_MOUNTED_READ_ONLY fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * Starts SetRingtoneService to copy the track at the given index and set it as the sound of the given
	 * RingtoneManager type.
	 */
    private void setTrackAsSound(int index, int type) {
        // Make sure external storage is available for writing a ringtone.
        if (isExternalStorageMounted()) {
            // Checks run in this order: mounted storage, a playlist, a valid index, not a live
            // stream, and telephony for ringtones. Each failure shows its own toast and stops.
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as sounds.
                    if (item.trackType.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(com.obrevik.laguindiapopuler.R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone cannot be set on a device without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its result arrives as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obrevik.laguindiapopuler.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obrevik.laguindiapopuler.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obrevik.laguindiapopuler.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.obrevik.laguindiapopuler.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(com.obrevik.laguindiapopuler.R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCachedFileOnDisk(Audio612426 activity, String filename) {
		// No bound cache service or an empty name counts as absent; otherwise the file at the
		// cache service's path must exist.
		if (activity.cacheService == null || filename == null || filename.length() <= 0) {
			return false;
		}
		final File file = new File(activity.cacheService.getFilePath(filename));
		return file.exists();
	}

	/**
	 * Returns the SharedPreferences instance that stores the player's shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences(
				"com.obrevik.laguindiapopuler.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode; without saved preferences, the playlist's, else the service's, else OFF.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		// The saved mode wins; the fallbacks apply only when readSavedRepeatMode returns null.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		String savedValue;

		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			// An absent key parses the default OFF, so this returns null only when no preferences
			// object exists. A stored string that is not a constant name makes valueOf throw
			// IllegalArgumentException.
			savedValue = playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedValue);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedValue;

		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			// Works like the repeat mode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
			// default.
			savedValue = playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedValue);
		}
		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_shuffle);
		if (imageView == null) {
			return;
		}
		// SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode
		// reset the shuffle drawable and tint it inactive.
		switch (mode) {
			case SEQUENTIAL :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE :
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the shuffle mode on this activity's playlist and on the service's playlist, and saves it to the
	 * preferences.
	 *
	 * @param mode the shuffle mode to set
	 * @param message a message to show in a toast, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles this list every time; switching to SEQUENTIAL leaves
			// its shuffleOrder untouched.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// Synchronize the shuffle mode and shuffled order with the service's playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean newOrderSet = false;
				// Copy this activity's shuffled order to the service if it fits; otherwise shuffle the service's
				// playlist itself.
				if (this.playlist != null) {
					newOrderSet = true;
					// Reads as a || b || (c && d && e). Example: a local order of 10 entries and a
					// service list of 10 items copies the order, while a service list of 12 makes
					// the service shuffle itself. A null or empty service list also takes the
					// copy.
					if (this.playlist == null
							|| this.playlist.shuffleOrder == null
							|| servicePlaylist.items != null
							&& servicePlaylist.items.size() != 0
							&& this.playlist.shuffleOrder.size() != servicePlaylist.items.size()) {
						newOrderSet = false;
					} else {
						// A new ArrayList, so later reshuffles of either list do not change the
						// other.
						servicePlaylist.shuffleOrder = new ArrayList<Integer>(this.playlist.shuffleOrder);
					}
				}
				if (!newOrderSet) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI.
		updateShuffleIndicator(mode);

		// Store in preferences to restore state later.
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(com.obrevik.laguindiapopuler.R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		// ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS each setColorFilter replaces the
		// previous filter, so the icon ends up tinted activeColor, like ONE_TRACK.
		switch (mode) {
			case OFF :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, com.obrevik.laguindiapopuler.R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default :
				imageView.setImageDrawable(getResources().getDrawable(com.obrevik.laguindiapopuler.R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode first, then this list. The preference keeps it across
		// launches, since resolveRepeatMode reads it first.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		// Update UI.
		updateRepeatIndicator(mode);

		// Store in preferences to restore state later.
		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null) {
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the refresh animation; the flag is cleared so a later
		// menu rebuild does not restart it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.SAVE", null,
				this, Audio612426_PlaylistManager.class);
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager receives the list through a static slot rather than the intent, so the slot
		// is set before the SAVE request starts.
		Audio612426_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void expandPlaylist() {
		// The temporary empty playlist carries the name, kind, modes and class name. The manager
		// fills it from the four resource arrays passed by id, then saves it to PLAYLIST_FILENAME,
		// and the receiver adopts the result on PLAYLIST_EXPANDED.
		final Intent intent = new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio612426_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_NAME_PREFIX + "0";
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Playlist temporaryPlaylist = builder.build();
		Audio612426_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);

		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILES_RES_ID", com.obrevik.laguindiapopuler.R.array.Audio612426_track_files);
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.TITLES_RES_ID", com.obrevik.laguindiapopuler.R.array.Audio612426_track_titles);
		intent.putExtra(
				"com.obrevik.laguindiapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.obrevik.laguindiapopuler.R.array.Audio612426_track_descriptions);
		intent.putExtra(
				"com.obrevik.laguindiapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.obrevik.laguindiapopuler.R.array.Audio612426_track_types);
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD", null,
				this, Audio612426_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
     * Shows the playlist in the list and starts a pending auto-play if the service is idle.
     */
    private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its click and context-menu listener;
		// later calls only swap the playlist in.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();
		// Playback decisions need both a list and a bound service; without them only the view is
		// updated.
		if (playlist == null
				|| audioService == null) {
			return;
		}
		boolean autoplayed = false;
		// An explicit track wins over track 0, because handling it clears playFirstTrack. Example:
		// with the service playing another list nothing starts, yet both flags are still cleared.
		if (autoPlayTrack >= 0) {
			// playbackNeeded is redundant but included for clarity.
			boolean playbackNeeded = true;
			boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
                    (audioService.isPaused()
					&& !playlistMatchesService)) {
				playbackNeeded = true;
			} else {
				playbackNeeded = false;
			}
			if (playbackNeeded) {
				playTrack(autoPlayTrack);
				autoplayed = true;
			}
			autoPlayTrack = -1;
			playFirstTrack = false;
		}
		if (!autoplayed && playFirstTrack) {
			// playbackNeeded is redundant but included for clarity.
			boolean playbackNeeded = true;
			boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused()
							&& !playlistMatchesService)) {
				playbackNeeded = true;
			} else {
				playbackNeeded = false;
			}
			if (playbackNeeded) {
				playTrack(0);
			}
			playFirstTrack = false;
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0 when nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state name and current index are stored too, alongside the
						// list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns the analytics event name for this activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in statusText even without a title
		// view.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.track_title);
		}
        if (titleView != null) {
            titleView.setText(title);
        }
	}

	private void setTotalTime(String timeCode) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeCode);
		}
	}

	private void setCurrentTime(String timeCode) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.obrevik.laguindiapopuler.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeCode);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only when playing and the service holds this list. Example: with the service
		// playing another playlist, the play button stays visible here.
		isPlaying = isPlaying && isPlaylistInService();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.obrevik.laguindiapopuler.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts blinking the current time label unless it is already blinking.
	 */
	private static void startBlinking(Audio612426 activity) {
		if (activity.blinkTimer != null) {
			BlinkScheduler scheduler = activity.blinkTimer;
			// isRunning keeps a second call from posting the tick twice; the first tick comes
			// after the scheduler's interval.
			if (!scheduler.isRunning) {
				scheduler.handler.postDelayed(scheduler.task, scheduler.interval);
				scheduler.isRunning = true;
			}
		}
	}

	private void stopBlinking() {
		// The label is made visible again, so stopping between ticks does not leave it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 writing settings needs no runtime grant, so the answer is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void setSoundWithPermission(final int type, int index) {
		// The request is stored first so the permission callbacks know which sound and track to
		// set.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		// With storage permission already granted, the sound is set now; type 1, 2 or 3 maps to
		// ringtone, notification or alarm.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1 :
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		} else {
			// When the system says a rationale should be shown, a confirm dialog explains first.
			// OK then requests the permission with pendingPermissionType as request code, and any
			// other button or a cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onDialogButtonClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio612426.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default :
							case DialogInterface.BUTTON_NEGATIVE :
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(com.obrevik.laguindiapopuler.R.string.file_save_permission_request), onDialogButtonClick, onDialogCancel);
			} else {
				// The sound type doubles as the request code, which onRequestPermissionsResult
				// maps back.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

    private void requestWriteSettingsPermission(final int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener onDialogButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user lets this package write settings;
                        // the result returns to onActivityResult with code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obrevik.laguindiapopuler"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(com.obrevik.laguindiapopuler.R.string.write_settings_permission_request), onDialogButtonClick, onDialogCancel);
    }

    private String getSoundTypeName(int type) {
        int soundNameId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameId = com.obrevik.laguindiapopuler.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameId = com.obrevik.laguindiapopuler.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundNameId = com.obrevik.laguindiapopuler.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(soundNameId);
    }

    private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Audio612426.isRefreshNeeded();
        }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored while the service holds another playlist, so its playback
			// does not drive this screen.
			if (!isPlaylistInService()) {
				return;
			}

			if ("com.obrevik.laguindiapopuler.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obrevik.laguindiapopuler.extra.STATE");
				intent.getIntExtra("com.obrevik.laguindiapopuler.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				RecyclerView.Adapter adapter;
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed position.
					// Playing refreshes everything from the service, and Paused starts the blink.
					// Stopped resets the position and clears any title that is not already
					// no_track.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing :
						Audio612426.isPlaybackAllowed();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused :
						updatePlayPauseButtons(false);
						startBlinking(Audio612426.this);
						break;
					case Stopped :
						resetProgressDisplay(Audio612426.this);
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(com.obrevik.laguindiapopuler.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default :
						break;
				}

				// Redraws the list after any state change so row highlights follow the service.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obrevik.laguindiapopuler.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra gives 0.
					int seekPosition = intent.getIntExtra("com.obrevik.laguindiapopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				} else {
					Audio612426.isUpdatePending();
				}
			} else if ("com.obrevik.laguindiapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio612426.isNowPlayingEnabled();
				String title = intent.getStringExtra("com.obrevik.laguindiapopuler.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. With the service stopped and a real title still
				// shown, the title is cleared instead.
				if (title == null
						|| title.length() == 0) {
					title = getString(com.obrevik.laguindiapopuler.R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(com.obrevik.laguindiapopuler.R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.obrevik.laguindiapopuler.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obrevik.laguindiapopuler.broadcast.ERROR".equals(action)) {
				String info = intent.getStringExtra("com.obrevik.laguindiapopuler.extra.ERROR_MESSAGE");
				if (info != null) {
					setTrackTitle(info);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obrevik.laguindiapopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obrevik.laguindiapopuler.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of loading, expanding and saving the playlist from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or holds the old one, and in
				// that case the service receives the new list below.
				boolean playlistIsServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playlistIsServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist currentPlaylist = Audio612426_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Keep the current modes on the new playlist.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio612426.this, playlist);
					refreshPlaylistView();
					applyModes(Audio612426.this);
					// The loaded list goes back to the manager to be saved with the modes applied
					// above.
					savePlaylist();
					if (playlistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					Audio612426.isPlaybackAllowed();
					refreshPlaybackUi();
					Audio612426.isUpdatePending();
					// As on service connect, a paused track of this list makes the time label
					// blink.
					if (audioService != null && isPlaylistInService()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking(Audio612426.this);
					}
					Audio612426.isRefreshNeeded();
				}
			} else if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was loaded, so the list is rebuilt from its sources.
				expandPlaylist();
			} else if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						playlistIsServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist currentPlaylist = Audio612426_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Keep the current modes on the new playlist.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio612426.this, playlist);
					refreshPlaylistView();
					applyModes(Audio612426.this);
					if (playlistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					Audio612426.isRefreshNeeded();
				}
				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the audio service the new playlist. If the service's playlist differs from this activity's, the new
	 * playlist's current track is set to the track the service is on.
	 */
	private static void syncPlaylistWithService(
			Audio612426 activity, Playlist newPlaylist) {
		// At both call sites activity.playlist is already newPlaylist, so the field-by-field
		// comparison below is between the service's list and the new one.
		if (activity.audioService == null
				|| newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = activity.audioService.getPlaylist();
		if (servicePlaylist != null) {
			boolean servicePlaylistIsEqual = true;

			Playlist.ensureInitialized();
			// The same instance counts as equal. Otherwise ten fields are compared with
			// ObjectUtils.equal and any difference marks the lists unequal; instanceof fails only
			// for null.
			if (activity.playlist != servicePlaylist) {
				if (activity.playlist instanceof Playlist) {
					Playlist otherPlaylist = activity.playlist;
					if (!ObjectUtils.equal(servicePlaylist.kind, otherPlaylist.kind)
							|| !ObjectUtils.equal(servicePlaylist.id, otherPlaylist.id)
							|| !ObjectUtils.equal(servicePlaylist.title, otherPlaylist.title)
							|| !ObjectUtils.equal(servicePlaylist.folder, otherPlaylist.folder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, otherPlaylist.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.currentTrack, otherPlaylist.currentTrack)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, otherPlaylist.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.history, otherPlaylist.history)
							|| !ObjectUtils.equal(servicePlaylist.items, otherPlaylist.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, otherPlaylist.shuffleOrder)) {
						servicePlaylistIsEqual = false;
					}
				} else {
					servicePlaylistIsEqual = false;
				}
			}
			if (!servicePlaylistIsEqual) {
				// A different list that isSameAs does not match is left alone: the method returns
				// before handing the new list to the service.
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is kept if it still points at the item the service is
				// playing. Otherwise that item is searched for in the new list, first with equals,
				// then by URI ignoring case. Example: the service plays a track whose URI matches
				// item 5 of the new list, so index 5 becomes current.
				if (index == -1
						|| !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
					index = -1;
					AudioItem item = activity.audioService.getCurrentItem();
					if (item != null) {
						// Find the service's current item in the new playlist, first as an equal item, then by URI.
						if (newPlaylist.items != null) {
							int len = newPlaylist.items.size();
							for (int i = 0; i < len; i++) {
								if (item.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
						}
						if (index == -1) {
							String itemUri = item.uri;
							if (newPlaylist.items != null && itemUri != null) {
								int len = newPlaylist.items.size();
								for (int i = 0; i < len; i++) {
									if (itemUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index still at -1 leaves the new list's current track unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Sync the playlist's saved play state.
			newPlaylist.playerState = activity.audioService.getState();
		}
		// Reached when the service had no list, when the lists were equal, or when they matched by
		// isSameAs; the service then holds the new list.
		activity.audioService.setPlaylist(newPlaylist);
		activity.audioService.startPosition = 0;
	}

	private static void resetProgressDisplay(Audio612426 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(com.obrevik.laguindiapopuler.R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar, time labels, track title and play/pause buttons from the audio service's state.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(com.obrevik.laguindiapopuler.R.id.seekbar);
		int seekPosition;
		int totalMillis;
		if (seekBar == null) {
			return;
		}
		// Without a service, or while it holds another list, the controls show an idle state:
		// disabled bar, 0:00 times, the no_track title, the play button and no blink.
		if (audioService == null
				|| !isPlaylistInService()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			String timeCode = "0:00";
			updatePlayPauseButtons(false);
			setCurrentTime(timeCode);

			setTotalTime(timeCode);

			setTrackTitle(getString(com.obrevik.laguindiapopuler.R.string.no_track));
			stopBlinking();

			// Update the user interface for the item being played.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		if (!audioService.hasTrack()) {
			seekBar.setProgress(0);
        } else {
			// The bar's range is the track duration in milliseconds, so progress values are the
			// same positions getPosition returns and formatTime formats.
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when none is shown yet or it reads no_track, so an error
			// or status text already shown is kept.
			if (titleView == null
					|| statusText == null
					|| statusText.equals(getString(com.obrevik.laguindiapopuler.R.string.no_track))) {
				String nowPlaying = audioService.getNowPlayingText();
				setTrackTitle(nowPlaying);
			}

			seekPosition = audioService.getPosition();
			String currentTimeCode;
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				currentTimeCode = formatTime(seekPosition);
			} else {
				seekBar.setProgress(0);
				currentTimeCode = "0:00";
			}
			setCurrentTime(currentTimeCode);

			totalMillis = audioService.getDuration();
			String totalTime;
			// A duration of -1 shows 0:00.
			if (totalMillis != -1) {
				totalTime = formatTime(totalMillis);
            } else {
				totalTime = "0:00";
			}
			setTotalTime(totalTime);

			if (audioService.isPlaying()) {
				// Starts the one-second updater, which keeps itself going while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
        // A new listener is set on every refresh. User drags seek the service only while it holds
        // this list, but the time label follows the drag whenever a service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Intentionally left blank.
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Intentionally left blank.
			}

			/**
			 * Seeks to a new position in the media stream as requested by user. Also updates the text view for the
			 * current position.
			 *
			 * @param seekBar the seek bar to move
			 * @param progress the new progress point
			 * @param fromUser true if the user caused the change
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlaylistInService()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(formatTime(progress));
				}
			}
		});

		// Update the play/pause buttons' visibility.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void playTrack(int trackIndex) {
		// Update the track index in the playlist that will be used if playback is started.
		if (playlist != null) {
			// The index is set locally first, so even without a service the list shows the chosen
			// track as current.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback needs both an item at this index from the adapter and a bound service;
		// otherwise only the local index changes.
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRefreshNeeded(false);
			Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			trackIntent.putExtra("com.obrevik.laguindiapopuler.extra.TRACK_INDEX", trackIndex);
			startService(trackIntent);
			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			// When not bound, the play intent doubles as the bind intent, and the UI refresh is
			// left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
    }

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the audio service is playing. doInBackground returns a Boolean telling whether any
	 * record changed, and onPostExecute redraws the list when one did. The activity field must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio612426 activity;

		@Override
		protected final void onCancelled() {
		}

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist activityPlaylist = activity.playlist;
            boolean updatedUi = false;

            // Without a playlist or a cache service there is nothing to check, and false is
            // returned.
            if (activityPlaylist == null || activity.cacheService == null) {
                return updatedUi;
            }
            AudioService service = activity.audioService;

            boolean mediaMounted = false;
            String status = Environment.getExternalStorageState();
            // Read-only storage counts as mounted here, since the pass only checks whether files
            // exist.
            if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                mediaMounted = true;
            }

            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // Without the audio service only file presence is reconciled; with it, playing states
            // are reconciled too.
            if (service == null) {
                // Without the audio service, only check the downloaded files.
                int playlistLength = activity.playlist.size();
                for (int j = 0; j < playlistLength && !isCancelled(); ++j) {
                    AudioItem playlistItem = activity.playlist.getItem(j);
                    if (playlistItem != null) {
                        String itemUri = playlistItem.uri;
                        if (!activity.cacheService.hasItem(itemUri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                        // A record marked downloaded whose file is gone loses its pin. A record
                        // not marked downloaded but in state DOWNLOADED is pinned when its file
                        // exists, and reset to NONE otherwise.
                        if (cacheItem.downloaded) {
                            // A downloaded file that is missing is marked as not downloaded.
                            if (mediaMounted && Audio612426.isCachedFileOnDisk(activity, cacheItem.filename)) {
                                continue;
                            }
                            activity.cacheService.setItemPinned(itemUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (mediaMounted && Audio612426.isCachedFileOnDisk(activity, cacheItem.filename)) {
                                activity.cacheService.setItemPinned(itemUri, true);
                            } else {
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                            }
                        }
                        updatedUi = true;
                    }
                }
            } else {
                boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isServicePlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int playlistLength = activity.playlist.size();
                for (int i = 0; i < playlistLength && !isCancelled(); ++i) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String itemUri = playlistItem.uri;
                        boolean isCurrentItem = false;

                        // The current item is matched by normalized URI, ignoring case. For a list
                        // the service does not hold, AudioItem.empty() is used as the current
                        // item.
                        if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                        }
                        if (activity.cacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.downloaded) {
                                // A downloaded file that is missing is marked as not downloaded.
                                boolean fileOnDisk = mediaMounted && Audio612426.isCachedFileOnDisk(activity,
                                        cacheItem.filename);

                                if (!fileOnDisk) {
                                    activity.cacheService.setItemPinned(itemUri, false);
                                    updatedUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOnDisk = mediaMounted && Audio612426.isCachedFileOnDisk(activity, cacheItem.filename);
                                if (fileOnDisk) {
                                    activity.cacheService.setItemPinned(itemUri, true);
                                } else {
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                updatedUi = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED record is queued again. A PLAYING or
                            // STREAMING record that is not the service's current track is set to
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queue the download again.
                                if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                    activity.cacheService.downloadDefault(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                               && (!isServicePlaylist || !isCurrentItem)) {
                                // Change obsolete playing/streaming to stopped.
                                activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                updatedUi = true;
                            }
                        }
                        // Sync the current track's saved playing status.
                        if (isServicePlaylist && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemState(itemUri, cacheState);
                            updatedUi = true;
                        }
                    }
                }
            }
            return updatedUi;
        }

        @Override
		protected final void onPostExecute(Object updatedData) {
			// The Boolean from doInBackground decides whether the list is redrawn.
			boolean updatedUi = (Boolean) updatedData;

			if (isCancelled()) {
				return;
			}
			// Refresh item list.
			if (updatedUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
		}
	}

}
