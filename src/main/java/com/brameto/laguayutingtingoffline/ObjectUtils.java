/*
 * Two nulls count as equal; otherwise the first argument's equals decides.
 */
package com.brameto.laguayutingtingoffline;

public final class ObjectUtils
{
   private ObjectUtils() {}

   /** Null-safe equality. */
   public static boolean equal(final Object a, final Object b)
   {
      return a == null ? b == null : a.equals(b);
   }
}
