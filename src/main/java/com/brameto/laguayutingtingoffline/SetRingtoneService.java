/*
 * Runs as an IntentService, so requests are handled one at a time off the main thread.
 * onHandleIntent passes the item, folder and type to saveSound, which picks the folder and
 * MediaStore flag, opens the source through openTrack, writes it with copy and registers the
 * result. Only a uri that saveSound returns is made the default. Any exception on the way becomes
 * an ERROR broadcast on the local broadcast manager, so replies reach only receivers inside the
 * app.
 */
package com.brameto.laguayutingtingoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore as that kind of sound and makes it the default one. A LOCAL track is read from the
 * assets under AUDIO_FOLDER, a STREAM track from the audio cache when it holds the track, else from
 * its uri. Replies RINGTONE_SET, or ERROR with MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService
{
   private static final String PREFIX = "com.brameto.laguayutingtingoffline.SetRingtoneService.";
   static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
   static final String ERROR = PREFIX + "ERROR";
   static final String MESSAGE = PREFIX + "MESSAGE";

   public SetRingtoneService()
   {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
      // This is -1 when the extra is absent, and -1 matches no case in saveSound, so the request
      // ends in IllegalArgumentException and an ERROR reply.
      final int type = intent.getIntExtra(RINGTONE_TYPE, -1);
      final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

      try
      {
         final Uri uri = saveSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
         // Reached only after saveSound returned a non-null uri.
         RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
         broadcastManager.sendBroadcast(new Intent(RINGTONE_SET));
      } catch (final Exception e)
      {
         broadcastManager.sendBroadcast(new Intent(ERROR).putExtra(MESSAGE, e.toString()));
      }
   }

   /**
    * Copies the track into the folder for type and returns the MediaStore uri of the copy. From
    * Android 10 MediaStore places the file itself; before it the file is written first and then
    * registered by path.
    */
   private Uri saveSound(final AudioItem item, final String folder, final int type) throws IOException
   {
      final String directory;
      final String flag;

      // The type picks both the public folder and the column that marks the MediaStore entry as
      // that kind of sound.
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;

         case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      final String fileName = Uri.parse(item.uri).getLastPathSegment();
      // For "Bell.MP3" the dot is at index 4, so the extension is "mp3"; a name without a dot
      // makes the whole lowercased name the extension.
      final String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);

      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
      values.put(flag, true);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

      final ContentResolver resolver = getContentResolver();
      // Opened before the try, so a failure to open leaves nothing inserted and nothing to close.
      final InputStream in = openTrack(item, folder);
      Uri uri = null;
      try
      {
         // From Android 10 the entry is inserted first with a relative path and the bytes are
         // written through its uri, so the catch below has a uri it can delete.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, resolver.openOutputStream(uri));
         } else
         {
            // Before Android 10 the file is written first, replacing any file of the same name,
            // and it is registered by its absolute path only after the copy succeeded.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, fileName);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
         }
      } catch (final IOException e)
      {
         // A half written copy must not stay registered
         if (uri != null)
         {
            resolver.delete(uri, null, null);
         }
         throw e;
      } finally
      {
         // copy closes the output itself; the input is closed here whether the copy worked or not.
         in.close();
      }

      // ContentResolver.insert can answer null instead of throwing, and this turns that into an
      // IOException so a null uri never becomes the default.
      if (uri == null)
      {
         throw new IOException("MediaStore did not register " + fileName);
      }
      return uri;
   }

   private InputStream openTrack(final AudioItem item, final String folder) throws IOException
   {
      // Sources are tried in order: the bundled asset, then a cached download, then the network.
      if (item.isLocal())
      {
         return getAssets().open(item.getAssetPath(folder));
      }

      final String cachedFile = AudioCacheService.getCachedFile(item.uri);
      if (cachedFile != null)
      {
         return new FileInputStream(cachedFile);
      }
      return new URL(item.uri).openStream();
   }

   /**
    * Closes only out; the caller owns in and closes it.
    */
   private static void copy(final InputStream in, final OutputStream out) throws IOException
   {
      try
      {
         final byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, count);
         }
      } finally
      {
         out.close();
      }
   }
}
