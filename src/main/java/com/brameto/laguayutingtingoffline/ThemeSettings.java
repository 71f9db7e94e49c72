package com.brameto.laguayutingtingoffline;

import android.app.Activity;
import android.content.Context;

/**
 * The theme a screen is drawn with, and the name it goes by: the app's name.
 */
public final class ThemeSettings
{
   private ThemeSettings() {}

   public static int getThemeId(final Context context)
   {
      if (context instanceof Activity)
      {
         final int themeId = ((Activity)context).getThemeResId();
         if (themeId != 0)
         {
            return themeId;
         }
      }
      return context.getApplicationInfo().theme;
   }

   public static String getThemeName(final Context context, final int themeId)
   {
      return context.getString(context.getApplicationInfo().labelRes);
   }
}
