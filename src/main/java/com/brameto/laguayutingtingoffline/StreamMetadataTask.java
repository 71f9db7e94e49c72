package com.brameto.laguayutingtingoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded metadata of a remote STREAM track from its uri.
 */
public class StreamMetadataTask extends MetadataLoadTask<String>
{
   public StreamMetadataTask(final MetadataLoadTask.Listener listener)
   {
      super(listener);
   }

   @Override
   protected ShoutcastInfo doInBackground(final String... uris)
   {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         // The form with headers is the one that accepts a network uri.
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e)
      {
         e.printStackTrace();
         return ShoutcastInfo.empty();
      } finally
      {
         release(retriever);
      }
   }
}
