package com.brameto.laguayutingtingoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ad and leaves the
 * ad layout empty.
 */
public final class AdLoader
{
   private AdLoader() {}

   public static void load(final Activity activity, final LinearLayout adLayout)
   {
   }

   public static void refresh()
   {
   }
}
