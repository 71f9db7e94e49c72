/*
 * Reads the player type that is stored by name in the PodcastPreferences file, and falls back to
 * STREAM when none is stored.
 */
package com.brameto.laguayutingtingoffline;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences
{
   private PodcastPreferences() {}

   public static PlayerType getPlayerType(final Context context)
   {
      final String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
         .getString("playerType", PlayerType.STREAM.name());
      // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
      // constant.
      return PlayerType.valueOf(name);
   }
}
