/*
 * Drives the audio cache the way the app does, through the context menu of the Audio594687 screen
 * and through intents to AudioCacheService and FileDownloader. It checks the cached files, the
 * cache entries and the saved cache file. setUp starts a local HTTP server on a free port and
 * writes a playlist whose three STREAM rows are a.mp3, slow.mp3 and page.mp3, so rows 0, 1 and 2
 * of the menu pick them. Work finishes on other threads, so each test polls with await until its
 * condition holds or about ten seconds pass.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through the screen's context menu and the services' intents, against a small
 * HTTP server: a.mp3 is audio, slow.mp3 sends a little and then waits, page.mp3 is a web page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
   /**
    * These are the cache file the service saves to and the older cache file of the screen that it
    * merges at start.
    */
   private static final String MAIN = "audio_cache.dat";
   private static final String OLD = "Audio594687_cache.dat";
   /**
    * Prefixes of the action, broadcast and extra names the services use; the tests build their
    * intents from these strings.
    */
   private static final String C = "com.brameto.laguayutingtingoffline.AudioCache.";
   private static final String D = "com.brameto.laguayutingtingoffline.FileDownloader.";
   private static final String X = "com.brameto.laguayutingtingoffline.extra.";

   private final Context app = RuntimeEnvironment.getApplication();
   /**
    * Filled with seed 7 in setUp, so every run serves the same 40000 bytes as a.mp3 and compares
    * the cached copy against them.
    */
   private final byte[] audio = new byte[40000];
   /**
    * Keeps the slow handler writing until tearDown counts it down.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   private HttpServer server;
   private String base;

   @Before
   public void setUp() throws Exception
   {
      Host.install();
      // Registering null for both cache files leaves no map in memory from an earlier test, the
      // same step the restart test takes.
      AudioCacheService.registerCacheMap(MAIN, null);
      AudioCacheService.registerCacheMap(OLD, null);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      new Random(7).nextBytes(audio);

      // Port 0 lets the system choose a free port, and base is built from the port actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", audio, false));
      server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", audio, true));
      server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
      // A cached pool lets the endless slow.mp3 reply run while other requests are still answered.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

      final JSONArray items = new JSONArray();
      for (final String name : new String[] {"a.mp3", "slow.mp3", "page.mp3"})
      {
         items.put(new JSONObject().put("uri", base + name).put("title", name).put("type", "STREAM"));
      }
      // The playlist file the screen loads holds the three items in row order and is saved just
      // now.
      try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio594687_playlist.json")))
      {
         out.write(new JSONObject().put("id", Audio594687.class.getName()).put("title", "Cache")
            .put("savedAt", System.currentTimeMillis()).put("items", items).toString().getBytes("UTF-8"));
      }
   }

   @After
   public void tearDown()
   {
      // Releasing the latch first ends any slow.mp3 loop before the server is stopped without
      // delay.
      release.countDown();
      server.stop(0);
   }

   @Test
   public void downloadCachesTheFileAndSavesTheCache() throws Exception
   {
      // The file must land in the cache map's directory with the served bytes, and the saved cache
      // must report it cached.
      download(Host.launch().get());

      final CacheItem item = item("a.mp3");
      assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
      assertEquals(new File(cache().cacheMap.getDirectory()), new File(item.cachePath).getParentFile());
      assertArrayEquals(audio, Files.readAllBytes(new File(item.cachePath).toPath()));
      assertTrue(AudioCacheLoader.read(app, MAIN).isCached(base + "a.mp3"));

      // asked again, the cached file is reported and the service stays out of the foreground
      assertTrue(cache().downloadSimple(base + "a.mp3"));
      assertTrue(shadowOf(cache()).isForegroundStopped());
   }

   @Test
   public void deleteDownloadRemovesTheFileAndUncachesTheEntry()
   {
      final Audio594687 activity = Host.launch().get();
      download(activity);
      final String path = item("a.mp3").cachePath;

      // Once the track is cached, the row no longer offers Download but does offer Delete
      // download.
      assertFalse(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_download));
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_delete_download));
      await(() -> !new File(path).exists() && !item("a.mp3").stored);
      assertEquals(CacheItem.CacheState.READY, item("a.mp3").state);
   }

   @Test
   public void aDeleteThatEndsAfterTheServiceIsDestroyedStillUncachesTheEntry()
   {
      download(Host.launch().get());
      final String path = item("a.mp3").cachePath;

      // onDestroy runs right after the delete is asked for, so the file removal and the uncaching
      // must finish without the service.
      assertTrue(cache().delete(base + "a.mp3"));
      cache().onDestroy();
      await(() -> !new File(path).exists());
      assertFalse(AudioCacheService.getCacheMap(MAIN).isCached(base + "a.mp3"));
   }

   @Test
   public void cancelDownloadStopsASlowReply()
   {
      final Audio594687 activity = Host.launch().get();
      // slow.mp3 never ends on its own, so only the cancel takes the entry out of DOWNLOADING; no
      // stored flag and no partial file may remain.
      assertTrue(Host.pickFromContextMenu(activity, 1, R.string.audio_context_menu_download));
      await(() -> item("slow.mp3").state == CacheItem.CacheState.DOWNLOADING);

      assertTrue(Host.pickFromContextMenu(activity, 1, R.string.audio_context_menu_cancel_download));
      await(() -> item("slow.mp3").state == CacheItem.CacheState.CANCELLED);
      assertFalse(item("slow.mp3").stored);
      assertFalse(new File(item("slow.mp3").cachePath).exists());
   }

   @Test
   public void aWebPageReplyEndsInErrorWithNothingCached()
   {
      final Audio594687 activity = Host.launch().get();
      // page.mp3 answers 200 with a text/html type, and the download must end in ERROR without
      // keeping the page.
      assertTrue(Host.pickFromContextMenu(activity, 2, R.string.audio_context_menu_download));

      await(() -> item("page.mp3").state == CacheItem.CacheState.ERROR);
      assertFalse(item("page.mp3").stored);
      assertFalse(new File(item("page.mp3").cachePath).exists());
   }

   @Test
   public void theCacheReloadsFromItsFileOnTheNextStart()
   {
      final ActivityController<Audio594687> first = Host.launch();
      download(first.get());
      // The first screen is taken down fully before the map in memory is dropped, so only the
      // saved MAIN file can bring the entry back.
      first.pause().stop().destroy();

      // the next start of the app: new services, nothing in memory
      AudioCacheService.registerCacheMap(MAIN, null);
      Host.install();
      Host.launch();
      await(() -> item("a.mp3").stored);
   }

   @Test
   public void anOldCacheFileOfTheScreenIsMergedAndDeletedAtStart() throws Exception
   {
      // A real file and an old map pointing to it, written under OLD.
      final String path = cachedFile("a.mp3", true);
      final AudioCacheMap old = new AudioCacheMap(null);
      old.setPath(base + "a.mp3", path);
      old.setCached(base + "a.mp3", true);
      AudioCacheSaver.write(app, OLD, old);

      Host.launch();
      // The merge keeps the old entry's path and deletes OLD, and afterwards the service treats
      // OLD as not found.
      await(() -> item("a.mp3").stored && !app.getFileStreamPath(OLD).exists());
      assertEquals(path, item("a.mp3").cachePath);
      assertTrue(AudioCacheService.isNotFound(app, OLD));
   }

   @Test
   public void onRestartOnlyEntriesWhoseFileIsMissingAreUncached() throws Exception
   {
      final AudioCacheMap saved = new AudioCacheMap(null);
      for (final String name : new String[] {"a.mp3", "slow.mp3"})
      {
         // a.mp3 gets a file on disk and slow.mp3 only a path, yet both are saved as cached.
         saved.setPath(base + name, cachedFile(name, name.equals("a.mp3")));
         saved.setCached(base + name, true);
      }
      AudioCacheSaver.write(app, MAIN, saved);

      final ActivityController<Audio594687> screen = Host.launch();
      await(() -> cache().hasItem(base + "slow.mp3"));
      // The restart makes slow.mp3, whose file is missing, lose its stored flag while a.mp3 keeps
      // it.
      screen.pause().stop().restart().start().resume();
      await(() -> !item("slow.mp3").stored);
      assertTrue(item("a.mp3").stored);
   }

   @Test
   public void saveCacheOnlyIfChangedWritesOnlyAfterAChange() throws Exception
   {
      final Intent save = new Intent(C + "action.SAVE_CACHE", null, app, AudioCacheService.class)
         .putExtra(X + "FILENAME", MAIN).putExtra(X + "ONLY_IF_CHANGED", true);
      app.startService(save);
      // Nothing has changed yet, so the ONLY_IF_CHANGED save must not create MAIN.
      Host.pump();
      assertFalse(app.getFileStreamPath(MAIN).exists());

      app.startService(new Intent(C + "action.DOWNLOAD", null, app, AudioCacheService.class)
         .putExtra(X + "FROM_URI", base + "page.mp3"));
      // A failed download is a change, so the second save must write it, and reading MAIN back
      // shows ERROR.
      await(() -> item("page.mp3").state == CacheItem.CacheState.ERROR);
      app.startService(save);
      Host.pump();
      assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.read(app, MAIN).getState(base + "page.mp3"));
   }

   @Test
   public void aCancelStopsOnlyTheRequestsMadeBeforeIt() throws Exception
   {
      final List<String> replies = new ArrayList<>();
      final IntentFilter filter = new IntentFilter(D + "broadcast.DOWNLOADED");
      filter.addAction(D + "broadcast.CANCELLED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            // Each reply is recorded as the broadcast name without its prefix, followed by the
            // request's timestamp.
            replies.add(intent.getAction().substring(D.length()) + " " + intent.getLongExtra(X + "TIMESTAMP", 0));
         }
      }, filter);

      // The cancel, stamped 2000, is sent before both downloads; the download stamped 1000 is
      // older and must be cancelled, while the one stamped 3000 is newer and must complete.
      app.startService(new Intent(D + "action.CANCEL", null, app, FileDownloader.class)
         .putExtra(X + "FROM_URI", base + "a.mp3").putExtra(X + "TIMESTAMP", 2000L));
      for (final long timestamp : new long[] {1000L, 3000L})
      {
         app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + "a.mp3")
            .putExtra(X + "TO_PATH", cachedFile("a.mp3", false)).putExtra(X + "TIMESTAMP", timestamp));
      }
      await(() -> replies.size() == 2);
      assertEquals(Arrays.asList("broadcast.CANCELLED 1000", "broadcast.DOWNLOADED 3000"), replies);
   }

   @Test
   public void downloadAndPlayPlaysTheCachedFile()
   {
      // Every source the player opens reports a duration of 3000 ms.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
      final Audio594687 activity = Host.launch().get();
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_download_and_play));

      final AudioService player = Host.service(AudioService.class);
      await(() -> player.getState() == AudioService.PlayerState.Playing);
      assertTrue(item("a.mp3").stored);
      // The player is playing while the entry is stored and not streaming, which shows that it
      // plays the cached file.
      assertFalse(player.isStreaming());
   }

   @Test
   public void theMenuPlaysPausesAndResumesTheTrack()
   {
      // A 60000 ms track keeps playing long enough to be paused and resumed.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      final Audio594687 activity = Host.launch().get();
      final AudioService player = Host.service(AudioService.class);

      // Pause is not offered before the track plays; after that, play, pause and resume each lead
      // to the state awaited next.
      assertFalse(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_pause));
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_play));
      await(() -> player.isPlaying());
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_pause));
      await(() -> player.isPaused());
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_resume));
      await(() -> player.isPlaying());
   }

   /** slow: a little every 50 ms, without end, until the test is over */
   private void reply(final HttpExchange exchange, final String type, final byte[] body, final boolean slow)
      throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", type);
      // A length of 0 makes the server send a chunked body with no set length, which the slow
      // reply needs because it never finishes; the others send their exact length.
      exchange.sendResponseHeaders(200, slow ? 0 : body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         do
         {
            // The slow reply writes the first 100 bytes again every 50 ms until release is counted
            // down, when await returns true and ends the loop.
            out.write(body, 0, slow ? 100 : body.length);
            out.flush();
         } while (slow && !release.await(50, TimeUnit.MILLISECONDS));
      } catch (final InterruptedException e)
      {
         // Restores the interrupt flag for the server's thread.
         Thread.currentThread().interrupt();
      }
   }

   private String cachedFile(final String name, final boolean present) throws IOException
   {
      // The file sits in the directory that a fresh AudioCacheMap reports, where the first test
      // finds the service's cached files.
      final File file = new File(new AudioCacheMap(null).getDirectory(), name);
      file.getParentFile().mkdirs();
      // With present false only the path is returned and no file is written, giving a cached entry
      // whose file is missing.
      if (present)
      {
         Files.write(file.toPath(), audio);
      }
      return file.getPath();
   }

   /** Downloads a.mp3 through the first row's menu, until it is cached and the cache saved */
   private void download(final Audio594687 activity)
   {
      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_download));
      // Waits for both the stored entry and the saved MAIN file, so callers can rely on either.
      await(() -> item("a.mp3").stored && app.getFileStreamPath(MAIN).exists());
   }

   private static AudioCacheService cache()
   {
      return Host.service(AudioCacheService.class);
   }

   private CacheItem item(final String name)
   {
      return cache().getItem(base + name);
   }

   private static void await(final BooleanSupplier done)
   {
      // At most 400 rounds of 25 ms, about ten seconds; the final pump and check make a timeout
      // fail as an assertion.
      for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
      {
         Host.pump();
         Host.sleep(25);
      }
      Host.pump();
      assertTrue(done.getAsBoolean());
   }
}
