package com.brameto.laguayutingtingoffline;

/**
 * The state of the playlist manager's last request, kept in its preferences by name.
 */
public enum PlaylistManagerStatus
{
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
