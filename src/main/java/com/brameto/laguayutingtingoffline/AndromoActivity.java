package com.brameto.laguayutingtingoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, makes the
 * toolbar the action bar and shows the up arrow only when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   /**
    * Tells whether any of the screen's parent classes exists in this app.
    */
   public static class ParentChecker
   {
      public boolean isReachable(final Activity activity, final String style)
      {
         if (activity instanceof AndromoActivity)
         {
            for (final String className : ((AndromoActivity)activity).getParentClassNamesArray())
            {
               try
               {
                  Class.forName(className);
                  return true;
               } catch (final ClassNotFoundException e)
               {
                  // not part of this app
               }
            }
         }

         return false;
      }
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView();

      if (isToolbarEnabled())
      {
         final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
         if (toolbar != null)
         {
            setSupportActionBar(toolbar);
         }
      }

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
   }

   @Override
   protected void onPostCreate(final Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      // No colour swatch is taken from artwork here: -1 lets the screen use its theme's colours.
      onToolbarSwatchReady(-1, -1);
      onDelayedAdLoad();
   }

   protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show)
   {
      return super.onCreateOptionsMenu(menu) && show;
   }

   public void setToolbarTitle(final int titleId)
   {
      setTitle(titleId);
   }

   protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
   {
   }

   protected abstract void setContentView();

   protected String getActivityTitleForAnalytics()
   {
      return String.valueOf(getTitle());
   }

   protected String getActivityTypeForAnalytics()
   {
      return getClass().getSimpleName();
   }

   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   public String[] getParentClassNamesArray()
   {
      return new String[0];
   }

   protected boolean isDetailActivity()
   {
      return false;
   }

   protected boolean isParentReachable()
   {
      return false;
   }

   protected boolean isToolbarEnabled()
   {
      return true;
   }

   public void onDelayedAdLoad()
   {
   }
}
