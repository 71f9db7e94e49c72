/*
 * Robolectric tests of setting a track as notification sound, alarm or ringtone. Some tests drive
 * it through the launched activity's context menu; others start SetRingtoneService directly with
 * an audio item and a ringtone type. Each test reads the outcome back through RingtoneManager's
 * default uri for the type, the media row behind that uri (its _data file, flags, title and mime
 * type), and the local broadcasts the service sends, which setUp collects into replies in arrival
 * order. Storage state, the WRITE_SETTINGS app op and the storage permission are set on
 * Robolectric shadows. The stream tests also start a loopback HttpServer and register an
 * AudioCacheMap under "audio_cache.dat", which they unregister in a finally block.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
   /**
    * Prefix that the service's action and extra names are built from: "RINGTONE_SET", "ERROR",
    * "MESSAGE", "AUDIO_ITEM" and "RINGTONE_TYPE" are appended to it.
    */
   private static final String S = "com.brameto.laguayutingtingoffline.SetRingtoneService.";
   /**
    * Asset of the first row; the copy made from that row must match these bytes exactly.
    */
   private static final String TONE_A = "Audio594687/playlist_1034322_804629_594687/tone_a.ogg";

   private Application app;
   /**
    * Broadcasts in the order they arrived; index i in the first test belongs to the i-th menu
    * entry. This works because JUnit builds a fresh instance, and so an empty list, for each test
    * method.
    */
   private final List<Intent> replies = new ArrayList<>();

   @Before
   public void setUp()
   {
      Host.install();
      app = RuntimeEnvironment.getApplication();
      // Storage starts out mounted; the unmounted test switches it off only after launch.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Only the two reply actions are registered, so replies holds nothing but the service's
      // results.
      final IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
      filter.addAction(S + "ERROR");
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            replies.add(intent);
         }
      }, filter);
   }

   @Test
   public void eachSoundEntryCopiesTheLocalTrackAndMakesItTheDefault() throws IOException
   {
      // Settings writing is allowed and storage is granted up front, so no permission dialog comes
      // between the menu pick and the service.
      writeSettings(true);
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      final Audio594687 activity = Host.launch().get();
      // entries, types, folders and flags are parallel arrays. For example, index 1 pairs the
      // alarm entry with TYPE_ALARM, the Alarms folder and the is_alarm column.
      final int[] entries = {R.string.audio_context_menu_notification_sound,
         R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_ringtone};
      final int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM,
         RingtoneManager.TYPE_RINGTONE};
      final String[] folders = {Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS,
         Environment.DIRECTORY_RINGTONES};
      final String[] flags = {"is_notification", "is_alarm", "is_ringtone"};

      for (int i = 0; i < entries.length; i++)
      {
         assertTrue(Host.pickFromContextMenu(activity, 0, entries[i]));

         final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
         // The default uri points at a media row whose _data column is the path of the copy on
         // external storage.
         final File copy = new File(column(uri, "_data"));
         assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
         assertArrayEquals(read(app.getAssets().open(TONE_A)), read(new FileInputStream(copy)));
         // The flag column is read back as text, so a set flag reads "1".
         assertEquals("1", column(uri, flags[i]));
         assertEquals("Tone A", column(uri, "title"));
         // Each pick adds exactly one RINGTONE_SET broadcast, so the i-th reply belongs to the
         // i-th entry.
         assertEquals(S + "RINGTONE_SET", replies.get(i).getAction());
      }
   }

   @Test
   public void unmountedStorageToastsAndCopiesNothing()
   {
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      final Audio594687 activity = Host.launch().get();
      // Storage is unmounted only after launch, so the activity starts normally and only the set
      // request meets the missing storage.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound));

      // The toast is the format string filled in with the sound's display name.
      assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
         activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
      assertTrue(replies.isEmpty());
      // list() gives null when the folder was never created; both null and an empty folder count
      // as nothing copied.
      final String[] copies = new File(Environment.getExternalStorageDirectory(),
         Environment.DIRECTORY_NOTIFICATIONS).list();
      assertTrue(copies == null || copies.length == 0);
   }

   /**
    * Through the settings confirm, the system screen and back, then, after an earlier refusal, the
    * storage rationale and the request, refused again
    */
   @Test
   public void refusedStoragePermissionStartsNothing()
   {
      // With WRITE_SETTINGS off, the pick asks for it first. A true rationale flag stands for the
      // earlier refusal, so the storage explanation is shown before the request.
      writeSettings(false);
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
         Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
      final Audio594687 activity = Host.launch().get();
      final ShadowActivity screen = shadowOf(activity);

      assertTrue(Host.pickFromContextMenu(activity, 0, R.string.audio_context_menu_alarm_sound));
      confirm(activity, R.string.write_settings_permission_request);
      // Confirming the settings dialog starts the system's write-settings screen for a result.
      final Intent settings = screen.getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      // The op is turned on before the result comes back, as the switch on that screen would do.
      // The flow then moves on to the storage permission.
      writeSettings(true);
      screen.receiveResult(settings, 0, null);
      confirm(activity, R.string.file_save_permission_request);

      final ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
      assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      // Robolectric does not answer permission requests itself, so the refusal is delivered with
      // the request code it recorded.
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
         new int[]{PackageManager.PERMISSION_DENIED});
      Host.pump();

      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
      assertTrue(replies.isEmpty());
   }

   /** A STREAM track is copied from the audio cache when it holds it, else fetched from its uri */
   @Test
   public void streamTrackComesFromTheCacheElseFromItsUri() throws IOException
   {
      // The server answers "fetched" and the cached file holds "cached", so the copy's text shows
      // which source the service used.
      final HttpServer server = serve("fetched".getBytes());
      // The server was bound to port 0, so the real port is read back from its address.
      final String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
      final File cached = File.createTempFile("cached", ".mp3");
      write(cached, "cached".getBytes());
      // Maps the uri to the temp file and marks it cached; the test expects the service to consult
      // the map registered under this name.
      final AudioCacheMap cache = new AudioCacheMap(null);
      cache.setPath(uri, cached.getPath());
      cache.setCached(uri, true);
      AudioCacheService.registerCacheMap("audio_cache.dat", cache);
      try
      {
         setStream(uri, RingtoneManager.TYPE_RINGTONE);
         // The same uri, now marked not cached, is set as the alarm, so this copy has to come from
         // the server.
         cache.setCached(uri, false);
         setStream(uri, RingtoneManager.TYPE_ALARM);
      } finally
      {
         // Runs even when a step throws, so neither the registered map nor the server outlives the
         // test.
         AudioCacheService.registerCacheMap("audio_cache.dat", null);
         server.stop(0);
      }

      assertEquals("cached", copyOf(RingtoneManager.TYPE_RINGTONE));
      assertEquals("fetched", copyOf(RingtoneManager.TYPE_ALARM));
      // A stream fetched from a .mp3 uri is recorded as audio/mpeg.
      assertEquals("audio/mpeg", column(RingtoneManager.getActualDefaultRingtoneUri(app,
         RingtoneManager.TYPE_ALARM), "mime_type"));
   }

   @Test
   public void failedFetchRepliesErrorAndSetsNothing() throws IOException
   {
      // With a null body, every path gets 404, so the fetch fails.
      final HttpServer server = serve(null);
      try
      {
         setStream("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3",
            RingtoneManager.TYPE_NOTIFICATION);
      } finally
      {
         server.stop(0);
      }

      assertEquals(1, replies.size());
      assertEquals(S + "ERROR", replies.get(0).getAction());
      // Only checks that the error message names the uri's file, not the rest of its wording.
      assertTrue(replies.get(0).getStringExtra(S + "MESSAGE").contains("gone.mp3"));
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
   }

   /**
    * Checks that the latest dialog shows the expected message, then presses its positive button.
    */
   private static void confirm(final Audio594687 activity, final int message)
   {
      // The cast fails the test if the latest dialog is not the support AlertDialog.
      final android.support.v7.app.AlertDialog dialog =
         (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
      assertEquals(activity.getString(message),
         ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Host.pump();
   }

   /** The system settings screen's switch: the WRITE_SETTINGS app op that canWrite reads */
   private void writeSettings(final boolean allowed)
   {
      // The refused state is MODE_ERRORED, not MODE_IGNORED.
      shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
         Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /**
    * Starts the service directly with a STREAM item titled "Song", bypassing the activity and its
    * permission flow.
    */
   private void setStream(final String uri, final int type)
   {
      final AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
      builder.uri = uri;
      builder.title = "Song";
      builder.type = AudioItem.AudioItemType.STREAM;
      app.startService(new Intent(app, SetRingtoneService.class)
         .putExtra(S + "AUDIO_ITEM", builder.build())
         .putExtra(S + "RINGTONE_TYPE", type));
      Host.pump();
   }

   /** Serves body at /song.mp3; null answers 404 */
   private static HttpServer serve(final byte[] body) throws IOException
   {
      final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The "/" context matches every path, so /song.mp3 and /gone.mp3 get the same handling.
      server.createContext("/", exchange ->
      {
         // A length of -1 sends headers with no body. For the body "fetched" this is status 200
         // with length 7.
         exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
         if (body != null)
         {
            exchange.getResponseBody().write(body);
         }
         exchange.close();
      });
      server.start();
      return server;
   }

   /**
    * Returns the text of the file behind the current default for the type.
    */
   private String copyOf(final int type) throws IOException
   {
      final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      return new String(read(new FileInputStream(column(uri, "_data"))));
   }

   /**
    * Queries a single column of the row at uri. It asserts that the row exists, so a missing row
    * fails instead of yielding null.
    */
   private String column(final Uri uri, final String name)
   {
      try (Cursor cursor = app.getContentResolver().query(uri, new String[]{name}, null, null, null))
      {
         assertTrue(cursor.moveToFirst());
         return cursor.getString(0);
      }
   }

   /**
    * Reads to end of stream in 8 KB chunks, closes the stream and returns all the bytes.
    */
   private static byte[] read(final InputStream in) throws IOException
   {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) != -1; )
      {
         out.write(buffer, 0, count);
      }
      in.close();
      return out.toByteArray();
   }

   private static void write(final File file, final byte[] bytes) throws IOException
   {
      try (OutputStream out = new FileOutputStream(file))
      {
         out.write(bytes);
      }
   }
}
