/*
 * Writes cache maps as a foreground IntentService: onStartCommand posts the notification for each
 * start before the intent is queued, and onHandleIntent then writes on the worker thread. The
 * static write() and notification() are also used by AudioCacheUpdater, which saves other cache
 * files the same way.
 */
package com.brameto.laguayutingtingoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file, in the
 * foreground, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
   private static final String BROADCAST = "com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.";
   private static final String EXTRA = "com.brameto.laguayutingtingoffline.extra.";

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // Each start came from startForegroundService, so each is answered with startForeground.
      startForeground(R.id.audio_cache_saver_notification, notification(this));
      // The same notification id is used for every start, so a later start replaces the
      // notification rather than adding one.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final String filename = intent.getStringExtra(EXTRA + "FILENAME");
      final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      // The result stays ERROR when no map is registered under the name or the write throws; SAVED
      // is set only after write() returns.
      String result = "ERROR";

      if (map != null)
      {
         try
         {
            write(this, filename, map);
            result = "SAVED";
         } catch (IOException e)
         {
         }
      }

      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).
         addCategory(Intent.CATEGORY_DEFAULT).
         putExtra(EXTRA + "FILENAME", filename));
   }

   static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException
   {
      // MODE_PRIVATE without append replaces the file's previous contents, so each save holds only
      // the map's current entries.
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
         context.openFileOutput(filename, Context.MODE_PRIVATE)));
      try
      {
         map.writeTo(out);
      } finally
      {
         // close() flushes the buffered stream; without it the last bytes could stay in the buffer
         // and the file would be cut short.
         out.close();
      }
   }

   // Posted to the channel "audio_cache", which AudioCacheService creates.
   static Notification notification(final Context context)
   {
      // Ongoing, so the notification stays while the service runs; the timestamp is hidden.
      return new NotificationCompat.Builder(context, "audio_cache").
         setContentTitle(context.getString(R.string.status_saving_cache)).
         setCategory(Notification.CATEGORY_SERVICE).
         setSmallIcon(android.R.drawable.stat_sys_download_done).
         setOngoing(true).
         setShowWhen(false).
         build();
   }
}
