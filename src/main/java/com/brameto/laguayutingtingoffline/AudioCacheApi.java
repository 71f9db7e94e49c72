package com.brameto.laguayutingtingoffline;

import android.app.PendingIntent;

/**
 * What a cache of downloaded tracks offers its clients. Every uri is the track's key.
 */
public interface AudioCacheApi
{
   interface StatusListener
   {
      // filename is the key of the entry whose state changed, that is its uri
      void onStatusChanged(String filename, CacheItem.CacheState status);
   }

   boolean downloadSimple(String uri);

   void setCached(String uri, boolean cached);

   boolean hasItem(String uri);

   boolean isCached(String uri);

   boolean delete(String uri);

   CacheItem getItem(String uri);

   boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pAutoplay);

   void setStatus(String uri, CacheItem.CacheState status);

   void setProgress(String uri, int progress);

   String getCachePath(String uri);
}
