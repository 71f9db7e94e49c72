/*
 * Tests the playlist manager service and the Playlist type. Intents carry actions under PM and
 * extras under X. The receiver records each result broadcast as the action name after its prefix,
 * followed by its status extra when there is one. Each test writes, loads, saves or expands the
 * playlist JSON file in the app's private files through run, which starts the service and then
 * pumps. It then checks the broadcasts, the manager's current playlist and status, and the file
 * contents. The last tests launch the screen and read its laid-out rows, to check how a fresh,
 * refreshed or day-old file reaches the list.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Result broadcasts are this prefix plus "broadcast." plus a name. The receiver strips
    * PM.length() + 10 characters, the 10 being "broadcast.", so PM + "broadcast.PLAYLIST_SAVED" is
    * recorded as "PLAYLIST_SAVED".
    */
   private static final String PM = "com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.";
   private static final String X = "com.brameto.laguayutingtingoffline.PlaylistManager.extra.";
   private static final String FILE = "Audio594687_playlist.json";
   private static final String FOLDER = "Audio594687/playlist_1034322_804629_594687";
   /**
    * One day in milliseconds: 24 × 60 × 60 × 1000.
    */
   private static final long DAY = 86400000L;

   private Application app;
   private final List<String> broadcasts = new ArrayList<>();

   @Before
   public void setUp()
   {
      Host.install();
      app = RuntimeEnvironment.getApplication();
      // Every test starts with no current playlist, so a save or load can only see what the test
      // itself set up.
      Audio594687_PlaylistManager.setCurrentPlaylist(null);
      final IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (final String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
         "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
      {
         filter.addAction(PM + "broadcast." + name);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            final String status = intent.getStringExtra(X + "STATUS");
            // A broadcast that carries a status is recorded with the status after a space, for
            // example "PLAYLIST_NOT_LOADED STALE".
            broadcasts.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
         }
      }, filter);
   }

   @Test
   public void saveThenLoadGivesTheSameList()
   {
      final Playlist list = new Playlist.Builder("list", "Songs")
         .addTracks(new String[]{"a.ogg", "b.ogg"}, new String[]{"A", "B"}, new String[]{"a", "b"},
            new String[]{"LOCAL", "LOCAL"}).build();
      // The folder and repeat mode are set after build, so the round trip has to keep fields
      // changed on the built object.
      list.folder = FOLDER;
      list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      Audio594687_PlaylistManager.setCurrentPlaylist(list);

      run(action("SAVE").putExtra(X + "FILENAME", FILE));
      assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
      // A save leaves the status SAVED.
      assertEquals(PlaylistManagerStatus.SAVED, Audio594687_PlaylistManager.getStatus(app));

      // The current playlist is cleared so the one checked below can only come from the file.
      Audio594687_PlaylistManager.setCurrentPlaylist(null);
      run(Audio594687_PlaylistManager.createLoadIntent(app, FILE));
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
      // After a load the status is FRESH, not SAVED.
      assertEquals(PlaylistManagerStatus.FRESH, Audio594687_PlaylistManager.getStatus(app));
      final Playlist loaded = Audio594687_PlaylistManager.getCurrentPlaylist();
      assertEquals("list", loaded.playlistId);
      assertEquals("Songs", loaded.title);
      assertEquals(FOLDER, loaded.folder);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
      assertEquals(list.items, loaded.items);
   }

   @Test
   public void handWrittenFileWithRemoteItemsLoads() throws IOException
   {
      // The file is one second old and no maximum age is given, so it loads.
      writeFile(System.currentTimeMillis() - 1000, "Radio", "Live");

      run(action("LOAD").putExtra(X + "FILENAME", FILE));

      assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
      final Playlist loaded = Audio594687_PlaylistManager.getCurrentPlaylist();
      assertEquals(2, loaded.size());
      // The type strings in the file map to item types: "STREAM" becomes STREAM and "LIVE" reports
      // isLive.
      assertEquals(AudioItem.AudioItemType.STREAM, loaded.getItem(0).type);
      assertEquals("https://example.invalid/a.mp3", loaded.getUriAt(0));
      assertTrue(loaded.getItem(1).type.isLive());
      assertEquals("Live", loaded.getItem(1).title);
   }

   @Test
   public void staleMissingCorruptAndUnsavedAreReported() throws IOException
   {
      writeFile(System.currentTimeMillis() - 2 * DAY, "Old", "Older");
      // A file two days old against a one-day maximum age is refused as STALE.
      run(action("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", DAY));
      run(action("LOAD").putExtra(X + "FILENAME", "none.json"));
      // Truncated JSON, so the load that follows reports ERROR_LOADING.
      write("{\"items\": [ {\"title\"");
      run(action("LOAD").putExtra(X + "FILENAME", FILE));
      // No playlist was ever loaded, so there is nothing to save and the save reports
      // ERROR_SAVING.
      run(action("SAVE").putExtra(X + "FILENAME", FILE));

      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
         "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"), broadcasts);
      assertNull(Audio594687_PlaylistManager.getCurrentPlaylist());
   }

   @Test
   public void expandKeepsTheFolderAndSaves() throws Exception
   {
      final Playlist.Builder builder = new Playlist.Builder("list", "Songs");
      builder.path = FOLDER;
      // The builder has a path and a default mode but no items, so every row has to come from the
      // expansion.
      builder.defaultMode = Playlist.PlaylistMode.SHUFFLE;
      Audio594687_PlaylistManager.setCurrentPlaylist(builder.build());

      run(expandIntent());

      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
      assertEquals(PlaylistManagerStatus.SAVED, Audio594687_PlaylistManager.getStatus(app));
      final Playlist expanded = Audio594687_PlaylistManager.getCurrentPlaylist();
      // The expansion fills the rows from the three resource arrays.
      assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), titles(expanded));
      assertEquals(FOLDER, expanded.folder);
      assertEquals(Playlist.PlaylistMode.SHUFFLE, expanded.playlistMode);
      // The builder's path is written to the file under the "folder" key.
      assertEquals(FOLDER, new JSONObject(read()).getString("folder"));
   }

   @Test
   public void cancelStopsLoadAndExpansion() throws IOException
   {
      writeFile(System.currentTimeMillis(), "One", "Two");
      Audio594687_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("list", "Songs").build());

      // All three intents are queued before a single pump. After the CANCEL, the load and the
      // expansion each report a cancelled error.
      app.startService(action("CANCEL"));
      app.startService(Audio594687_PlaylistManager.createLoadIntent(app, FILE));
      app.startService(expandIntent());
      Host.pump();

      assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
      // Neither job ran, so the empty playlist set above is still the current one.
      assertEquals(0, Audio594687_PlaylistManager.getCurrentPlaylist().size());
   }

   @Test
   public void advanceAndPreviousFollowRepeatAndShuffle()
   {
      final Playlist list = new Playlist.Builder("list", "Songs")
         .addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
            new String[]{"", "", ""}, new String[]{"LOCAL", "STREAM", "LIVE"}).build();
      list.setCurrentIndex(2);
      // At the last index, in the repeat mode the builder gives, a completed track does not
      // advance: the call returns false and the index stays at 2.
      assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
      assertEquals(2, list.getCurrentIndex());
      list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // ONE_TRACK returns true but stays on index 2.
      assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
      assertEquals(2, list.getCurrentIndex());
      list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      // ALL_TRACKS wraps a manual next from 2 to 0, and previous from 0 wraps back to 2.
      assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
      assertEquals(0, list.getCurrentIndex());
      list.moveToPrevious();
      assertEquals(2, list.getCurrentIndex());

      list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
      list.shuffle();
      final List<Integer> order = new ArrayList<>(list.shuffleOrder);
      // Sorting shows the shuffle order is a permutation of 0, 1, 2. The order kept in the copy is
      // then put back, so next and previous can be checked against it.
      Collections.sort(list.shuffleOrder);
      assertEquals(Arrays.asList(0, 1, 2), list.shuffleOrder);
      list.shuffleOrder = order;
      list.setCurrentIndex(order.get(0));
      list.advance(Playlist.AdvanceReason.MANUAL);
      assertEquals(order.get(1).intValue(), list.getCurrentIndex());
      list.moveToPrevious();
      assertEquals(order.get(0).intValue(), list.getCurrentIndex());

      // With fewer titles than files, here none for one file, addTracks adds no tracks.
      assertEquals(0, new Playlist.Builder("x", "y").addTracks(new String[]{"a"}, new String[0],
         new String[]{"d"}, new String[]{"LOCAL"}).build().size());
   }

   @Test
   public void screenShowsTheRowsOfTheSavedFile() throws IOException
   {
      writeFile(System.currentTimeMillis(), "Radio", "Live");

      final Audio594687 activity = Host.launch().get();

      // Launching loads the fresh file, so its two titles become the rows.
      assertEquals(Arrays.asList("Radio", "Live"), rows(activity));
      // A file that is not stale leaves the status SAVED after launch.
      assertEquals(PlaylistManagerStatus.SAVED, Audio594687_PlaylistManager.getStatus(app));
   }

   @Test
   public void refreshReExpandsAndRewritesTheFile() throws Exception
   {
      writeFile(System.currentTimeMillis(), "Radio", "Live");
      final Audio594687 activity = Host.launch().get();

      shadowOf(activity).clickMenuItem(R.id.refresh);
      final Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
      // While the refresh is pending, the refresh item carries an action view. The pump below
      // finishes the work and removes it.
      assertNotNull(MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.refresh)));
      Host.pump();

      assertNull(MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.refresh)));
      assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rows(activity));
      final JSONObject file = new JSONObject(read());
      assertEquals(FOLDER, file.getString("folder"));
      // Refreshing expands from the resource arrays and rewrites the file, so the third item is
      // the last resource track.
      assertEquals("Tone E", file.getJSONArray("items").getJSONObject(2).getString("title"));
   }

   @Test
   public void restartReloadsTheFileAndReExpandsItAfterADay() throws IOException
   {
      writeFile(System.currentTimeMillis(), "Radio", "Live");
      final ActivityController<Audio594687> controller = Host.launch();

      controller.pause().stop();
      Host.pump();
      // The file is replaced while the screen is stopped. On restart it is read again, and the new
      // titles appear.
      writeFile(System.currentTimeMillis(), "News", "Talk");
      controller.restart().resume();
      Host.pump();
      assertEquals(Arrays.asList("News", "Talk"), rows(controller.get()));

      controller.pause().stop();
      Host.pump();
      // The file is now a day and a minute old, so on restart the screen expands from resources
      // again and rewrites the file.
      writeFile(System.currentTimeMillis() - DAY - 60000, "News", "Talk");
      controller.restart().resume();
      Host.pump();
      assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), rows(controller.get()));
      assertTrue(read().contains("Tone A"));
   }

   private static Intent action(final String name)
   {
      // The intent names the manager class directly, so Host.pump hands it to that service.
      return new Intent(PM + "action." + name, null, RuntimeEnvironment.getApplication(),
         Audio594687_PlaylistManager.class);
   }

   private static Intent expandIntent()
   {
      // The four extras are resource ids of matching arrays: files, titles, descriptions and track
      // types. The save flag makes the service also write FILENAME once the expansion is done.
      return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio594687_track_files)
         .putExtra(X + "TITLES_RES_ID", R.array.Audio594687_track_titles)
         .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio594687_track_descriptions)
         .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio594687_track_types)
         .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
   }

   private void run(final Intent intent)
   {
      app.startService(intent);
      Host.pump();
   }

   /** A hand-written file of the screen's list: a STREAM and a LIVE item */
   private void writeFile(final long savedAt, final String first, final String second) throws IOException
   {
      // The id is the screen's class name, the one the screen's playlist uses. The first item is a
      // STREAM and the second is LIVE.
      write("{\"id\": \"" + Audio594687.class.getName() + "\", \"title\": \"Songs\", \"savedAt\": " + savedAt
         + ", \"folder\": \"" + FOLDER + "\", \"items\": ["
         + "{\"uri\": \"https://example.invalid/a.mp3\", \"title\": \"" + first + "\", \"type\": \"STREAM\"},"
         + "{\"uri\": \"https://example.invalid/live\", \"title\": \"" + second + "\", \"type\": \"LIVE\"}]}");
   }

   private void write(final String text) throws IOException
   {
      // MODE_PRIVATE replaces any earlier content of the file.
      try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
      {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      }
   }

   private String read() throws IOException
   {
      return new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
   }

   private static List<String> titles(final Playlist list)
   {
      final List<String> titles = new ArrayList<>();
      for (final AudioItem item : list.items)
      {
         titles.add(item.title);
      }
      return titles;
   }

   private static List<String> rows(final Audio594687 activity)
   {
      final RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
      // A RecyclerView only has row children after a layout pass, so a fixed 720 × 1280 size is
      // measured and laid out first. Only the rows that fit in that size are counted.
      recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
      recycler.layout(0, 0, 720, 1280);
      final List<String> rows = new ArrayList<>();
      for (int i = 0; i < recycler.getChildCount(); i++)
      {
         rows.add(((TextView)recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
      }
      return rows;
   }
}
