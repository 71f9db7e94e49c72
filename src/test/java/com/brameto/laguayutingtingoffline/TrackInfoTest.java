/*
 * Robolectric tests of a row's Track info menu entry. The pick shows a progress dialog (id 3)
 * while a task gathers the info, then a managed dialog (id 2) with the title, any status of a live
 * stream, and the description. Each test writes its own playlist JSON into the app's files before
 * launch and feeds file titles through ShadowMediaMetadataRetriever. Live rows point at a loopback
 * HttpServer whose /7.html status page, request count and release latch the tests control from the
 * test thread while the server answers on its own.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
   // Robolectric's ShadowActivity differs from the framework in managed dialogs: showDialog prepares
   // only a new dialog, removeDialog only forgets it (so a closed progress dialog is one no longer
   // known by id 3), and a recreate restores none.

   private static final String FOLDER = "Audio594687/playlist_1034322_804629_594687";
   /**
    * For the live test, fields 1, 3, 4, 5 and 6 show as 12 listeners, peak 30, max 100, 9 unique
    * and 128 kbps. The text after them is the song title, including its own comma.
    */
   private static final String PAGE = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";

   private HttpServer server;
   /**
    * Counts hits on /7.html; atomic because the handler runs on the server's thread.
    */
   private final AtomicInteger requests = new AtomicInteger();
   /**
    * volatile because the server thread reads whatever page the test thread last set.
    */
   private volatile String page = PAGE;
   /**
    * A count of 0 lets every reply through at once. A test that swaps in a latch of 1 holds
    * replies until it counts down.
    */
   private volatile CountDownLatch gate = new CountDownLatch(0);

   @Before
   public void setUp() throws Exception
   {
      Host.install();
      // an asset's descriptor is known by its offset in the package
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Live rows use a uri on this host and port; the tests expect the status request to land on
      // this context.
      server.createContext("/7.html", exchange ->
      {
         requests.incrementAndGet();
         try
         {
            gate.await();
         } catch (InterruptedException e)
         {
            // Restores the interrupt flag and still answers, so the client is not left hanging.
            Thread.currentThread().interrupt();
         }
         final byte[] body = page.getBytes("UTF-8");
         exchange.sendResponseHeaders(200, body.length);
         // Closing the response body ends the exchange.
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      server.start();
   }

   @After
   public void tearDown()
   {
      server.stop(0);
   }

   @Test
   public void localRowShowsTheSongTitleOfItsAsset() throws Exception
   {
      final Audio594687 activity = Host.launch().get();
      // Opening the asset's descriptor yields its start offset, the key the transform produces for
      // it.
      try (AssetFileDescriptor file = activity.getAssets().openFd(FOLDER + "/tone_a.ogg"))
      {
         ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + file.getStartOffset()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning tune");
      }

      final View info = trackInfo(activity, 0);

      // The row's title and the file's title are joined by a blank line.
      assertEquals("Tone A\n\nMorning tune", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals("A plain tone in A, three seconds", text(info, R.id.description_text));
   }

   @Test
   public void remoteFileShowsTheRetrieversTitleAndAnUntaggedOneOnlyItsOwn() throws Exception
   {
      final String uri = "http://127.0.0.1:" + port() + "/song.mp3";
      // The second uri differs only by a query string and has no metadata, so only the row's own
      // title shows.
      writePlaylist(item(uri, "Remote", "STREAM"), item(uri + "?plain", "Plain", "STREAM"));
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening tune");
      final Audio594687 activity = Host.launch().get();

      assertEquals("Remote\n\nEvening tune", text(trackInfo(activity, 0), R.id.title_text));
      ShadowDialog.getLatestDialog().dismiss();
      activity.removeDialog(2); // so that Robolectric prepares it anew
      assertEquals("Plain", text(trackInfo(activity, 1), R.id.title_text));
   }

   @Test
   public void liveRowShowsTheStatusPageAndKeepsItOnRotation() throws Exception
   {
      writePlaylist(item("http://127.0.0.1:" + port() + "/stream", "Radio", "LIVE"));
      final ActivityController<Audio594687> controller = Host.launch();

      View info = trackInfo(controller.get(), 0);
      assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
      assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
         + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

      // Kept so the test can show that a new dialog is built after the recreate.
      final Dialog before = ShadowDialog.getLatestDialog();
      controller.recreate();
      Host.pump();
      controller.get().showDialog(2); // what the framework's restore of managed dialogs does
      assertNotSame(before, ShadowDialog.getLatestDialog());
      info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
      assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
      assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
   }

   @Test
   public void liveRowWithTheServerDownShowsTitleAndDescriptionOnly() throws Exception
   {
      writePlaylist(item("http://127.0.0.1:" + port() + "/stream", "Radio", "LIVE"));
      server.stop(0);
      final Audio594687 activity = Host.launch().get();

      final View info = trackInfo(activity, 0);

      assertEquals("Radio", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
      assertEquals("About Radio", text(info, R.id.description_text));
   }

   @Test
   public void aStatusPageOfAnotherFormIsNotAskedForAgain() throws Exception
   {
      // A page not in the status form yields no status. Switching back to PAGE later, while the
      // request count stays at 1, shows that the second open did not ask the server again.
      page = "<html><body>Not a status line</body></html>";
      writePlaylist(item("http://127.0.0.1:" + port() + "/stream", "Radio", "LIVE"));
      final Audio594687 activity = Host.launch().get();

      assertEquals("Radio", text(trackInfo(activity, 0), R.id.title_text));
      ShadowDialog.getLatestDialog().dismiss();
      activity.removeDialog(2);
      page = PAGE;
      assertEquals("Radio", text(trackInfo(activity, 0), R.id.title_text));
      assertEquals(1, requests.get());
   }

   @Test
   public void missingAssetClosesTheProgressDialog() throws Exception
   {
      writePlaylist(item("missing.ogg", "Gone", "LOCAL"));
      final Audio594687 activity = Host.launch().get();

      // The latest dialog is still the progress dialog object, but it is no longer known by id 3.
      assertTrue(openTrackInfo(activity, 0) instanceof ProgressDialog);
      assertNull(shadowOf(activity).getDialogById(3));
      assertNull(shadowOf(activity).getDialogById(2));
   }

   @Test
   public void aLocalRequestRestoredBeforeTheSavedPlaylistLoadsClosesTheProgressDialog() throws Exception
   {
      writePlaylist(item("tone_a.ogg", "Tone A", "LOCAL"));
      final ActivityController<Audio594687> controller = Host.launch();

      // the asset's task waits behind this one, so the request is still pending at the recreate
      final CountDownLatch held = new CountDownLatch(1);
      // SERIAL_EXECUTOR runs one task at a time, so the pick's task cannot start until this one
      // ends, on held or after 30 seconds.
      AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> held.await(30, TimeUnit.SECONDS)));
      showMenuAndPick(controller.get(), 0);
      controller.recreate();
      controller.get().showDialog(3); // the framework's restore of the managed progress dialog
      // Releasing only after the recreate makes the task finish against the new activity, whose
      // restored progress dialog must be closed.
      held.countDown();
      Host.pump();
      assertNull(shadowOf(controller.get()).getDialogById(3));
   }

   @Test
   public void cancellingTheProgressDialogDropsTheResult() throws Exception
   {
      // A latch of 1 holds the server's reply, so the cancel happens while the request is in
      // flight.
      gate = new CountDownLatch(1);
      writePlaylist(item("http://127.0.0.1:" + port() + "/stream", "Radio", "LIVE"));
      final Audio594687 activity = Host.launch().get();

      final Dialog progress = showMenuAndPick(activity, 0);
      // Waits up to 2000 × 5 ms, or 10 seconds, for the request to reach the server.
      for (int wait = 0; requests.get() == 0 && wait < 2000; wait++)
      {
         Host.sleep(5);
      }
      progress.cancel();
      gate.countDown();
      Host.pump();

      assertEquals(1, requests.get());
      assertFalse(progress.isShowing());
      assertNull(shadowOf(activity).getDialogById(3));
      assertNull(shadowOf(activity).getDialogById(2));
   }

   private int port()
   {
      return server.getAddress().getPort();
   }

   /**
    * Builds one playlist item as JSON text with the description "About " plus the title. Values go
    * in unescaped, so they must not contain quotes or backslashes.
    */
   private static String item(final String uri, final String title, final String type)
   {
      return "{\"uri\": \"" + uri + "\", \"title\": \"" + title + "\", \"description\": \"About " + title
         + "\", \"type\": \"" + type + "\"}";
   }

   /**
    * Writes Audio594687_playlist.json into the app's private files, with this activity's class
    * name as id, FOLDER as folder and the current time as savedAt. The tests write it before
    * launch so the activity finds it.
    */
   private static void writePlaylist(final String... items) throws Exception
   {
      final Context app = RuntimeEnvironment.getApplication();
      try (FileOutputStream out = app.openFileOutput("Audio594687_playlist.json", Context.MODE_PRIVATE))
      {
         out.write(("{\"id\": \"" + Audio594687.class.getName() + "\", \"title\": \"Songs\", \"folder\": \""
            + FOLDER + "\", \"savedAt\": " + System.currentTimeMillis() + ", \"items\": ["
            + String.join(",", items) + "]}").getBytes("UTF-8"));
      }
   }

   /** Picks Track info in a row's context menu; returns the dialog shown after the task ran. */
   private static Dialog openTrackInfo(final Audio594687 activity, final int row)
   {
      showMenuAndPick(activity, row);
      Host.pump();
      return ShadowDialog.getLatestDialog();
   }

   /**
    * A long click opens the row's context menu as an AlertDialog. Item 0 is picked, and the main
    * looper is idled so the resulting dialog is the latest one when it is returned.
    */
   private static Dialog showMenuAndPick(final Audio594687 activity, final int row)
   {
      final RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      list.getChildAt(row).performLongClick();
      final Dialog menu = ShadowDialog.getLatestDialog();
      shadowOf(((android.app.AlertDialog)menu).getListView()).performItemClick(0);
      shadowOf(android.os.Looper.getMainLooper()).idle();
      return ShadowDialog.getLatestDialog();
   }

   /**
    * Fails unless the opened dialog is showing and contains the info scroll view.
    */
   private static View trackInfo(final Audio594687 activity, final int row)
   {
      final Dialog dialog = openTrackInfo(activity, row);
      assertTrue(dialog.isShowing());
      final View info = dialog.findViewById(R.id.scrollview);
      assertNotNull(info);
      return info;
   }

   private static String text(final View info, final int id)
   {
      return ((TextView)info.findViewById(id)).getText().toString();
   }
}
