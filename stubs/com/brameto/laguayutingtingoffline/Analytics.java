package com.brameto.laguayutingtingoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: it logs each event.
 */
public final class Analytics
{
   private Analytics() {}

   public static void track(final String category, final String action, final String label)
   {
      Log.i("Analytics", category + " / " + action + " / " + label);
   }
}
