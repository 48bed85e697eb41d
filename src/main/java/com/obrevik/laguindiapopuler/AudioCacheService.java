/*
 * Keeps an audio cache map of tracks keyed by source URI and drives downloads, deletes, loads and
 * saves of that map by starting helper services and reacting to their local broadcasts. Requests
 * arrive either as intents to onStartCommand or as direct calls through the binder that onBind
 * returns, and results leave as local broadcasts with CATEGORY_DEFAULT. The active map is held in
 * cache, currentFilename names it, and a static registry maps file names to maps. lastUpdateTime
 * against lastSaveTime decides whether a save is due, while activeDownloads and pendingDownloads
 * decide when the foreground notification ends. onCreate must run first to set up broadcasts and
 * receivers, and onDestroy unregisters them, saves pending changes and drops the map.
 */
package com.obrevik.laguindiapopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one, and both routes end in the same public
 * methods, which act on whatever map cache holds at the moment.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM do nothing there beyond
     * onCreate having already run.
     */
    private static final String ACTION_START = "com.obrevik.laguindiapopuler.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.obrevik.laguindiapopuler.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.obrevik.laguindiapopuler.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.obrevik.laguindiapopuler.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.obrevik.laguindiapopuler.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.obrevik.laguindiapopuler.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends; every one carries CATEGORY_DEFAULT, so a
     * receiver's IntentFilter must list that category to match.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.obrevik.laguindiapopuler.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.obrevik.laguindiapopuler.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.obrevik.laguindiapopuler.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.obrevik.laguindiapopuler.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.obrevik.laguindiapopuler.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.obrevik.laguindiapopuler.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.obrevik.laguindiapopuler.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.obrevik.laguindiapopuler.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.obrevik.laguindiapopuler.AudioCache.broadcast.SAVED";

    /**
     * Extra keys put into intents for the helper services and read back from their broadcasts, so
     * each must match the key the helper uses.
     */
    private static final String EXTRA_STATUS = "com.obrevik.laguindiapopuler.extra.STATUS";
    private static final String EXTRA_FILE = "com.obrevik.laguindiapopuler.extra.FILE";
    private static final String EXTRA_FILENAME = "com.obrevik.laguindiapopuler.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.obrevik.laguindiapopuler.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obrevik.laguindiapopuler.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.obrevik.laguindiapopuler.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.obrevik.laguindiapopuler.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obrevik.laguindiapopuler.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obrevik.laguindiapopuler.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.obrevik.laguindiapopuler.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.obrevik.laguindiapopuler.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obrevik.laguindiapopuler.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.obrevik.laguindiapopuler.extra.ERROR_MESSAGE";
    private static final String EXTRA_KEY = "com.obrevik.laguindiapopuler.extra.KEY";
    private static final String EXTRA_PATH = "com.obrevik.laguindiapopuler.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.obrevik.laguindiapopuler.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obrevik.laguindiapopuler.extra.TOTAL_BYTES";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.obrevik.laguindiapopuler.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.obrevik.laguindiapopuler.extra.MERGE_AND_DELETE";

    /**
     * Used both to create the channel on Android O and later and to build the download
     * notification, so the two must stay equal.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Process-wide registry of maps by cache file name, shared by every instance; stays null until
     * the first registerCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * First constructor argument for every AudioCacheMap this service creates, including the field
     * initializer and onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the count and re-enters the foreground with the same notification ID, so
     * repeated downloads update one notification; the terminal broadcast handlers lower the count
     * and call stopForeground once it reaches 0.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored entirely, so
     * nothing can be registered under "".
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Reads a flag from the private "AudioCacheService" preferences under NOT_FOUND_PREFIX plus
     * the name, for example "notfound_songs.json"; it is false when the name is empty or no flag
     * was ever written.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Prefix that keeps not-found flags apart from other keys in the same preferences file.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Sets the flag that isNotFound reads; apply writes it in the background, and nothing in this
     * class clears it again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    // Makes the loaded cache of the given file the active one, merged with the current data,
    // then deletes that file
    private boolean mergeAndDelete(String filename) {
        // Merging the current file into itself would delete the active map's own file, so that
        // case returns false like an unregistered name.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(filename);
            if (loadedCache != null) {
                // Rewires the listeners so status changes and delete results of the loaded map
                // reach this service's broadcasts.
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = cacheListener;
                // The current data is merged into the loaded map, not the other way round; the
                // merge is skipped when both are the same object or there is no current map.
                if (loadedCache != cache && cache != null) {
                    loadedCache.merge(cache);
                }
                cache = loadedCache;
                // Registers the merged map under the current name so getCache(currentFilename)
                // returns it; the entry under the merged file's name is dropped below.
                registerCache(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place the loaded file is looked up for deletion.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Deletion runs in the background and its result is ignored; the method
                    // reports success as soon as the maps are merged.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                        }
                    }).execute(path);
                }
                // Flags the merged file so that isNotFound reports it as missing from now on, even
                // before the background delete finishes.
                markNotFound(this, filename);
                // cache no longer needed for the given filename
                if (filename != null && filename.length() > 0) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }
                // The loader receiver treats true as a change, bumping lastUpdateTime and
                // broadcasting LOADED.
                return true;
            }
        }
        return false;
    }

    /**
     * Empty until switchCache sets it; it is the default for save and load requests without a name
     * and is tagged onto each download intent so downloader broadcasts can be matched to this map.
     */
    String currentFilename = "";
    /**
     * Wall-clock times in ms; changes are pending while the last update is later than the last
     * confirmed save, e.g. update at 1000 and save at 900 means a save is due, while a save
     * confirmed at 1200 clears it.
     */
    private long lastSaveTime, lastUpdateTime;
    /**
     * Name of the save in flight; startSaver refuses a second save of the same name, and the saver
     * receiver clears it on any outcome.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; loadFile refuses a second load of the same name, and the loader
     * receiver clears it on load, cancel or error.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver starts a load of this name once the running save ends,
     * whatever its outcome.
     */
    private String queuedFilename = "";
    /**
     * Saves the current map under currentFilename only when an update came after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }
    /**
     * Equal times count as no changes, so a save confirmed in the same millisecond as the last
     * update clears the pending state.
     */
    private boolean hasPendingChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Ignores a null or empty name, a null map, or a save of the same name already in flight; a
     * save of a different name can still start, and savingFilename then follows the newer one, so
     * the saver receiver acts only on that one's outcome.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver is given only the file name, so the map is placed in the static
                    // registry under that name first.
                    registerCache(filename, cacheMap);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    // On Android O and later a service started this way must itself call
                    // startForeground soon after starting.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper below depends on onCreate having run first.
     */
    LocalBroadcastManager localBroadcasts;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and then reused, so content text and progress set for one notification stay on
     * the builder until a later caller overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * Takes the part after the last '/', or after the last backslash only when there is no '/';
     * "/music/song.mp3" gives "song.mp3", a name with neither separator is returned whole, and
     * null gives "".
     */
    private static String getFileNameOf(String filepath) {
        if (filepath == null) {
            return "";
        }
        String fileName = filepath;
        int pos = filepath.lastIndexOf('/');
        if (pos < 0) {
            pos = filepath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            fileName = filepath.substring(pos + 1);
        }
        return fileName;
    }
    /**
     * Number of downloads holding the service in the foreground; handlers clamp it at 0 and leave
     * the foreground when it gets there.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads started here or reported as downloading; created lazily and reset
     * to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Adding a URI already in the set changes nothing, so a download seen more than once is still
     * a single entry.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Given to each map this service creates or adopts, so delete results turn into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String from, String path, boolean result) {
            if (result) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Any state change of an item marks the map as changed, so the next saveIfChanged writes it;
     * the broadcast goes out before the optional extra listener runs.
     */
    private AudioCacheListener.StatusListener cacheListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis(); // a status change counts as a cache update
            broadcastStatusChange(filename, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Optional extra listener, called after each status broadcast when non-null.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Unlike saveIfChanged, this saves under the given name whether or not there are pending
     * changes.
     */
    final void saveFile(String filename) {
        startSaver(filename, cache);
    }
    /**
     * After onDestroy has set cache to null, this and the similar setters below do nothing.
     */
    public final void setItemState(String from, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemState(from, state);
        }
    }
    /**
     * Keeps the playback position, in ms, of the track keyed by from; 0 starts it from the
     * beginning.
     */
    public final void setPosition(String from, int position) {
        if (cache != null) {
            cache.setPosition(from, position);
        }
    }
    /**
     * Tells local receivers that the source URI is now stored at the given path.
     */
    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * Example: switchCache("b", false) with nothing registered under "b" creates and registers a
     * fresh map, starts loading "b" and makes "b" current; when LOADED arrives, switchCache("b",
     * true) takes whatever map is then registered under "b" and merges the interim data into it if
     * it is a different object.
     */
    final void switchCache(String filename, boolean force) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            // The fresh map is active straight away, so calls made before the load finishes land
            // in it and can be merged later.
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;
            // Without force an existing registered map simply replaces the current one and the
            // current data is left out.
            if (force && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }
    /**
     * A repeated request for the load already in flight is ignored; the loader runs as a plain
     * started service, unlike the saver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // Starting this load satisfies any queued request for the same name, so the saver
                // receiver won't start it again.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }
    /**
     * Sent by the delete listener and after a successful deleteFile, carrying the source URI and
     * the removed path.
     */
    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * Pinning is stored through the map's cached flag, the same flag the download handlers set on
     * completion.
     */
    public final void setItemPinned(String from, boolean pin) {
        if (cache != null) {
            cache.setCached(from, pin);
        }
    }
    /**
     * Error with an empty file extra, used when a failure can't be tied to a source URI or no
     * message came with it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * Sent by download when the file is already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * Error for one source URI, with a readable message for receivers to show.
     */
    final void broadcastErrorFor(String from, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, from);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * The state is sent as its enum name string, so receivers compare against CacheState names.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * False for a null URI and while no download is pending, since the set is then null.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }
    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started; it returns false when there is no map, the URI is null or empty, or
     * caching is disabled.
     */
    public final boolean download(String from, boolean overwrite, boolean play, PendingIntent playIntent) {
        if (isPending(from)) {
            return true;
        }
        // Built before the checks and resets the text left from earlier progress updates; it is
        // shown only if a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && from != null && from.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite) {
                if (cache.isCached(from)) {
                    String path = cache.getFilePath(from);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setItemState(from, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(from, path);
                        return true;
                    }
                }
            }
            // With caching disabled no state is changed and the call returns false.
            if (CacheSettings.isEnabled()) {
                cache.setItemState(from, CacheItem.CacheState.QUEUED);
                // The directory is created up front; mkdirs returns false when it already exists
                // and that result is not checked.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // A new file name is assigned before starting, so getFilePath in the next lines
                // returns the target path for this download.
                String to = cache.newFileName(from);
                cache.setFileName(from, to);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, play);
                // Tags the download with the map that was current at start, letting the downloader
                // receiver tell it apart after a switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                // The caller's overwrite flag only skips the already-cached check above; the
                // downloader is always given false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> rejectedTypes = new ArrayList<>();
                // HTML is listed under the unacceptable-types extra so a page returned in place of
                // audio is not stored as the track.
                rejectedTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, rejectedTypes);
                // Only a started download enters the foreground state and raises activeDownloads,
                // since only its terminal broadcast lowers them again.
                showForeground(notification);
                startService(intent);
                addPendingDownload(from);
                return true;
            }
        }

        return false;
    }
    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadDefault(String from) {
        return download(from, false, false, null);
    }
    /**
     * Returns true whenever caching is enabled and the URI is cached, even if the path is empty or
     * the delete later fails; the outcome is reported through DELETED or ERROR broadcasts.
     */
    public final boolean deleteFile(String from) {
        if (cache != null && from != null && from.length() > 0 && CacheSettings.isEnabled() && cache.isCached(from)) {
            final String filename = from;
            final String path = cache.getFilePath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                // Deleted by the task; mark as not in cache, unless onDestroy
                                // has already dropped the cache.
                                if (cache != null) {
                                    // Clearing the cached flag and setting READY lets the item be
                                    // downloaded again later.
                                    cache.setCached(filename, false);
                                    cache.setItemState(filename, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // File already gone; mark as not in cache
                    cache.setCached(filename, false);
                    // Same reset as after a successful delete, but without a DELETED broadcast.
                    cache.setItemState(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Empty string once the map has been dropped by onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }
    /**
     * Maps downloader broadcasts onto item states, broadcasts, the notification and the foreground
     * count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A broadcast counts as the current map's when its tag equals currentFilename;
            // otherwise it is handled only if the current map holds the URI, e.g. a download
            // started under "a" and finishing after a switch to "b" updates "b" only if "b" knows
            // it.
            boolean mainFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.obrevik.laguindiapopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (mainFilename || cache.hasItem(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemState(from, CacheItem.CacheState.DOWNLOADING);

                        // Records the URI as pending on the first progress report too, so the
                        // terminal handlers below will process it.
                        addPendingDownload(from);

                        // broadcast to indicate currently downloading
                        Intent downloading = new Intent();
                        downloading.setAction(BROADCAST_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra(EXTRA_FROM_URI, from);
                        downloading.putExtra(EXTRA_TO_PATH, to);
                        localBroadcasts.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (mainFilename || cache.hasItem(from)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the state change, so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        cache.setCached(from, true); // Mark as in cache
                        cache.setItemState(from, CacheItem.CacheState.DOWNLOADED);

                        // Invoke autoplay intent if requested
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only downloads counted by this service decrement the active count
                        boolean sendNow = mainFilename || isPending(from);

                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast to indicate downloaded
                        broadcastDownloaded(from, path);

                        // decrement the active downloads count
                        if (sendNow) {
                            // When the last counted download ends, pending changes are saved and
                            // the foreground notification is removed.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Record the download in the cache it was started for
                    if (!mainFilename) {
                        // Runs whether or not the current map also held the URI, asking
                        // AudioCacheUpdater to write the result into the file the download was
                        // started for.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
                            Intent download = new Intent(
                                    "com.obrevik.laguindiapopuler.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, so autoplay flags reach the
                                // updater and come back with its SAVED broadcast.
                                download.putExtras(intent.getExtras());
                            }
                            download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            download.putExtra(EXTRA_KEY, from);
                            download.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, download);
                        }
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (mainFilename || cache.hasItem(from)) {
                        // Missing extras default to 0; both values are cast to int, so for example
                        // 512000 of 1024000 bytes shows a half-full bar.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = getFileNameOf(path);
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same ID as the foreground notification, so progress replaces
                        // that notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (mainFilename || cache.hasItem(from)) {
                        // The state changes even when the download wasn't counted here; only
                        // counted or current-map downloads lower the count.
                        cache.setItemState(from, CacheItem.CacheState.CANCELLED);

                        if (mainFilename || isPending(from)) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // decrement the active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (mainFilename || cache.hasItem(from)) {
                        cache.setItemState(from, CacheItem.CacheState.ERROR);

                        // A message from the downloader is forwarded with the URI; without one,
                        // the generic error with an empty file is sent.
                        String extra = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (extra != null && extra.length() > 0) {
                            Intent error = new Intent();
                            error.setAction(BROADCAST_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(EXTRA_ERROR_MESSAGE, extra);
                            error.putExtra(EXTRA_FILE, from);
                            localBroadcasts.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        if (mainFilename || isPending(from)) {
                            // Remove from pending list
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // decrement the active downloads count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onCreate, unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on outcomes for savingFilename; broadcasts about other saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the saver confirms, not when it started.
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast status change
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    localBroadcasts.sendBroadcast(saved);

                    // Every outcome clears the in-flight name and then starts any queued load, so
                    // a queued load waits for the save to end.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast status change
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // lastSaveTime is left as it was, so the changes stay pending and the next
            // saveIfChanged tries again.
            if ("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast status change
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles results from the updater that recorded a download into a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Invoke autoplay intent if requested
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay from the copied extras runs here, once the download has been
                    // written to its file.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; being pending only decides whether the
                    // foreground count drops.
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast to indicate downloaded
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // broadcast to indicate downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Only pending downloads affect the count; a cancel for any other key is
                    // ignored.
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Errors here send no broadcast and only release the foreground count of a
                    // pending download.
                    if (isPending(key)) {
                        // Remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Applies loader results, either as a merge-and-delete or as the load of the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The merged map becomes active and is marked changed, so the next
                    // saveIfChanged writes it under currentFilename.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If this file was for the current cache, switch to it
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Marks the map changed so the merged data gets saved.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast status change
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only flagged, so isNotFound reports it; no error
                // is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast status change
                    broadcastError();

                    loadingFilename = "";
                }
            }
            if ("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // errors while merging are ignored
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast status change
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Field initializers run in textual order, so deleteListener, declared earlier, is already set
     * here; onCreate adds the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; earlier versions ignore the channel ID
        // on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannel =
                    new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Low importance and hidden on the lock screen, with badge, lights and vibration off,
            // so progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY one with a fresh map this service can own.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;

        // Each receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // inside this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrevik.laguindiapopuler.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrevik.laguindiapopuler.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obrevik.laguindiapopuler.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrevik.laguindiapopuler.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcasts.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcasts.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a new instance, so the name is reset.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcasts.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obrevik.laguindiapopuler.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcasts.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Receivers go first so no broadcast handler touches the map after it is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcasts.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcasts.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcasts.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcasts.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSaver does nothing with a null map.
        saveIfChanged();

        // Detaching the listeners stops later changes to a map still held elsewhere from reaching
        // this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * START_NOT_STICKY means the system won't recreate the service just to redeliver nothing after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // onCreate does the job
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // With no name in the intent and an empty currentFilename the name stays empty, and
            // startSaver then ignores the request.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // If no filename was provided then
            // save the current cache
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // if only-if-changed, save only when there are pending changes
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no filename was provided then
            // load the current cache
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The same fallback to the current file applies to loads.
            loadFile(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // No operation
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Missing extras give a null URI, which download rejects, and false for both flags.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(from);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Returns CacheItem.empty() once onDestroy has dropped the map, so callers always get an item.
     */
    public final CacheItem getItem(String from) {
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }
    public final boolean hasItem(String from) {
        return cache != null && cache.hasItem(from);
    }
    public final boolean isCachedFile(String from) {
        return cache != null && cache.isCached(from);
    }
    public final String getFilePath(String from) {
        return cache != null ? cache.getFilePath(from) : "";
    }
    public final String getFileName(String from) {
        return cache != null ? cache.getFileName(from) : "";
    }
    public final void setItemSize(String from, int size) {
        if (cache != null) {
            cache.setItemSize(from, size);
        }
    }
    public final void setItemSizeAndState(String from, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setItemSizeAndState(from, size, state);
        }
    }
    /**
     * Sent after a merge-and-delete or after the current file's load has been applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcasts.sendBroadcast(intent);
    }
    /**
     * Sent for a cancelled save or load, naming the file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcasts.sendBroadcast(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
