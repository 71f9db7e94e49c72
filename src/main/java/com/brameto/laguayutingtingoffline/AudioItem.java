package com.brameto.laguayutingtingoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: a file in the app's assets under the playlist's folder, a
 * remote file, or a live stream.
 */
public class AudioItem implements Parcelable
{
   public enum AudioItemType
   {
      /** A file in the app's assets, under the playlist's folder */
      LOCAL,
      /** A remote file, streamed or cached */
      STREAM,
      /** A live stream */
      LIVE;

      public boolean isLive()
      {
         return this == LIVE;
      }
   }

   public static class AudioItemBuilder
   {
      public String uri;
      public String title;
      public String description;
      public String artist;
      public String album;
      public String year;
      public AudioItemType type = AudioItemType.LOCAL;

      public AudioItemBuilder()
      {
      }

      public AudioItem build()
      {
         return new AudioItem(this);
      }
   }

   private static final AudioItem NONE = new AudioItemBuilder().build();

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(final Parcel source)
      {
         final AudioItemBuilder builder = new AudioItemBuilder();
         builder.uri = source.readString();
         builder.title = source.readString();
         builder.description = source.readString();
         builder.artist = source.readString();
         builder.album = source.readString();
         builder.year = source.readString();
         builder.type = AudioItemType.valueOf(source.readString());
         return builder.build();
      }

      @Override
      public AudioItem[] newArray(final int size)
      {
         return new AudioItem[size];
      }
   };

   public String uri;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public AudioItemType type;

   private AudioItem(final AudioItemBuilder builder)
   {
      uri = builder.uri;
      title = builder.title;
      description = builder.description;
      artist = builder.artist;
      album = builder.album;
      year = builder.year;
      type = builder.type;
   }

   /** The empty item: no uri, so it is the same track as none */
   public static AudioItem none()
   {
      return NONE;
   }

   /** The uri as compared between items: decoded, trimmed and without a trailing slash */
   public static String normalizeUri(final String uri)
   {
      String normalized = Uri.decode(uri).trim();

      while (normalized.endsWith("/"))
      {
         normalized = normalized.substring(0, normalized.length() - 1);
      }

      return normalized;
   }

   /** Two items name the same track when their normalized uris match, ignoring case */
   public static boolean sameTrack(final AudioItem first, final AudioItem second)
   {
      if (first == null || second == null || first.uri == null || second.uri == null)
      {
         return false;
      }

      return normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
   }

   /** A LOCAL item's path in the app's assets: folder/uri, or the uri alone without a folder */
   public String getAssetPath(final String folder)
   {
      return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
   }

   public boolean isLocal()
   {
      return type == AudioItemType.LOCAL;
   }

   /** STREAM and LIVE items are played from their uri */
   public boolean isStream()
   {
      return type == AudioItemType.STREAM || type == AudioItemType.LIVE;
   }

   /** A remote item can be downloaded to the cache; callers leave live streams out themselves */
   public boolean isCacheable()
   {
      return isStream();
   }

   @Override
   public boolean equals(final Object other)
   {
      if (this == other)
      {
         return true;
      }

      if (!(other instanceof AudioItem))
      {
         return false;
      }

      final AudioItem item = (AudioItem)other;

      return TextUtils.equals(uri, item.uri) && TextUtils.equals(title, item.title)
         && TextUtils.equals(description, item.description) && TextUtils.equals(artist, item.artist)
         && TextUtils.equals(album, item.album) && TextUtils.equals(year, item.year)
         && type == item.type;
   }

   @Override
   public int hashCode()
   {
      return (uri != null ? uri.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(final Parcel dest, final int flags)
   {
      dest.writeString(uri);
      dest.writeString(title);
      dest.writeString(description);
      dest.writeString(artist);
      dest.writeString(album);
      dest.writeString(year);
      dest.writeString(type.name());
   }
}
