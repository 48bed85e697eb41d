package com.obrevik.laguindiapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is caught
 * in onStartCommand instead. Each status change is written to shared preferences, so other
 * components can read it through getStatus without a reference to this service.
 */
public class Audio612426_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives each service instance; the service stops once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio612426_PlaylistManager()
  {
    super("Audio612426_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD", null, paramContext, Audio612426_PlaylistManager.class);
    localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets a
    // one-day default instead.
    localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isDone()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.DONE))
        {
          // l2 is the playlist's age in ms. With a one-day limit (86,400,000), a playlist saved 25
          // hours ago (90,000,000) is STALE and null is returned.
          long l2 = l1 - this.playlistLoader.loadTime;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file gives NOT_FOUND without a stack trace; any other I/O error gives
        // ERROR_LOADING. Both return null.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  public static String getActionPrefix()
  {
    return "com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager", 0);
    // valueOf throws IllegalArgumentException if the stored name matches no constant, for example
    // after renaming one.
    return (localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * The field and the stored preference are updated together, so broadcastError reports the same
   * status that getStatus returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramFileName, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFileName != null)
      localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", paramFileName);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcastManager.sendBroadcast(localIntent);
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
    // A load is cancelled on destroy unless a save is in progress. An expander is cancelled only
    // for FILES or RESOURCES sources.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.QUEUED))))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && (((this.playlistExpander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.FILES) || (this.playlistExpander.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES))))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86,400,000 ms) when the extra is absent.
        long l = paramIntent.getLongExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name goes straight to ERROR_LOADING with an error broadcast.
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist1 = loadPlaylist(str2, l);
          // A cancel flag, a loader reporting done, or a cancelled expander all lead to
          // CANCELLED_LOADING below instead of a result broadcast.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isDone())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (localPlaylist1 != null)
            {
              if (localPlaylist1 != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // The static playlist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = localPlaylist1;
                localIntent2.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", str2);
                localIntent2.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.playlistId);
                this.broadcastManager.sendBroadcast(localIntent2);
              }
              return;
            }
            // Reached when loadPlaylist returned null. The status it set (STALE, NOT_FOUND or
            // ERROR_LOADING) is sent along.
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            localIntent1.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 != null)
        {
          String str3 = localPlaylist2.playlistId;
          boolean bool = false;
          // All four resource ids must be supplied. 0 is not a valid id, and getStringArray throws
          // Resources.NotFoundException for it.
          int k = paramIntent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILES_RES_ID", 0);
          int i = paramIntent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int i1 = paramIntent.getIntExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME");
          // Save after expanding only if asked and the name is not empty. A null name passes here,
          // but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool = true;
          Playlist localPlaylist3;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist2.playlistId);
            return;
          }
          else if (localPlaylist2 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Stored in a field so onStartCommand and onDestroy can cancel it while it builds.
              this.playlistExpander = new Playlist.PlaylistBuilder(localPlaylist2.playlistId, localPlaylist2.source);
              if (this.playlistExpander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(k);
                String[] arrayOfString2 = localResources.getStringArray(i);
                String[] arrayOfString3 = localResources.getStringArray(j);
                String[] arrayOfString4 = localResources.getStringArray(i1);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.playlistExpander;
                localPlaylistBuilder.name = localPlaylist2.name;
                localPlaylistBuilder.description = localPlaylist2.description;
                localPlaylistBuilder.group = localPlaylist2.group;
                localPlaylistBuilder.type = localPlaylist2.type;
                localPlaylist3 = localPlaylistBuilder.addEntries(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist3 = null;
              }
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
          // Cancellation is checked after the build, so a cancelled build reports
          // CANCELLED_EXPANDING even if it returned a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before receivers are told.
              currentPlaylist = localPlaylist3;
              localIntent3.putExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.playlistId);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (bool)
            {
              savePlaylist(localPlaylist3, str4);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. A null playlist or a missing file name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.obrevik.laguindiapopuler.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is caught here on the main thread because intents queued for onHandleIntent run only
    // after the current one finishes. The flag stays set for the rest of this instance's life.
    if ((paramIntent != null) && ("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.obrevik.laguindiapopuler.Audio612426.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so getStatus called right after sees the new value.
        localEditor.commit();
      }
    }
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save replaces the load's loader. Because the status is SAVING, onDestroy leaves this
      // loader running.
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached on invalid arguments or when the save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
}
