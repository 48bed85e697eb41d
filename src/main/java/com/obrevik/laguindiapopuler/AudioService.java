/*
 * Background player service. Audio612426 binds through ServiceBinder to call the getters and
 * seekTo directly, and sends transport intents that onStartCommand dispatches; the playlist
 * manager feeds playlists through the static onPlaylistLoaded and onPlaylistExpanded, which reach
 * the live instance on the main thread. Each play() releases the old MediaPlayer, builds a new one
 * and prepares it asynchronously; onPrepared starts it, onCompletion advances through the
 * Playlist, and onError stops. The position in a track is saved to the audio_cache.dat map
 * whenever the track is left, and restored when a track starts without an explicit start position.
 */
package com.obrevik.laguindiapopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed with one MediaPlayer. Audio612426 binds to it
 * (START) and drives it with PLAY, PAUSE, STOP, PREV and NEXT intents; the service answers with
 * local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR). While playing or paused it runs in the foreground with an ongoing notification.
 */
public class AudioService extends Service
		implements
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {

	/**
	 * The names are sent as the STATE extra, so they must not change.
	 */
	public enum PlaybackState {
		/**
		 * Stopped is the start state; Preparing lasts from play() until onPrepared starts the
		 * player.
		 */
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * ACTION_START has no branch in onStartCommand; each other action maps to one branch there.
	 */
	static final String ACTION_START = "com.obrevik.laguindiapopuler.audio.action.START";
	static final String ACTION_PLAY = "com.obrevik.laguindiapopuler.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.obrevik.laguindiapopuler.audio.action.PAUSE";
	static final String ACTION_STOP = "com.obrevik.laguindiapopuler.audio.action.STOP";
	static final String ACTION_PREV = "com.obrevik.laguindiapopuler.audio.action.PREV";
	static final String ACTION_NEXT = "com.obrevik.laguindiapopuler.audio.action.NEXT";

	/**
	 * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
	 * category to match.
	 */
	static final String BROADCAST_STATE_CHANGED = "com.obrevik.laguindiapopuler.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obrevik.laguindiapopuler.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.obrevik.laguindiapopuler.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.obrevik.laguindiapopuler.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.obrevik.laguindiapopuler.broadcast.ERROR";

	static final String EXTRA_STATE = "com.obrevik.laguindiapopuler.extra.STATE";
	/**
	 * Always 0 in the state broadcasts this service sends.
	 */
	static final String EXTRA_PLAYER_TYPE = "com.obrevik.laguindiapopuler.extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.obrevik.laguindiapopuler.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.obrevik.laguindiapopuler.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.obrevik.laguindiapopuler.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.obrevik.laguindiapopuler.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.obrevik.laguindiapopuler.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.obrevik.laguindiapopuler.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obrevik.laguindiapopuler.extra.PLAYLIST_LOAD_INTENT";

	private static final String AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 612426;

	/**
	 * The running instance, for the static calls of the playlist manager. Set in onCreate and
	 * cleared in onDestroy, both on the main thread.
	 */
	private static AudioService instance;

	/**
	 * Where the next prepared track starts, in ms. The activity resets it to 0 each time it hands
	 * over a playlist.
	 */
	int startPosition;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	/**
	 * True only while the current source is an http or https URL played from the network rather
	 * than the cache.
	 */
	private boolean streaming;
	private boolean refreshNeeded;
	/**
	 * A PLAY for another playlist than the one held (Download and play). It is played once the
	 * manager hands over the playlist with that id through onPlaylistLoaded.
	 */
	private Intent pendingPlay;
	private LocalBroadcastManager broadcasts;
	private NotificationManager notificationManager;

	/**
	 * Called by the playlist manager on its worker thread right after it loads a playlist. The
	 * playlist is handed to the running service on the main thread.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/**
	 * Called by the playlist manager on its worker thread once it has expanded a playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist fresh) {
		// Posting to the main looper moves the hand-over off the manager's worker thread, so
		// playlist and pendingPlay are changed on the same thread as onStartCommand.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// instance is read when the post runs, not when it was queued, so a service
				// destroyed in between receives nothing and the playlist is dropped.
				if (instance != null && fresh != null) {
					instance.takePlaylist(fresh);
				}
			}
		});
	}

	/**
	 * A waiting PLAY for this playlist's id takes it and plays its track. Otherwise a fresh copy
	 * of the playlist held replaces it and keeps the current index. An empty copy (as handed over
	 * before an expansion) has nothing to play and is ignored.
	 */
	private void takePlaylist(Playlist fresh) {
		// Example: PLAY with PLAYLIST_ID "p2" arrives while "p1" is held and waits; when the
		// manager hands over a playlist with id "p2", it becomes the held playlist and
		// TRACK_INDEX, default 0, plays.
		if (pendingPlay != null && fresh.id != null
				&& fresh.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
			Intent intent = pendingPlay;
			pendingPlay = null;
			setPlaylist(fresh);
			// Cleared so no earlier seek applies to the waited-for track; onPrepared may still
			// take the position the cache kept.
			startPosition = 0;
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
		} else if (playlist != null && playlist != fresh && fresh.size() != 0 && playlist.isSameAs(fresh)) {
			int index = playlist.getCurrentIndex();
			playlist = fresh;
			// The old index carries over only if the fresh copy has it; otherwise the fresh copy
			// keeps its own current index.
			if (fresh.isValidIndex(index)) {
				fresh.setCurrentIndex(index);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcasts = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. The channel must exist before the
		// first notification is posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_LOW lets the ongoing player notification show without sound.
			NotificationChannel notificationChannel = new NotificationChannel(AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		// Frees the player even when no STOP came before the service ended.
		releasePlayer();
		// Cleared only if it still points here, so it never drops a newer instance.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * PLAY with TRACK_INDEX plays that track, or resumes it when it is the paused one; PLAY
	 * without it resumes. PREV and NEXT stop when the playlist has no track to move to.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming another playlist, or arriving before any is held, waits for that
			// playlist rather than playing its index in the wrong list.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent);
			} else if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
				// Example: paused on track 3, PLAY with TRACK_INDEX 3 resumes where it paused;
				// TRACK_INDEX 4 prepares track 4 instead.
				if (state == PlaybackState.Paused && playlist != null
						&& AudioItem.isSame(playlist.getItem(index), currentItem)) {
					resume();
				} else {
					play(index);
				}
			} else if (state == PlaybackState.Paused) {
				resume();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				// Pause comes first so the position saved is where playback halted.
				player.pause();
				keepPosition();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// A negative index from the playlist means no track to move to and stops playback.
				playOrStop(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// MANUAL here and COMPLETED in onCompletion let the playlist tell a skip from a
				// finished track when choosing the next one.
				playOrStop(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// START needs nothing here: binding created the service.
		return START_NOT_STICKY;
	}

	/**
	 * Shows the track title, then fires the playlist load intent. The manager's onPlaylistLoaded
	 * call then plays the track.
	 */
	private void waitForPlaylist(Intent intent) {
		// A later PLAY for another playlist overwrites this, so only the newest request waits.
		pendingPlay = intent;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setNowPlayingText(title);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without a load intent the request waits for a hand-over of that id triggered elsewhere.
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent will never load the playlist, so the request is dropped;
				// the shown title stays.
				pendingPlay = null;
			}
		}
	}

	/**
	 * At the end of a track the playlist picks the next one by its repeat and shuffle modes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With no playlist there is nothing to advance to.
		if (playlist != null) {
			playOrStop(playlist.next(Playlist.AdvanceReason.COMPLETED));
		} else {
			stopPlayback();
		}
	}

	private void playOrStop(int index) {
		if (index < 0) {
			stopPlayback();
		} else {
			play(index);
		}
	}

	/**
	 * Makes the track at index current and prepares it asynchronously; onPrepared starts it. A
	 * track that cannot be opened stops playback with an ERROR broadcast.
	 */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// No playlist or a null item leaves the current playback untouched.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// The track being left saves its position before its player is released, since getPosition
		// needs that player; currentItem still names it here.
		keepPosition();
		releasePlayer();
		currentItem = item;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		// A null or empty title falls back to the URI.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		// The listeners are set before prepareAsync, so onPrepared and onError cannot fire
		// unheard.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(player, item);
		} catch (IOException e) {
			// Some IOExceptions carry no message, so toString gives at least the class name.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		player.prepareAsync();
	}

	/**
	 * A track downloaded to the cache plays from its file. Otherwise assets are read relative to the
	 * playlist folder, as the activity does; a URL is streamed; anything else is a local file path.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		streaming = false;
		AudioCacheMap cache = cache();
		// The cache is used only if it says downloaded and the file still exists; a deleted file
		// falls through to the asset or network source.
		if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
			mp.setDataSource(cache.getFilePath(item.uri));
		} else if (item.isAsset()) {
			String folder = playlist.folder;
			// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or
			// empty folder opens "a.mp3".
			String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			// The caller owns the descriptor, and it may be closed once setDataSource has
			// returned.
			descriptor.close();
		} else {
			// Only http and https count as streaming; a local path goes through the same call with
			// streaming false.
			streaming = item.isWebLink();
			mp.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Without a start position the track starts at the position the cache keeps for it.
		AudioCacheMap cache = cache();
		// Example: an explicit startPosition of 30000 seeks to 30 s and ignores the cache; with 0
		// and a cached 45000, playback resumes at 45 s; a cached 0 starts at the top.
		if (startPosition == 0 && cache != null) {
			startPosition = cache.getItem(currentItem.uri).position;
		}
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		// Cleared so the next track does not inherit this seek.
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * ERROR follows the Stopped state, so the activity shows the message after clearing the title.
	 */
	private void fail(String message) {
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void resume() {
		// Both callers check for Paused first, so player holds the paused track here.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stopPlayback() {
		// The position is saved while the player can still report it.
		keepPosition();
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * The map of the cache file the activity uses, registered by AudioCacheService, or null.
	 */
	private static AudioCacheMap cache() {
		return AudioCacheService.getCache("audio_cache.dat");
	}

	/**
	 * Keeps the position reached in the current track in the cache, or 0 once the track has played
	 * to its end (a live stream, with no duration, keeps 0 too). Nothing is kept while no track is
	 * prepared.
	 */
	private void keepPosition() {
		AudioCacheMap cache = cache();
		int position = getPosition();
		// position is -1 unless a track is playing or paused, which skips saving; a player only
		// exists after play() set currentItem, so currentItem is non-null here.
		if (cache != null && position >= 0) {
			// Example: leaving a 180000 ms track at 60000 keeps 60000; at 180000 the position is
			// not below the duration, so 0 is kept and the next play starts at the top.
			cache.setPosition(currentItem.uri, position < getDuration() ? position : 0);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Cleared so hasTrack and isPrepared report no track.
			player = null;
		}
	}

	/**
	 * Broadcasts the new state and keeps the service in the foreground while playing or paused.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is copied onto the playlist object too.
			playlist.playerState = newState;
		}
		// Preparing and Paused leave the foreground state as it was, so a paused track keeps its
		// notification; each switch to Playing posts a fresh notification with the current
		// now-playing text.
		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState == PlaybackState.Stopped) {
			// true removes the notification together with the foreground state.
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		broadcasts.sendBroadcast(intent);
	}

	/**
	 * The ongoing notification shows the now-playing text; tapping it opens the player with
	 * fromNotification, so the player does not start playback again.
	 */
	private Notification buildNotification() {
		Intent openPlayer = new Intent(this, Audio612426.class);
		openPlayer.putExtra("fromNotification", true);
		// SINGLE_TOP reuses the player activity if it is already on top instead of stacking
		// another.
		openPlayer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
		// 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openPlayer, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(getApplicationContext(), AUDIO_PLAYER_NOTIFICATION_CHANNEL_ID)
				.setContentTitle(nowPlayingText)
				.setContentIntent(contentIntent)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		// Asks the player itself, so it is false while Preparing even though a player exists.
		return player != null && player.isPlaying();
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * True while a track is loaded in the player, from PLAY until it stops.
	 */
	public boolean hasTrack() {
		// Also true while Preparing, unlike isPrepared.
		return player != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * The position in ms, or -1 unless a prepared track is playing or paused.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in ms, or -1 unless a prepared track is playing or paused.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	private boolean isPrepared() {
		// Preparing does not count, so position and duration calls never reach a player that is
		// not yet prepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * Seeks the prepared track and broadcasts the new position.
	 */
	public void seekTo(int position) {
		if (isPrepared()) {
			// Before preparation or after stop the seek is ignored and nothing is broadcast.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF is only a default answer; without a playlist setRepeatMode changes nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL is likewise only the answer when no playlist is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
