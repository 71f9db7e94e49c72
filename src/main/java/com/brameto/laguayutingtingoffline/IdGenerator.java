package com.brameto.laguayutingtingoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process.
 */
public final class IdGenerator
{
   private static final AtomicInteger lastId = new AtomicInteger(1000);

   private IdGenerator() {}

   public static int next()
   {
      return lastId.incrementAndGet();
   }
}
