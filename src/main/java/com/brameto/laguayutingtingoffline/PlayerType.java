/*
 * Kinds of player; STREAM is the only constant declared.
 */
package com.brameto.laguayutingtingoffline;

public enum PlayerType
{
   STREAM
}
