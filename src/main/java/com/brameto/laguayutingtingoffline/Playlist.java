package com.brameto.laguayutingtingoffline;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its folder, play modes and current track. The screen, the playlist manager
 * and AudioService hand it to each other through static fields, so it is not Parcelable.
 */
public class Playlist
{
   public enum PlaylistMode
   {
      SEQUENTIAL,
      SHUFFLE
   }

   public enum RepeatMode
   {
      OFF,
      ONE_TRACK,
      ALL_TRACKS
   }

   public enum AdvanceReason
   {
      /** The user asked for the next track */
      MANUAL,
      /** The current track played to its end */
      COMPLETED
   }

   public enum SourceKind
   {
      /** Built from the app's resource arrays */
      AUTOMATIC
   }

   /**
    * Reads and writes a playlist as JSON, with the time it was saved, in an app-private file.
    */
   public static class Store
   {
      public enum State
      {
         PENDING,
         RUNNING,
         FINISHED,
         FAILED,
         CANCELLED
      }

      public volatile State state = State.PENDING;

      public long savedAt;

      /** The playlist to write */
      private Playlist playlist;

      /** What load read, for Playlist(Store, Context) */
      private Builder loaded;

      public Store()
      {
      }

      public Store(final Playlist playlist)
      {
         this.playlist = playlist;
      }

      public boolean isCancelled()
      {
         return state == State.CANCELLED;
      }

      /**
       * Reads the private file. A missing file throws FileNotFoundException; a file that is not a
       * playlist leaves the state FAILED and throws IOException.
       */
      public void load(final Context context, final String name) throws IOException
      {
         if (isCancelled())
         {
            return;
         }
         state = State.RUNNING;

         final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         final InputStream input = context.openFileInput(name);
         try
         {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
            {
               bytes.write(buffer, 0, count);
            }
         } finally
         {
            input.close();
         }

         try
         {
            final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            final Builder builder = new Builder(text(json, "id"), text(json, "title"));
            builder.description = text(json, "description");
            builder.artist = text(json, "artist");
            builder.album = text(json, "album");
            builder.year = text(json, "year");
            builder.path = text(json, "folder");
            if (json.has("source"))
            {
               builder.source = SourceKind.valueOf(json.getString("source"));
            }
            builder.defaultMode = PlaylistMode.valueOf(json.optString("playlistMode",
               PlaylistMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode",
               RepeatMode.OFF.name()));
            savedAt = json.optLong("savedAt");
            builder.timestamp = savedAt;

            final JSONArray entries = json.optJSONArray("items");
            final int count = (entries != null) ? entries.length() : 0;
            builder.items = new ArrayList<>(count);
            for (int index = 0; index < count; index++)
            {
               if (isCancelled())
               {
                  return;
               }
               final JSONObject entry = entries.getJSONObject(index);
               final AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
               item.uri = text(entry, "uri");
               item.title = text(entry, "title");
               item.description = text(entry, "description");
               item.artist = text(entry, "artist");
               item.album = text(entry, "album");
               item.year = text(entry, "year");
               item.type = AudioItem.AudioItemType.valueOf(entry.getString("type"));
               builder.items.add(item.build());
            }
            builder.state = Builder.BuilderState.DONE;
            loaded = builder;
         } catch (JSONException | IllegalArgumentException e)
         {
            state = State.FAILED;
            throw new IOException("Not a playlist: " + name, e);
         }

         if (!isCancelled())
         {
            state = State.FINISHED;
         }
      }

