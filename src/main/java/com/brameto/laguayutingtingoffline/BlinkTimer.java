package com.brameto.laguayutingtingoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every interval while running: task runs the step and posts itself again.
 */
public class BlinkTimer
{
   public final Handler handler = new Handler(Looper.getMainLooper());
   public long interval = 500;
   public boolean running;
   public final Runnable task;

   public BlinkTimer(final Runnable step)
   {
      task = new Runnable()
      {
         @Override
         public void run()
         {
            if (running)
            {
               step.run();
               handler.postDelayed(this, interval);
            }
         }
      };
   }
}
