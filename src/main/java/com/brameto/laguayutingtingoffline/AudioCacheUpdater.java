package com.brameto.laguayutingtingoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH), in the foreground. The map registered under that name is
 * updated if there is one, otherwise the file's map (or a new one) is. Reports SAVED or ERROR
 * with the request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final String ACTION_SET_DOWNLOADED = "com.brameto.laguayutingtingoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
   private static final String BROADCAST = "com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.";
   private static final String EXTRA = "com.brameto.laguayutingtingoffline.extra.";

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      {
         return;
      }

      final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      final String key = intent.getStringExtra(EXTRA + "KEY");
      String result;

      try
      {
         AudioCacheMap map = AudioCacheService.getCacheMap(filename);
         if (map == null)
         {
            try
            {
               map = AudioCacheLoader.read(this, filename);
            } catch (FileNotFoundException e)
            {
               map = new AudioCacheMap(null);
            }
         }
         map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
         map.setCached(key, true);
         map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
         AudioCacheSaver.write(this, filename, map);
         result = "SAVED";
      } catch (IOException e)
      {
         result = "ERROR";
      }

      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).
         addCategory(Intent.CATEGORY_DEFAULT).
         putExtras(intent.getExtras()));
   }
}
