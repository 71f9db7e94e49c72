/*
 * Robolectric checks of what the screen shows. One checks the launched activity's title, its three
 * rows with titles from the track-title array, and a player that is stopped with no track. The
 * other checks how AspectRatioImageView measures itself against the size of an ancestor it finds
 * by id, and how it measures when no ancestor has that id.
 */
package com.brameto.laguayutingtingoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
   @Before
   public void setUp()
   {
      Host.install();
   }

   @Test
   public void launcherScreenListsTheTracksWithAStoppedPlayer()
   {
      final Audio594687 activity = Host.launch().get();
      final RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      // Rows are expected in the same order as this string array.
      final String[] titles = activity.getResources().getStringArray(R.array.Audio594687_track_titles);

      assertEquals(activity.getString(R.string.Audio594687_activity_title), activity.getTitle().toString());
      assertEquals(3, list.getChildCount());
      for (int i = 0; i < titles.length; i++)
      {
         assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
      }
      assertEquals(activity.getString(R.string.no_track),
         ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
      // A visible play button is what a stopped player shows.
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void aspectRatioImageViewKeepsItsDrawableRatioWithinItsBoundingAncestor()
   {
      final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      // The view fits both dimensions inside the ancestor with id recycler, taking half its width
      // and a fifth of its height.
      final AttributeSet attrs = Robolectric.buildAttributeSet()
         .addAttribute(R.attr.fit, "width|height")
         .addAttribute(R.attr.parentId, "@id/recycler")
         .addAttribute(R.attr.widthRatio, "0.5")
         .addAttribute(R.attr.heightRatio, "0.2")
         .build();
      final FrameLayout bound = new FrameLayout(activity);
      bound.setId(R.id.recycler);
      // 400 × 0.5 = 200 and 300 × 0.2 = 60 give the bound. The 200 × 100 bitmap's height is the
      // tighter limit, so 60 tall gives 60 × 2 = 120 wide.
      bound.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
      final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
      view.setImageDrawable(new BitmapDrawable(activity.getResources(),
         Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
      bound.addView(view);

      // AT_MOST 1000 both ways leaves the ancestor bound as the only real limit in the first case.
      view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
         View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

      // bounded to 200 x 60 by the ancestor: the 2:1 drawable scales to 120 x 60
      assertEquals(120, view.getMeasuredWidth());
      assertEquals(60, view.getMeasuredHeight());

      // in a window where no ancestor has the id, the search stops at the root: no bound
      bound.setId(View.NO_ID);
      // Putting the frame in a window gives the upward search a root to stop at.
      activity.setContentView(bound);
      view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
         View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
      // With only the 1000 × 1000 spec left, width limits: 1000 wide at 2:1 gives 500 tall.
      assertEquals(1000, view.getMeasuredWidth());
      assertEquals(500, view.getMeasuredHeight());
   }
}
