package com.brameto.laguayutingtingoffline;

/**
 * What a track's metadata gives the track-info dialog: the listener counts of a live stream's
 * status page, the bitrate in kbps and the song title. The shared empty instance stands for "no
 * metadata" and is compared by identity.
 */
public class ShoutcastInfo
{
   private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

   public int currentListeners;
   public int serverStatus;
   public int peakListeners;
   public int maxListeners;
   public int uniqueListeners;
   public int bitrate;
   String songTitle;

   public static ShoutcastInfo empty()
   {
      return EMPTY;
   }

   public String getSongTitle()
   {
      return songTitle != null ? songTitle : "";
   }
}