      /** Writes the playlist as JSON with savedAt set to now */
      public void write(final DataOutputStream output) throws IOException
      {
         savedAt = System.currentTimeMillis();
         try
         {
            final JSONObject json = new JSONObject();
            json.put("savedAt", savedAt);
            json.put("id", playlist.playlistId);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("year", playlist.year);
            json.put("folder", playlist.folder);
            json.put("source", name(playlist.sourceKind));
            json.put("playlistMode", name(playlist.playlistMode));
            json.put("repeatMode", name(playlist.repeatMode));

            final JSONArray entries = new JSONArray();
            for (final AudioItem item : playlist.items)
            {
               final JSONObject entry = new JSONObject();
               entry.put("uri", item.uri);
               entry.put("title", item.title);
               entry.put("description", item.description);
               entry.put("type", name(item.type));
               entry.put("artist", item.artist);
               entry.put("album", item.album);
               entry.put("year", item.year);
               entries.put(entry);
            }
            json.put("items", entries);

            output.write(json.toString(2).getBytes("UTF-8"));
         } catch (JSONException e)
         {
            throw new IOException(e);
         }
      }

      /** A missing or null key reads as null */
      private static String text(final JSONObject json, final String key)
      {
         return json.isNull(key) ? null : json.optString(key);
      }

      private static String name(final Enum<?> value)
      {
         return (value != null) ? value.name() : null;
      }
   }

   /**
    * Collects a playlist's attributes and items; build() makes the Playlist.
    */
   public static class Builder
   {
      public enum BuilderState
      {
         /** Nothing added yet */
         PENDING,
         /** addTracks is adding items */
         RUNNING,
         /** The caller is adding items itself */
         BUILDING,
         CANCELLED,
         DONE
      }

      public String playlistId;
      public String title;
      public String description;
      public String artist;
      public String album;
      public String year;
      public String path;
      public SourceKind source;
      public PlaylistMode defaultMode = PlaylistMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public List<AudioItem> items;
      public long timestamp;
      public volatile BuilderState state = BuilderState.PENDING;

      /** Set by cancel, so a later DONE cannot hide the cancellation */
      private volatile boolean cancelled;

      /** A builder for the list of the given screen: its class names the list, its title titles it */
      public Builder(final Context context)
      {
         playlistId = context.getClass().getName();
         if (context instanceof Activity && ((Activity)context).getTitle() != null)
         {
            title = ((Activity)context).getTitle().toString();
         }
      }

      public Builder(final String playlistId, final String title)
      {
         this.playlistId = playlistId;
         this.title = title;
      }

      /**
       * Adds a track per entry of the four arrays, only when all four have the same length. Each
       * type must be an AudioItemType name.
       */
      public Builder addTracks(final String[] files, final String[] titles,
         final String[] descriptions, final String[] types)
      {
         if (isCancelled())
         {
            return this;
         }
         state = BuilderState.RUNNING;

         if (items == null)
         {
            items = new ArrayList<>();
         }

         if (files != null && titles != null && descriptions != null && types != null &&
            files.length == titles.length && files.length == descriptions.length &&
            files.length == types.length)
         {
            for (int i = 0; i < files.length; i++)
            {
               if (isCancelled())
               {
                  return this;
               }
               final AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
               item.uri = files[i];
               item.title = titles[i];
               item.description = descriptions[i];
               item.type = AudioItem.AudioItemType.valueOf(types[i]);
               items.add(item.build());
            }
         }

         timestamp = System.currentTimeMillis();
         state = isCancelled() ? BuilderState.CANCELLED : BuilderState.DONE;
         return this;
      }

      public void cancel()
      {
         cancelled = true;
         state = BuilderState.CANCELLED;
      }

      public boolean isCancelled()
      {
         return cancelled || state == BuilderState.CANCELLED;
      }

      public Playlist build()
      {
         return new Playlist(this);
      }
   }

   /** Shared by every shuffle; made by ensureInitialized */
   private static Random random;

   public String playlistId;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public String folder;
   public SourceKind sourceKind;
   public PlaylistMode playlistMode;
   public RepeatMode repeatMode;
   public long lastModified;
   public List<AudioItem> items;
   public List<Integer> shuffleOrder;
   public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

   private int currentIndex;

