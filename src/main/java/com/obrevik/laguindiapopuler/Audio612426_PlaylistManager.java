/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a playlist file through a PlaylistLoader and makes it the static current playlist. EXPAND
 * builds a larger playlist from string-array resources on top of the current one, and SAVE writes
 * the current playlist. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, where the static helpers read it. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the running loader and builder.
 */
package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio612426_PlaylistManager extends IntentService
{
  /**
   * Shared across service instances through the static getter and setter; EXPAND works on whatever
   * this holds, so a LOAD or a setCurrentPlaylist call must come first.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These are written on the main thread by onStartCommand and onDestroy and read on the worker
   * thread by onHandleIntent; volatile makes each write visible across the two threads.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Last status set by this instance; the ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio612426_PlaylistManager()
  {
    super("Audio612426_PlaylistManager");
  }

  /**
   * Builds a LOAD request. The max age of 0 turns the staleness check off; an intent without that
   * extra gets a one-day limit from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD", null, context, Audio612426_PlaylistManager.class);
    intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
   * The loader is kept in a field so that a CANCEL or onDestroy can mark it cancelled while it
   * runs. When the playlist is accepted, it is also passed to AudioService and the status becomes
   * FRESH.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isDone()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.DONE))
        {
          // age is the playlist's age in ms. With a one-day limit (86,400,000), a playlist saved 25
          // hours ago (90,000,000) is STALE and null is returned.
          long age = now - this.playlistLoader.loadTime;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException extends IOException, so it has to be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, so it works from any context without a service
   * instance; it returns UNKNOWN until a status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager", Context.MODE_PRIVATE);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while an
   * expansion runs.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Updates the field and commits the same value synchronously to preferences, so getStatus sees
   * it as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the ERROR broadcast with the current status name; the file name and playlist id are
   * added only when non-null, so receivers must cope with either being absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a queued or running load unless a save is in progress; during a save the same field
    // holds the saving loader, so the status check keeps that loader from being marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.QUEUED))))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    // The builder is cancelled only for FILES and RESOURCES sources.
    if ((this.playlistExpander != null) && (((this.playlistExpander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.FILES) || (this.playlistExpander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES))))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // For LOAD, an empty or missing file name ends in ERROR_LOADING. Otherwise the result goes
      // out as PLAYLIST_LOADED with its id, as PLAYLIST_NOT_LOADED with the current status, or as
      // an ERROR broadcast with CANCELLED_LOADING.
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // A CANCEL received meanwhile, a loader reporting done, or a cancelled builder left from
          // an earlier EXPAND sends the request to CANCELLED_LOADING instead of a load result.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isDone())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loaded = new Intent();
                loaded.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast is sent, so a receiver
                // calling getCurrentPlaylist gets the new one.
                currentPlaylist = loadedPlaylist;
                loaded.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", fileName);
                loaded.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                this.broadcastManager.sendBroadcast(loaded);
              }
              return;
            }
            Intent notLoaded = new Intent();
            notLoaded.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            notLoaded.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.STATUS", this.status.name());
            notLoaded.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoaded);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // EXPAND needs a current playlist; without one the status becomes ERROR_EXPANDING and the
      // error broadcast carries no ids.
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.playlistId;
          boolean saveAfterExpanding = false;
          // Each extra names a string-array resource; the four arrays of file names, titles,
          // descriptions and track types go to addEntries together.
          int filesResId = intent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME");
          // Saving needs the SAVE_AFTER_EXPANDING flag; a missing file name still passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // The cancelled flag is never cleared, so once a CANCEL arrives, every later LOAD or
          // EXPAND handled by this instance is treated as cancelled.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder starts from the current playlist's id and source, and the name,
              // description, group and type are copied over so the expanded playlist keeps them.
              this.playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.source);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.name = playlist.name;
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.group = playlist.group;
                this.playlistExpander.type = playlist.type;
                expandedPlaylist = this.playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during the build takes precedence over its result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first; then the static current playlist is replaced and
            // PLAYLIST_EXPANDED is broadcast with the id.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expanded = new Intent();
              expanded.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expanded.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expanded.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
              this.broadcastManager.sendBroadcast(expanded);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever is current; a null playlist or an empty name ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is acted on here, on the main thread, because onHandleIntent only reaches it after
    // the current request finishes. The running work is flagged and the service asked to stop, and
    // the intent is still passed on to be queued like any other.
    if ((intent != null) && ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void putStatus(String key, PlaylistStatus status)
  {
    // This is the same preferences file that getStatus reads.
    SharedPreferences preferences = getSharedPreferences("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Replaces the loader field with one wrapping the playlist, so onDestroy finds it under the
   * SAVING status. Success gives SAVED and a PLAYLIST_SAVED broadcast. An IOException, a null
   * playlist or an empty name falls through to ERROR_SAVING and an ERROR broadcast with the file
   * name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
