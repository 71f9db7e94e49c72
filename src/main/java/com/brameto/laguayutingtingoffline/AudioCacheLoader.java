/*
 * Loads one saved cache file on the IntentService worker thread, one intent at a time, and
 * announces the outcome as a local broadcast. The static read() builds a new map from the file;
 * AudioCacheUpdater also calls it and uses a fresh map when the file is missing.
 */
package com.brameto.laguayutingtingoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, registers the map with AudioCacheService under that name
 * and then reports LOADED; or FILE_NOT_FOUND, or ERROR. Every report echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
   /**
    * The action sent is this prefix plus the result word, for example the prefix followed by
    * LOADED.
    */
   private static final String BROADCAST = "com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.";
   private static final String EXTRA = "com.brameto.laguayutingtingoffline.extra.";

   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final String filename = intent.getStringExtra(EXTRA + "FILENAME");
      String result;

      try
      {
         // The map is registered only after read() returns, so a failed read registers nothing.
         AudioCacheService.registerCacheMap(filename, read(this, filename));
         result = "LOADED";
      } catch (FileNotFoundException e)
      {
         // FileNotFoundException is a subclass of IOException, so this catch has to come first to
         // tell a missing file apart from one that could not be read.
         result = "FILE_NOT_FOUND";
      } catch (IOException e)
      {
         result = "ERROR";
      }

      // MERGE_AND_DELETE is echoed as false when the request did not carry it.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).
         addCategory(Intent.CATEGORY_DEFAULT).
         putExtra(EXTRA + "FILENAME", filename).
         putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
   }

   static AudioCacheMap read(final Context context, final String filename) throws IOException
   {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try
      {
         final AudioCacheMap map = new AudioCacheMap(null);
         map.readFrom(in);
         return map;
      } finally
      {
         // Closing the outer stream closes the file too, also when readFrom throws.
         in.close();
      }
   }
}
