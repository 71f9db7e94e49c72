package com.brameto.laguayutingtingoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part that Robolectric leaves out, as Android would: binds the services the app
 * binds to their real instances, and hands every started-service intent (a sent PendingIntent
 * included) to the real service. Shared by the start class and the tests.
 */
final class Host
{
   private static final String P = "com.brameto.laguayutingtingoffline.";
   private static final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
   private static int startId;

   private Host() {}

   /** Lets bindService reach the real AudioService and AudioCacheService. Call first in a test. */
   static void install()
   {
      forgetBroadcasts();
      services.clear();
      bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY", null);
      bind(AudioCacheService.class, P + "AudioCache.action.START", null);
   }

   /**
    * A test is a new process: the LocalBroadcastManager of the last one, which still holds its
    * services' and activities' receivers, is dropped, so getInstance makes a new one.
    */
   private static void forgetBroadcasts()
   {
      try
      {
         final Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
         field.setAccessible(true);
         field.set(null, null);
      } catch (final ReflectiveOperationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static void bind(final Class<? extends Service> cls, final String... actions)
   {
      final Application app = RuntimeEnvironment.getApplication();
      final Service service = service(cls);
      for (final String action : actions)
      {
         final Intent intent = new Intent(action, null, app, cls);
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, cls), service.onBind(intent));
      }
   }

   /** The real instance of a service, created on first use. */
   static <T extends Service> T service(final Class<T> cls)
   {
      ServiceController<?> controller = services.get(cls);
      if (controller == null)
      {
         controller = Robolectric.buildService(cls).create();
         services.put(cls, controller);
      }
      return cls.cast(controller.get());
   }

   /** Starts the activity that the manifest names as launcher. */
   @SuppressWarnings("unchecked")
   static ActivityController<Audio594687> launch()
   {
      final Application app = RuntimeEnvironment.getApplication();
      final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      final ActivityController<Audio594687> controller;
      try
      {
         controller = (ActivityController<Audio594687>)(ActivityController<?>)Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent);
      } catch (final ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
      controller.setup();
      pump();
      return controller;
   }

   /** Long-presses the row and picks the context-menu entry with this text; false if not offered */
   static boolean pickFromContextMenu(final Audio594687 activity, final int row, final int text)
   {
      ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
      final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
      final ListView list = dialog.getListView();
      for (int i = 0; i < list.getAdapter().getCount(); i++)
      {
         if (activity.getString(text).equals(list.getAdapter().getItem(i).toString()))
         {
            shadowOf(list).performItemClick(i);
            pump();
            return true;
         }
      }
      dialog.dismiss();
      return false;
   }

   /**
    * Delivers started-service intents and lets the main looper, the services' worker threads and
    * AsyncTasks run until nothing is left to do.
    */
   static void pump()
   {
      final Application app = RuntimeEnvironment.getApplication();
      for (int quiet = 0; quiet < 2; )
      {
         shadowOf(Looper.getMainLooper()).idle();
         final Intent intent = shadowOf(app).getNextStartedService();
         if (intent != null)
         {
            deliver(intent);
            quiet = 0;
            continue;
         }
         if (drainBackground())
         {
            quiet = 0;
         } else
         {
            quiet++;
         }
      }
   }

   private static void deliver(final Intent intent)
   {
      try
      {
         final Class<? extends Service> cls =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
         service(cls);
         services.get(cls).withIntent(intent).startCommand(0, ++startId);
      } catch (final ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /** Waits for the IntentServices' workers and the AsyncTasks; true when any had work. */
   private static boolean drainBackground()
   {
      boolean busy = false;
      final ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
      final long end = System.currentTimeMillis() + 30000;
      while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
      {
         busy = true;
         sleep(5);
      }
      for (final ServiceController<?> controller : services.values())
      {
         if (controller.get() instanceof IntentService)
         {
            final Looper looper = workerLooper((IntentService)controller.get());
            if (looper != null)
            {
               busy |= !shadowOf(looper).isIdle();
               shadowOf(looper).idle();
            }
         }
      }
      return busy || !shadowOf(Looper.getMainLooper()).isIdle();
   }

   private static Looper workerLooper(final IntentService service)
   {
      try
      {
         final Field field = IntentService.class.getDeclaredField("mServiceLooper");
         field.setAccessible(true);
         return (Looper)field.get(service);
      } catch (final ReflectiveOperationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   static void sleep(final long millis)
   {
      try
      {
         Thread.sleep(millis);
      } catch (final InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }
}
