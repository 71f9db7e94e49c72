package com.brameto.laguayutingtingoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands the result to its listener on the main
 * thread. A cancelled task reports nothing, as AsyncTask then skips onPostExecute.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, ShoutcastInfo>
{
   public interface Listener
   {
      void onMetadataLoaded(ShoutcastInfo info);
   }

   private final Listener listener;

   protected MetadataLoadTask(final Listener listener)
   {
      this.listener = listener;
   }

   @Override
   protected void onPostExecute(final ShoutcastInfo info)
   {
      listener.onMetadataLoaded(info);
   }

   /**
    * The embedded title becomes the song title and the bitrate (bits per second) the bitrate in
    * kbps. A file with neither gives the empty info.
    */
   protected static ShoutcastInfo readTags(final MediaMetadataRetriever retriever)
   {
      final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
      int bitsPerSecond = 0;

      if (bitrate != null)
      {
         try
         {
            bitsPerSecond = Integer.parseInt(bitrate.trim());
         } catch (NumberFormatException e)
         {
            bitsPerSecond = 0;
         }
      }

      if ((title == null || title.length() == 0) && bitsPerSecond <= 0)
      {
         return ShoutcastInfo.empty();
      }

      final ShoutcastInfo info = new ShoutcastInfo();
      info.songTitle = title;
      info.bitrate = bitsPerSecond / 1000;
      return info;
   }

   protected static void release(final MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      } catch (IOException e)
      {
         e.printStackTrace();
      }
   }
}
