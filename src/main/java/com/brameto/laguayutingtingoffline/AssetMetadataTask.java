package com.brameto.laguayutingtingoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of a LOCAL track from its asset's file descriptor, which it closes
 * when done.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor>
{
   public AssetMetadataTask(final MetadataLoadTask.Listener listener)
   {
      super(listener);
   }

   @Override
   protected ShoutcastInfo doInBackground(final AssetFileDescriptor... files)
   {
      final AssetFileDescriptor file = files[0];
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
         return readTags(retriever);
      } catch (RuntimeException e)
      {
         // The retriever refuses a file it cannot read.
         e.printStackTrace();
         return ShoutcastInfo.empty();
      } finally
      {
         release(retriever);

         try
         {
            file.close();
         } catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }
}
