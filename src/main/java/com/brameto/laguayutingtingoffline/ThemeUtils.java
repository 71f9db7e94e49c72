package com.brameto.laguayutingtingoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
   private ThemeUtils() {}

   public static int getColor(final Context context, final int attr)
   {
      return getColor(context, attr, 0);
   }

   /** The colour that the theme sets for attr, or fallback when it sets none. */
   private static int getColor(final Context context, final int attr, final int fallback)
   {
      final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
      final int color = values.getColor(0, fallback);
      values.recycle();
      return color;
   }

   /** The resource that the theme sets for attr, or 0 when it sets none. */
   public static int getResourceId(final Context context, final int attr)
   {
      final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
      final int id = values.getResourceId(0, 0);
      values.recycle();
      return id;
   }

   public static int getTextColor(final Context context)
   {
      return getColor(context, android.R.attr.textColorPrimary);
   }

   /** The theme's secondary text colour, or fallback when it has none. */
   public static int getSecondaryColor(final Context context, final int fallback)
   {
      return getColor(context, android.R.attr.textColorSecondary, fallback);
   }

   public static Context getThemedContext(final Context context, final int themeId)
   {
      return new ContextThemeWrapper(context, themeId);
   }
}
