package com.brameto.laguayutingtingoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the service's clients. It holds the service weakly, so a client that outlives
 * the service gets null from serviceRef.
 */
public class ServiceBinder<T> extends Binder
{
   public final WeakReference<T> serviceRef;

   public ServiceBinder(final T service)
   {
      serviceRef = new WeakReference<T>(service);
   }
}
