package com.brameto.laguayutingtingoffline;

/**
 * One entry of an AudioCacheMap. stored tells whether the file at cachePath holds the whole
 * download; state is the entry's last known status and progress the stored play position.
 */
public class CacheItem
{
   public enum CacheState
   {
      NONE,
      READY,
      QUEUED,
      DOWNLOADING,
      DOWNLOADED,
      CANCELLED,
      ERROR,
      PLAYING,
      STREAMING,
      PAUSED,
      STOPPED
   }

   public boolean stored;
   public CacheState state = CacheState.NONE;
   public String cachePath = "";
   public int progress;

   /**
    * A fresh entry: not stored, state NONE, no path. Changing it changes no map.
    */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
