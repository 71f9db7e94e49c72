/*
 * Receives the tags of a track once they have been read.
 */
package com.brameto.laguayutingtingoffline;

public interface TrackInfoCallback
{
   void onTrackInfo(TrackInfo trackInfo);
}
