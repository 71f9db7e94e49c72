/*
 * Plays a Playlist's tracks through one MediaPlayer at a time. It is driven by action intents in
 * onStartCommand and by direct calls from the bound screen. Each track goes through startTrack,
 * setDataSource and prepareAsync; onPrepared then starts it, and onCompletion either advances the
 * playlist or stops. Errors go through fail, which stops and then broadcasts a message. setState
 * updates the state, the playlist's copy of it, the foreground notification and the STATE_CHANGED
 * broadcast together. The playlist manager reaches the running instance through the static
 * onPlaylistLoaded and onPlaylistExpanded, which post their work to the main looper.
 */
package com.brameto.laguayutingtingoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brameto.laguayutingtingoffline.Playlist.PlaylistMode;
import com.brameto.laguayutingtingoffline.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screen starts it with the action intents
 * below and binds to it; every change is sent as a local broadcast. While playing it runs in the
 * foreground with a notification that reopens the screen.
 */
public class AudioService extends Service
   implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
      MediaPlayer.OnErrorListener
{
   /**
    * Preparing lasts from startTrack until onPrepared; only Playing and Paused count as prepared
    * for position, duration and seeking.
    */
   public enum PlayerState
   {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   /**
    * onStartCommand matches these with equals, so start intents must carry exactly these strings.
    */
   private static final String ACTION_PREFIX = "com.brameto.laguayutingtingoffline.audio.action.";
   private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
   private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
   private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
   private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
   private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

   /**
    * Each is sent through broadcast(), which adds CATEGORY_DEFAULT to it.
    */
   private static final String BROADCAST_PREFIX = "com.brameto.laguayutingtingoffline.broadcast.";
   private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * PLAYER_TYPE is read from each start intent and echoed on every STATE_CHANGED broadcast.
    */
   private static final String EXTRA_PREFIX = "com.brameto.laguayutingtingoffline.extra.";
   private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
   private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
   private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
   private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
   private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

   /**
    * The channel is created in onCreate on Android O and later; every notification names it.
    */
   private static final String CHANNEL_ID = "audio_player";

   /** The running instance, reached by the playlist manager's static calls */
   private static volatile AudioService instance;

   /**
    * The track to play once a playlist arrives through onPlaylistLoaded while autoStart is set.
    * The screen sets 0 and autoStart false whenever it hands over its own list.
    */
   int startIndex;
   /**
    * Set together with pendingPlaylistId when a play intent asks for its playlist to be loaded;
    * playLoadedPlaylist accepts a list only while it is set and the ids match, then clears both.
    */
   private boolean autoStart;
   private String pendingPlaylistId;

   private Playlist playlist;
   /**
    * The track handed to the player, or null after stop; onPlayIntent compares it with equals so a
    * request for it resumes instead of restarting.
    */
   private AudioItem currentItem;
   /**
    * A new player is made for each track; callbacks from an older one are dropped by comparing
    * with this field.
    */
   private MediaPlayer player;
   private PlayerState state = PlayerState.Stopped;
   private boolean streaming;
   /**
    * Keeps the last value a start intent carried; an intent without PLAYER_TYPE leaves it
    * unchanged.
    */
   private int playerType;

   /**
    * Handler on the main looper that the static entry points post to.
    */
   private Handler handler;
   private LocalBroadcastManager broadcastManager;

   /**
    * Does nothing when no service is running or the list is null; otherwise playLoadedPlaylist
    * runs later on the main looper and checks the pending id.
    */
   public static void onPlaylistLoaded(final Playlist loaded)
   {
      // Read once into a local, so onDestroy clearing instance between the check and the post
      // cannot turn it null.
      final AudioService service = instance;

      if (service != null && loaded != null)
      {
         // The playlist manager calls from its worker thread
         service.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               service.playLoadedPlaylist(loaded);
            }
         });
      }
   }

   /**
    * Like onPlaylistLoaded, but adoptExpandedPlaylist decides whether the list replaces the one
    * held.
    */
   public static void onPlaylistExpanded(final Playlist expanded)
   {
      final AudioService service = instance;

      if (service != null && expanded != null)
      {
         service.handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               service.adoptExpandedPlaylist(expanded);
            }
         });
      }
   }

   /**
    * Expose the private action strings so callers can build start intents.
    */
   public String actionPlay()
   {
      return ACTION_PLAY;
   }

   public String actionPause()
   {
      return ACTION_PAUSE;
   }

   public String actionStop()
   {
      return ACTION_STOP;
   }

   public String actionPrevious()
   {
      return ACTION_PREVIOUS;
   }

   public String actionNext()
   {
      return ACTION_NEXT;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // The static entry points post here, so it must exist before instance is published below.
      handler = new Handler(Looper.getMainLooper());
      broadcastManager = LocalBroadcastManager.getInstance(this);

      // Notification channels exist only from Android O on; earlier versions skip this.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setShowBadge(false);
         ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
            .createNotificationChannel(channel);
      }

      // Published last, so the static entry points never see a service whose handler is not yet
      // set.
      instance = this;
   }

   @Override
   public IBinder onBind(final Intent intent)
   {
      return new ServiceBinder<AudioService>(this);
   }

   /** START only binds; the other actions come as started-service intents. */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // A null intent changes nothing.
      if (intent != null)
      {
         final String action = intent.getAction();
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

         if (ACTION_PLAY.equals(action))
         {
            onPlayIntent(intent);
         } else if (ACTION_PAUSE.equals(action))
         {
            pause();
         } else if (ACTION_STOP.equals(action))
         {
            stop();
         } else if (ACTION_PREVIOUS.equals(action))
         {
            // When not in ALL_TRACKS, moveToPrevious keeps the index at the first track, so
            // startTrack restarts that same track.
            if (playlist != null)
            {
               playlist.moveToPrevious();
               startTrack(playlist.getCurrentIndex());
            }
         } else if (ACTION_NEXT.equals(action))
         {
            // At the end of the list without ALL_TRACKS advance returns false and the current
            // track plays on. MANUAL skips the ONE_TRACK shortcut, so next always leaves the
            // current track when it can.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
               startTrack(playlist.getCurrentIndex());
            }
         }
      }

      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy()
   {
      // The player is released before leaving the foreground; instance is cleared only if it still
      // points here, so a newer service's registration is kept.
      releasePlayer();
      stopForeground(true);

      if (instance == this)
      {
         instance = null;
      }

      super.onDestroy();
   }

   @Override
   public void onPrepared(final MediaPlayer mp)
   {
      // A callback from a player already replaced by startTrack is ignored.
      if (mp != player)
      {
         return;
      }

      mp.start();
      setState(PlayerState.Playing);
   }

   /** ONE_TRACK plays the track again, ALL_TRACKS wraps to the first, OFF stops after the last. */
   @Override
   public void onCompletion(final MediaPlayer mp)
   {
      // Completion of a replaced player must not advance the list.
      if (mp != player)
      {
         return;
      }

      // In ONE_TRACK advance returns true and keeps the index, so startTrack replays the same
      // track with a new player; a null playlist or a false result stops the service.
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
      {
         startTrack(playlist.getCurrentIndex());
      } else
      {
         stop();
      }
   }

   @Override
   public boolean onError(final MediaPlayer mp, final int what, final int extra)
   {
      // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
      if (mp == player)
      {
         fail();
      }

      return true;
   }

   public PlayerState getState()
   {
      return state;
   }

   public boolean isPlaying()
   {
      return state == PlayerState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlayerState.Paused;
   }

   public boolean isPreparing()
   {
      return state == PlayerState.Preparing;
   }

   /** True while the current track plays from its uri rather than from the app or the cache */
   public boolean isStreaming()
   {
      return streaming;
   }

   public boolean hasCurrentTrack()
   {
      return currentItem != null;
   }

   public AudioItem getCurrentItem()
   {
      return currentItem;
   }

   /** The current track's title, or the no-track text */
   public String getTitle()
   {
      return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
   }

   /** In ms; -1 until the track is prepared */
   public int getPosition()
   {
      // Asking an unprepared player for its position is not allowed, hence -1 while Preparing or
      // Stopped.
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   /** In ms; -1 until the track is prepared */
   public int getDuration()
   {
      return isPrepared() ? player.getDuration() : -1;
   }

   public void seekTo(final int position)
   {
      // Ignored before preparation; the broadcast carries the requested position, not where the
      // player lands.
      if (isPrepared())
      {
         player.seekTo(position);

         broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
      }
   }

   public Playlist getPlaylist()
   {
      return playlist;
   }

   public void setPlaylist(final Playlist playlist)
   {
      // The player is not touched: the current track keeps playing even if the new list lacks it.
      this.playlist = playlist;
   }

   public void setAutoStart(final boolean autoStart)
   {
      this.autoStart = autoStart;
   }

   public RepeatMode getRepeatMode()
   {
      // With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode below changes
      // nothing.
      return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
   }

   public void setRepeatMode(final RepeatMode mode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
   }

   public PlaylistMode getPlaylistMode()
   {
      return (playlist != null) ? playlist.playlistMode : PlaylistMode.SEQUENTIAL;
   }

   /**
    * TRACK_INDEX defaults to the playlist's current index. A download-then-play intent names its
    * playlist: when this service holds another one, the playlist is loaded first and
    * playLoadedPlaylist plays the track.
    */
   private void onPlayIntent(final Intent intent)
   {
      // Without TRACK_INDEX the playlist's current index is used, or 0 when no playlist is held.
      final int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
         (playlist != null) ? playlist.getCurrentIndex() : 0);
      final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

      // Example: an intent naming list B while list A is held stores the index and B's id, sends
      // loadIntent and returns; playback waits for onPlaylistLoaded with B.
      if (playlistId != null && loadIntent != null &&
         (playlist == null || !playlistId.equals(playlist.playlistId)))
      {
         startIndex = index;
         pendingPlaylistId = playlistId;
         autoStart = true;

         try
         {
            loadIntent.send();
         } catch (PendingIntent.CanceledException e)
         {
            // A cancelled load intent clears autoStart so no later list starts by itself;
            // pendingPlaylistId and startIndex stay but have no effect.
            autoStart = false;
         }
         return;
      }

      // An index outside the list or an item without a uri ignores the request.
      if (playlist == null || !playlist.canPlayAt(index))
      {
         return;
      }

      // The track already loaded goes on, or resumes when paused, instead of starting over
      if (currentItem != null && currentItem.equals(playlist.getItem(index)))
      {
         playlist.setCurrentIndex(index);

         // When the same track is Preparing or Playing, only the index is updated and playback is
         // left as it is.
         if (state == PlayerState.Paused)
         {
            player.start();
            setState(PlayerState.Playing);
         }
         return;
      }

      startTrack(index);
   }

   private void playLoadedPlaylist(final Playlist loaded)
   {
      // TextUtils.equals is null-safe, so a list without an id matches only while no id is
      // pending.
      if (autoStart && TextUtils.equals(pendingPlaylistId, loaded.playlistId))
      {
         autoStart = false;
         pendingPlaylistId = null;

         playlist = loaded;
         // An unplayable startIndex still adopts the list but starts nothing.
         if (playlist.canPlayAt(startIndex))
         {
            startTrack(startIndex);
         }
      }
   }

   /** The expanded list replaces the same list here, with its modes and the current track kept. */
   private void adoptExpandedPlaylist(final Playlist expanded)
   {
      // Returns when no list is held, the list is the same object, or its id differs.
      if (playlist == null || playlist == expanded || !playlist.isSamePlaylist(expanded))
      {
         return;
      }

      int index = -1;
      // The track handed to the player wins; without one the old list's current item is looked
      // for.
      final AudioItem item = (currentItem != null) ? currentItem : playlist.getCurrentItem();

      for (int i = 0; item != null && i < expanded.size() && index == -1; i++)
      {
         if (item.equals(expanded.getItem(i)))
         {
            index = i;
         }
      }

      // This looser AudioItem.sameTrack pass runs only when no item was equal, so an exact match
      // always wins.
      for (int i = 0; item != null && i < expanded.size() && index == -1; i++)
      {
         if (AudioItem.sameTrack(item, expanded.getItem(i)))
         {
            index = i;
         }
      }

      // With no match the expanded list keeps its own current index.
      if (index != -1)
      {
         expanded.setCurrentIndex(index);
      }

      // The modes and the state carry over to the adopted list; shuffleOrder does not, and
      // playOrder makes one when it is missing or of another size.
      expanded.repeatMode = playlist.repeatMode;
      expanded.playlistMode = playlist.playlistMode;
      expanded.playerState = state;
      playlist = expanded;
   }

   /** Loads the track at index into a new player and prepares it; playback starts in onPrepared. */
   private void startTrack(final int index)
   {
      // An unplayable index returns before the old player is released, so the current track keeps
      // playing.
      if (playlist == null || !playlist.canPlayAt(index))
      {
         return;
      }

      // Releasing first frees the old player; a callback still queued from it fails the mp !=
      // player check.
      releasePlayer();

      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);

      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);

      try
      {
         // A missing asset or bad uri goes to fail, which stops the service and reports the title.
         setDataSource(currentItem);
      } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
      {
         fail();
         return;
      }

      // Set before prepareAsync, so the switch to Playing in onPrepared always comes after
      // Preparing.
      setState(PlayerState.Preparing);
      broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
         .putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));

      player.prepareAsync();
   }

   /**
    * A LOCAL item plays from the assets at folder/uri (uri alone without a folder), as the screen
    * reads its track info. A STREAM item the cache holds with its file present plays from that
    * file; other STREAM and LIVE items stream from their uri.
    */
   private void setDataSource(final AudioItem item) throws IOException
   {
      // Reset first, so only the uri branch below marks the track as streaming.
      streaming = false;

      if (item.isLocal())
      {
         // The descriptor is closed right after setDataSource; the player no longer needs it once
         // the call returns.
         final AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
         try
         {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
               descriptor.getLength());
         } finally
         {
            descriptor.close();
         }
      } else
      {
         // LIVE items never use the cache; a null result, as for a file not cached, falls through
         // to streaming from the uri.
         final String cachedPath = (item.isCacheable() && !item.type.isLive()) ?
            AudioCacheService.getCachedFile(item.uri) : null;

         if (cachedPath != null)
         {
            player.setDataSource(cachedPath);
         } else
         {
            player.setDataSource(item.uri);
            streaming = true;
         }
      }
   }

   private void pause()
   {
      // Pausing only applies while Playing; a Preparing track still starts when onPrepared
      // arrives.
      if (state == PlayerState.Playing)
      {
         player.pause();
         setState(PlayerState.Paused);
      }
   }

   private void stop()
   {
      // currentItem and streaming are cleared, so getTitle shows the no-track text and a later
      // play starts fresh.
      releasePlayer();
      currentItem = null;
      streaming = false;

      setState(PlayerState.Stopped);
      // The empty text clears the screen's now-playing label.
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));

      // The service ends only once no client stays bound.
      stopSelf();
   }

   /** The error follows the stop, so the screen keeps showing its message. */
   private void fail()
   {
      // Read before stop, because stop clears currentItem.
      final String title = (currentItem != null) ? currentItem.title : "";

      stop();

      broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
         getString(R.string.error_unable_to_play, title)));
   }

   private boolean isPrepared()
   {
      // The player is only prepared once onPrepared has set Playing, after which only pause can
      // set Paused.
      return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
   }

   private void releasePlayer()
   {
      if (player != null)
      {
         player.release();
         // Cleared so isPrepared and releasePlayer see no player after release.
         player = null;
      }
   }

   /** The playlist follows the state; the foreground and its notification follow Playing. */
   private void setState(final PlayerState newState)
   {
      state = newState;

      if (playlist != null)
      {
         playlist.playerState = newState;
      }

      if (newState == PlayerState.Playing)
      {
         // startForeground is called on each switch to Playing, rebuilding the notification with
         // the current title.
         startForeground(R.id.audio_player_notification, buildNotification());
      } else if (newState == PlayerState.Paused)
      {
         // Paused leaves the foreground but keeps the notification; Stopped removes it; Preparing
         // leaves both as they are.
         stopForeground(false);
      } else if (newState == PlayerState.Stopped)
      {
         stopForeground(true);
      }

      broadcast(new Intent(BROADCAST_STATE_CHANGED)
         .putExtra(EXTRA_STATE, newState.name())
         .putExtra(EXTRA_PLAYER_TYPE, playerType));
   }

   private Notification buildNotification()
   {
      // The notification reopens the Audio594687 screen with fromNotification set; SINGLE_TOP
      // reuses it when already on top.
      final Intent intent = new Intent(this, Audio594687.class);
      intent.putExtra("fromNotification", true);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // FLAG_IMMUTABLE exists only from Android M on, so older versions use FLAG_UPDATE_CURRENT
      // alone.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         flags |= PendingIntent.FLAG_IMMUTABLE;
      }

      return new NotificationCompat.Builder(this, CHANNEL_ID)
         .setSmallIcon(R.drawable.ic_play)
         .setContentTitle(getTitle())
         .setContentText(getString(R.string.app_name))
         .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
         .setOngoing(true)
         .build();
   }

   private void broadcast(final Intent intent)
   {
      // Every local broadcast carries CATEGORY_DEFAULT, so receivers' filters must accept it.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.sendBroadcast(intent);
   }
}
