package com.brameto.laguayutingtingoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener, on the main thread,
 * whether every one of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteResultListener
   {
      void onResult(boolean success);
   }

   private final DeleteResultListener listener;

   public FileDeleter(final DeleteResultListener listener)
   {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(final String... paths)
   {
      boolean success = true;
      for (String path : paths)
      {
         if (!new File(path).delete())
         {
            success = false;
         }
      }
      return Boolean.valueOf(success);
   }

   @Override
   protected void onPostExecute(final Boolean success)
   {
      listener.onResult(success.booleanValue());
   }
}
