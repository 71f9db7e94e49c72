package com.brameto.laguayutingtingoffline;

/**
 * Audio cache settings: downloads to the cache are on, caching while playing is off.
 */
public final class CacheSettings
{
   private CacheSettings() {}

   public static boolean isEnabled()
   {
      return true;
   }

   public static boolean isAutoCacheEnabled()
   {
      return false;
   }
}
