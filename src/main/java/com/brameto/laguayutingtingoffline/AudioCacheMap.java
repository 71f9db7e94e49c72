package com.brameto.laguayutingtingoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, one CacheItem per track uri. The map is read by the cache
 * service on the main thread and by the loader, saver and list refresh on their own threads, so
 * every access goes through the items lock. Listeners are called outside it.
 */
public class AudioCacheMap
{
   public interface DeleteCallback
   {
      void onResult(String filename, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   private static final int FORMAT_VERSION = 1;

   public AudioCacheApi.StatusListener statusListener;
   public DeleteCallback deleteCallback;

   private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

   public AudioCacheMap(final DeleteCallback deleteCallback)
   {
      this.deleteCallback = deleteCallback;
   }

   public boolean hasItem(final String uri)
   {
      synchronized (items)
      {
         return items.containsKey(uri);
      }
   }

   /**
    * A copy of the entry, so a reader on another thread sees one consistent state.
    */
   public CacheItem getItem(final String uri)
   {
      synchronized (items)
      {
         final CacheItem item = items.get(uri);
         return item != null ? copy(item) : CacheItem.empty();
      }
   }

   public CacheItem.CacheState getState(final String uri)
   {
      synchronized (items)
      {
         final CacheItem item = items.get(uri);
         return item != null ? item.state : CacheItem.CacheState.NONE;
      }
   }

   public boolean isCached(final String uri)
   {
      synchronized (items)
      {
         final CacheItem item = items.get(uri);
         return item != null && item.stored;
      }
   }

   public String getCachePath(final String uri)
   {
      synchronized (items)
      {
         final CacheItem item = items.get(uri);
         return item != null ? item.cachePath : "";
      }
   }

   /** The file of uri when it is cached and the file is there, else null */
   public String getCachedFile(final String uri)
   {
      final String path;
      synchronized (items)
      {
         final CacheItem item = items.get(uri);
         path = (item != null && item.stored) ? item.cachePath : null;
      }
      return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
   }

   /**
    * A change of the stored flag is a status change too: the listener hears the entry's state.
    */
   public void setCached(final String uri, final boolean cached)
   {
      final CacheItem.CacheState state;
      synchronized (items)
      {
         final CacheItem item = entry(uri);
         if (item.stored == cached)
         {
            return;
         }
         item.stored = cached;
         state = item.state;
      }
      statusChanged(uri, state);
   }

   public void setStatus(final String uri, final CacheItem.CacheState status)
   {
      synchronized (items)
      {
         final CacheItem item = entry(uri);
         if (item.state == status)
         {
            return;
         }
         item.state = status;
      }
      statusChanged(uri, status);
   }

   public void setPath(final String uri, final String path)
   {
      synchronized (items)
      {
         entry(uri).cachePath = path;
      }
   }

   public void setProgress(final String uri, final int progress)
   {
      synchronized (items)
      {
         entry(uri).progress = progress;
      }
   }

   /**
    * Copies every entry of other into this map; an entry of other replaces this map's entry for
    * the same uri.
    */
   public void mergeFrom(final AudioCacheMap other)
   {
      final Map<String, CacheItem> merged = other.snapshot();
      synchronized (items)
      {
         items.putAll(merged);
      }
   }

   /**
    * The cache folder, on the primary external storage (the list checks that it is mounted
    * before it trusts a cached file).
    */
   public String getDirectory()
   {
      return new File(Environment.getExternalStorageDirectory(),
         "Android/data/com.brameto.laguayutingtingoffline/files/audio_cache").getAbsolutePath();
   }

   /**
    * The file for uri in the cache folder: a name derived from the whole uri, so each uri has its
    * own file, keeping the extension of the uri's last path segment.
    */
   public String createPath(final String uri)
   {
      String extension = "";
      final String segment = Uri.parse(uri).getLastPathSegment();
      if (segment != null && segment.lastIndexOf('.') >= 0)
      {
         extension = segment.substring(segment.lastIndexOf('.'));
      }
      final String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
      return new File(getDirectory(), name + extension).getAbsolutePath();
   }

   void writeTo(final DataOutputStream out) throws IOException
   {
      final Map<String, CacheItem> snapshot = snapshot();
      out.writeInt(FORMAT_VERSION);
      out.writeInt(snapshot.size());
      for (Map.Entry<String, CacheItem> e : snapshot.entrySet())
      {
         final CacheItem item = e.getValue();
         out.writeUTF(e.getKey());
         out.writeBoolean(item.stored);
         out.writeUTF(item.state.name());
         out.writeUTF(item.cachePath);
         out.writeInt(item.progress);
      }
   }

   void readFrom(final DataInputStream in) throws IOException
   {
      final int version = in.readInt();
      if (version != FORMAT_VERSION)
      {
         throw new IOException("Unknown cache format " + version);
      }
      final int count = in.readInt();
      final Map<String, CacheItem> read = new HashMap<String, CacheItem>();
      for (int i = 0; i < count; i++)
      {
         final String uri = in.readUTF();
         final CacheItem item = new CacheItem();
         item.stored = in.readBoolean();
         item.state = CacheItem.CacheState.valueOf(in.readUTF());
         item.cachePath = in.readUTF();
         item.progress = in.readInt();
         read.put(uri, item);
      }
      synchronized (items)
      {
         items.putAll(read);
      }
   }

   private CacheItem entry(final String uri)
   {
      CacheItem item = items.get(uri);
      if (item == null)
      {
         item = new CacheItem();
         items.put(uri, item);
      }
      return item;
   }

   private Map<String, CacheItem> snapshot()
   {
      final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>();
      synchronized (items)
      {
         for (Map.Entry<String, CacheItem> e : items.entrySet())
         {
            snapshot.put(e.getKey(), copy(e.getValue()));
         }
      }
      return snapshot;
   }

   private static CacheItem copy(final CacheItem item)
   {
      final CacheItem c = new CacheItem();
      c.stored = item.stored;
      c.state = item.state;
      c.cachePath = item.cachePath;
      c.progress = item.progress;
      return c;
   }

   private void statusChanged(final String uri, final CacheItem.CacheState state)
   {
      final AudioCacheApi.StatusListener l = statusListener;
      if (l != null)
      {
         l.onStatusChanged(uri, state);
      }
   }
}