   private Playlist(final Builder builder)
   {
      playlistId = builder.playlistId;
      title = builder.title;
      description = builder.description;
      artist = builder.artist;
      album = builder.album;
      year = builder.year;
      folder = builder.path;
      sourceKind = builder.source;
      playlistMode = builder.defaultMode;
      repeatMode = builder.repeatMode;
      lastModified = builder.timestamp;
      items = (builder.items != null) ? builder.items : new ArrayList<AudioItem>();

      if (playlistMode == PlaylistMode.SHUFFLE)
      {
         shuffle();
      }
   }

   /** The list a store has loaded */
   public Playlist(final Store store, final Context context)
   {
      this(store.loaded);
   }

   /** Whether the saved file of this screen, "<its class simple name>_playlist.json", exists */
   public static boolean hasSavedPlaylist(final Context context)
   {
      return new File(context.getFilesDir(),
         context.getClass().getSimpleName() + "_playlist.json").exists();
   }

   /** Makes the random source that shuffle uses, once */
   public static synchronized void ensureInitialized()
   {
      if (random == null)
      {
         random = new Random();
      }
   }

   public int size()
   {
      return items.size();
   }

   public boolean isValidIndex(final int index)
   {
      return index >= 0 && index < size();
   }

   /** The item at index, or null when there is none */
   public AudioItem getItem(final int index)
   {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public String getUriAt(final int index)
   {
      return isValidIndex(index) ? items.get(index).uri : null;
   }

   /** An item can be played when it has a uri */
   public boolean canPlayAt(final int index)
   {
      return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).uri);
   }

   public int getCurrentIndex()
   {
      return currentIndex;
   }

   public void setCurrentIndex(final int index)
   {
      currentIndex = index;
   }

   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   public boolean isSamePlaylist(final Playlist other)
   {
      return other != null && TextUtils.equals(playlistId, other.playlistId);
   }

   /** A fresh random order of all indexes, in shuffleOrder */
   public void shuffle()
   {
      ensureInitialized();

      final List<Integer> order = sequentialOrder();
      Collections.shuffle(order, random);
      shuffleOrder = order;
   }

   /**
    * Moves to the next track of the play order (shuffleOrder in SHUFFLE mode) and returns true when
    * the current index names a track to play: a COMPLETED track stays current in ONE_TRACK, and the
    * last wraps to the first only in ALL_TRACKS; otherwise it returns false and keeps the index.
    */
   public boolean advance(final AdvanceReason reason)
   {
      if (size() == 0)
      {
         return false;
      }

      if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
      {
         return isValidIndex(currentIndex);
      }

      final List<Integer> order = playOrder();
      int position = order.indexOf(currentIndex) + 1;

      if (position >= order.size())
      {
         if (repeatMode != RepeatMode.ALL_TRACKS)
         {
            return false;
         }
         position = 0;
      }

      currentIndex = order.get(position);
      return true;
   }

   /** Moves to the previous track of the play order; the first wraps to the last only in ALL_TRACKS */
   public void moveToPrevious()
   {
      if (size() == 0)
      {
         return;
      }

      final List<Integer> order = playOrder();
      int position = order.indexOf(currentIndex) - 1;

      if (position < 0)
      {
         if (repeatMode != RepeatMode.ALL_TRACKS)
         {
            return;
         }
         position = order.size() - 1;
      }

      currentIndex = order.get(position);
   }

   /** shuffleOrder in SHUFFLE mode (made anew when it does not cover the list), else 0..size-1 */
   private List<Integer> playOrder()
   {
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
         if (shuffleOrder == null || shuffleOrder.size() != size())
         {
            shuffle();
         }
         return shuffleOrder;
      }

      return sequentialOrder();
   }

   /** The indexes 0..size-1 in a new list */
   private List<Integer> sequentialOrder()
   {
      final List<Integer> order = new ArrayList<>(size());
      for (int index = 0; index < size(); index++)
      {
         order.add(index);
      }
      return order;
   }
}
