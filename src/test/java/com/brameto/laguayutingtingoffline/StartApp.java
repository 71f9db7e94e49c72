/*
 * Launches the activity at a fixed 360 × 640 dp xhdpi configuration and prints its title, each
 * laid-out row's title and description, the now-playing text, times, seek bar position and which
 * of play or pause is shown. It then draws the window's decor view into a bitmap and writes it out
 * as PNG. NATIVE graphics mode makes that drawing produce real pixels rather than a stub.
 */
package com.brameto.laguayutingtingoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity, prints what
 * the screen shows and writes a picture of it to target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
   @Test
   public void start() throws Exception
   {
      Host.install();
      final Audio594687 activity = Host.launch().get();
      // The decor view covers the whole window, so the picture includes the title bar as well as
      // the content.
      final View screen = activity.getWindow().getDecorView();

      System.out.println("Title: " + activity.getTitle());
      final RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      // Only rows that the RecyclerView has laid out as children are printed.
      for (int i = 0; i < list.getChildCount(); i++)
      {
         final View row = list.getChildAt(i);
         System.out.println("Row " + (i + 1) + ": " + ((TextView)row.findViewById(R.id.row_title)).getText()
            + " - " + ((TextView)row.findViewById(R.id.row_description)).getText());
      }
      System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
         + " [" + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / "
         + ((TextView)activity.findViewById(R.id.time_total)).getText() + "], seek bar at "
         + ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress()
         + ", play button " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
         + ", pause button " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

      // The bitmap takes the decor view's laid-out size in pixels.
      final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      // The relative path resolves against the test process's working directory.
      try (FileOutputStream out = new FileOutputStream("target/screen.png"))
      {
         // PNG is lossless, so the quality argument has no effect on the output.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Picture of the screen: target/screen.png");
   }
}
