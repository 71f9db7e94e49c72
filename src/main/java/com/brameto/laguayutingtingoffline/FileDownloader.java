/*
 * Runs every command on one single-thread executor, so downloads happen one at a time in arrival
 * order, each followed by a stopSelf(startId) task. A cancel is applied at once on the calling
 * thread. It records the latest cancel time per uri in cancels and, under the same lock, flags the
 * running request through currentCancelled. download checks the record before starting, polls the
 * flag after each read, and deletes any partly written file.
 */
package com.brameto.laguayutingtingoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries the extras of
 * its request. A CANCEL for a uri stops each request for it made up to the cancel's TIMESTAMP,
 * whether it is running or still waiting.
 */
public class FileDownloader extends Service
{
   private static final String ACTION_CANCEL = "com.brameto.laguayutingtingoffline.FileDownloader.action.CANCEL";
   private static final String BROADCAST = "com.brameto.laguayutingtingoffline.FileDownloader.broadcast.";
   private static final String EXTRA = "com.brameto.laguayutingtingoffline.extra.";
   /**
    * Minimum milliseconds between PROGRESS broadcasts; the first chunk always reports because
    * lastProgress starts at 0.
    */
   private static final long PROGRESS_INTERVAL = 500L;

   private LocalBroadcastManager broadcastManager;
   private ExecutorService worker;

   // uri -> time of the latest cancel for it
   private final Map<String, Long> cancels = new HashMap<String, Long>();
   /**
    * The request the worker is downloading, or null; read and written only while holding cancels.
    */
   private Intent current;
   /**
    * Volatile because cancel sets it on the calling thread while the worker polls it between
    * reads.
    */
   private volatile boolean currentCancelled;

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
      worker = Executors.newSingleThreadExecutor();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // A cancel is not queued, so it can reach a download that is running; one without TIMESTAMP
      // uses the current time.
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
         cancel(intent.getStringExtra(EXTRA + "FROM_URI"),
            intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
      } else
      {
         worker.execute(new Runnable()
         {
            @Override
            public void run()
            {
               download(intent);
            }
         });
      }

      // Like an IntentService, the service stops once the last command it was given is done.
      worker.execute(new Runnable()
      {
         @Override
         public void run()
         {
            // stopSelf(startId) stops only if no later command has arrived, so a queue still
            // holding work keeps the service alive.
            stopSelf(startId);
         }
      });
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(final Intent intent)
   {
      return null;
   }

   @Override
   public void onDestroy()
   {
      // shutdown still runs the tasks already queued but takes no new ones.
      worker.shutdown();
      super.onDestroy();
   }

   /**
    * The running download sees the cancel at its next read, and waiting ones when their turn
    * comes.
    */
   private void cancel(final String uri, final long timestamp)
   {
      synchronized (cancels)
      {
         final Long previous = cancels.get(uri);
         // Only a later time replaces the stored one, so a late, older cancel cannot narrow what
         // an earlier-arrived newer one covers.
         if (previous == null || previous.longValue() < timestamp)
         {
            cancels.put(uri, Long.valueOf(timestamp));
         }
         if (current != null && isCancelled(current))
         {
            currentCancelled = true;
         }
      }
   }

   // Called with cancels held.
   private boolean isCancelled(final Intent request)
   {
      final Long cancelledAt = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
      // A request without TIMESTAMP reads as 0, so any cancel for its uri stops it. Example: a
      // cancel at 5000 stops requests stamped 4000 or 5000, but not one stamped 6000.
      return cancelledAt != null &&
         request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelledAt.longValue();
   }

   private void download(final Intent request)
   {
      synchronized (cancels)
      {
         // Checked under the lock together with setting current, so a cancel arriving meanwhile
         // either finds the request here or flags it as current.
         if (isCancelled(request))
         {
            broadcastManager.sendBroadcast(reply("CANCELLED", request));
            return;
         }
         current = request;
         currentCancelled = false;
      }

      final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
      final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      HttpURLConnection c = null;
      // Tells the catch whether the target file may exist and must be deleted.
      boolean writing = false;

      broadcastManager.sendBroadcast(reply("DOWNLOADING", request));
      try
      {
         c = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
         if (accept != null)
         {
            c.setRequestProperty("Accept", accept);
         }

         final int code = c.getResponseCode();
         // Any non-2xx status becomes an ERROR reply with the code and message.
         if (code < 200 || code >= 300)
         {
            throw new IOException("HTTP " + code + " " + c.getResponseMessage());
         }

         String mimeType = c.getContentType();
         // Parameters and case are dropped before the check: "Audio/MPEG; charset=x" becomes
         // "audio/mpeg".
         mimeType = (mimeType == null) ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
         if (unacceptable != null && unacceptable.contains(mimeType))
         {
            throw new IOException("Unacceptable content type " + mimeType);
         }

         // An unknown length (-1) is reported as TOTAL_BYTES 0.
         final long total = Math.max(c.getContentLength(), 0);
         long done = 0;
         long lastProgress = 0;
         final byte[] buffer = new byte[16384];
         final InputStream in = c.getInputStream();
         // Set before the file is opened, so a failure while opening it still deletes the file.
         writing = true;
         final OutputStream out = new FileOutputStream(file);
         try
         {
            int n;
            while ((n = in.read(buffer)) != -1)
            {
               // Checked only after a read returns, so a stalled read delays the cancel until data
               // or an error arrives.
               if (currentCancelled)
               {
                  throw new InterruptedIOException("Cancelled");
               }
               out.write(buffer, 0, n);
               done += n;

               final long now = System.currentTimeMillis();
               if (now - lastProgress >= PROGRESS_INTERVAL)
               {
                  lastProgress = now;
                  broadcastManager.sendBroadcast(reply("PROGRESS", request).
                     putExtra(EXTRA + "PROGRESS_BYTES", done).
                     putExtra(EXTRA + "TOTAL_BYTES", total));
               }
            }
         } finally
         {
            out.close();
            in.close();
         }
         // Catches a cancel that came during the last read or while the streams were closing.
         if (currentCancelled)
         {
            throw new InterruptedIOException("Cancelled");
         }
         broadcastManager.sendBroadcast(reply("DOWNLOADED", request));
      } catch (IOException e)
      {
         // A partly written file is never left behind.
         if (writing)
         {
            file.delete();
         }
         // The flag tells a cancel from a real failure, since both arrive here as IOException.
         if (currentCancelled)
         {
            broadcastManager.sendBroadcast(reply("CANCELLED", request));
         } else
         {
            broadcastManager.sendBroadcast(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
         }
      } finally
      {
         if (c != null)
         {
            c.disconnect();
         }
         synchronized (cancels)
         {
            // Cleared under the lock so a cancel does not flag a request that has ended.
            current = null;
         }
      }
   }

   private Intent reply(final String what, final Intent request)
   {
      // Each reply copies all extras of its request, so receivers can tell which download it is
      // about.
      return new Intent(BROADCAST + what).
         addCategory(Intent.CATEGORY_DEFAULT).
         putExtras(request.getExtras());
   }
}
