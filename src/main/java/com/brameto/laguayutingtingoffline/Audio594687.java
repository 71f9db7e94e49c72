/*
 * Shows one fixed track list, from resource arrays or a saved playlist file, with a control strip
 * driven by a bound AudioService and per-track cache state from a bound AudioCacheService. onStart
 * binds both services and registers three local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them. Playback commands reach the service as startService intents built
 * from its action strings, while its STATE_CHANGED, POSITION_CHANGED and text broadcasts update
 * the title, seek bar, play/pause buttons and blinking time. The playlist field is shared with the
 * service: when both hold the same list, the activity adopts or hands over one instance so index
 * and state agree. Context menu entries handle per-track caching, playback, the info dialog,
 * sharing, and setting a system sound after a permission round trip.
 */
package com.brameto.laguayutingtingoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brameto.laguayutingtingoffline.Playlist.PlaylistMode;
import com.brameto.laguayutingtingoffline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the list adapter's row-click and context-menu callback as well as the click listener for
 * every control-strip button, so onClick, playTrackAt and onCreateContextMenu all route through
 * this one instance.
 */
public class Audio594687 extends AndromoActivity
   implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
      AudioListAdapter.OnContextMenuListener
{
   /**
    * Built on the thread that constructs the activity, so runnables posted here (dialog swaps
    * after metadata loads) run on the main looper.
    */
   private final Handler handler = new Handler();

   /**
    * Static, so one checker serves every instance of this activity; isParentReachable asks it with
    * the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Stays -1 until onCreate reads the default display's rotation.
    */
   private int displayRotation = -1;

   private AudioService audioService;
   /**
    * True from onServiceConnected until onStop or onServiceDisconnected; onStart binds only when
    * this and serviceBinding are both false.
    */
   private boolean serviceBound = false;
   /**
    * Set when a bindService call is issued and cleared in onStop, so a second onStart before the
    * connection arrives does not bind twice.
    */
   private boolean serviceBinding = false;
   /**
    * Read from the launching intent's "AutoPlayTrack" extra; consumed once, by onServiceConnected
    * or refreshPlaylistView, and reset to -1.
    */
   private int autoPlayTrackIndex = -1;

   private AudioCacheService cacheService;
   /**
    * True between onServiceConnected and onStop or onServiceDisconnected of the cache connection.
    */
   private boolean cacheBound;

   /**
    * The list shown by the adapter. It can be replaced by the service's own instance on connect or
    * by the playlist manager's loaded or expanded list.
    */
   private Playlist playlist;

   /**
    * When true and no explicit autoPlayTrackIndex is set, track 0 starts once both the service and
    * the playlist are present; cleared after use.
    */
   private boolean autoPlayPending;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * True when a saved playlist exists; expandable lists are saved on stop and reloaded or
    * re-expanded on restart.
    */
   private boolean playlistExpandable;
   /**
    * Keeps the refresh entry in the options menu; saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Records a spinner request made before the menu item existed, so onCreateOptionsMenu can apply
    * it later.
    */
   private boolean refreshActionPending;
   /**
    * Refresh item captured in onCreateOptionsMenu, or null when the menu lacks it.
    */
   private MenuItem refreshMenuItem;

   /**
    * Codes 1 to 3 name the sound type and are also passed as the runtime-permission request code,
    * so onRequestPermissionsResult can tell them apart.
    */
   private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
   private static final int STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
   private static final int STORAGE_PERMISSION_FOR_ALARM = 3;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
   /**
    * While a permission round trip is in progress, pendingPermissionRequest holds the request type
    * (1 to 3) and pendingPermissionIndex holds the track index. Both return to -1 once the request
    * is granted, refused or cancelled.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionIndex = -1;

   /**
    * Reused by showMessage, so a new message replaces the text of the shown toast instead of
    * queueing another one.
    */
   private Toast toast = null;

   /**
    * Resolved in onCreate when still -1; its theme name is the fallback text when sharing.
    */
   int themeId = -1;

   /**
    * These flags gate the sound and share context entries and the share action; each starts true.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;

   private SeekBar seekBar;
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Flipped on each blinker tick, so the time label alternates between visible and invisible
    * while paused.
    */
   private boolean titleBlinkVisible = false;

   /**
    * Replaced by applyToolbarTheme: primaryColor tints the transport buttons and labels, tintColor
    * the inactive mode indicators.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int tintColor = 0xDFFFFFFF;

   /**
    * Local broadcasts only; fetched in onCreate before onStart registers the receivers with it.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver stateReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Created on each cache connection and cancelled in onStop.
    */
   private CacheRefreshTask refreshTask;

   /**
    * True while the track info dialog is up; cleared by its OK button or cancel and saved across
    * recreation.
    */
   boolean showingTrackInfo;

   /**
    * Inflated by onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
    * can read its scroll position.
    */
   private View trackInfoView;
   /**
    * These strings are the content of the info dialog, filled by fillTrackInfo and saved in
    * onSaveInstanceState so a recreated dialog shows the same text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the description, captured on save and reapplied by onPrepareDialog after
    * layout.
    */
   int trackInfoScrollY;
   /**
    * Last text given to setTrackTitle, saved and restored so the title survives recreation.
    */
   private String statusText;

   /**
    * The running metadata load, cancelled by the progress dialog's cancel and by onDestroy.
    */
   MetadataLoadTask metadataTask;
   /**
    * The item whose info is being fetched; saved under "GettingTrackInfo", so after recreation
    * onCreate passes a max age of 0 to loadPlaylist and the fetch can be redone.
    */
   AudioItem pendingTrackItem;
   /**
    * Uri of the last live item whose status page (7.html) gave no answer or a page of another form,
    * set by Audio594687_StreamInfoListener.onFailure. isNewTrackInfo compares against it, and it
    * survives rotation under the "LastBad7Html" key.
    */
   volatile String lastBadStatusPageUri;

   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheApi metadataLoader;
   /**
    * Toolbar background from the swatch, applied to the control strip.
    */
   private int toolbarColor;

   /**
    * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Player connection: on connect it reconciles this activity's playlist with the one the service
    * already holds, then performs any pending auto play.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(final ComponentName name,
            final IBinder service)
      {
         // The binder carries a reference to the service; its get() can yield null, which the
         // checks below allow for.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Runs before the playlist reconciliation, so controls reflect the service's state at
         // once.
         refreshControls();

         // A paused service on this same list starts the blinking time, matching what the state
         // receiver does on a Paused broadcast.
         if (audioService != null && isServiceOnCurrentPlaylist() &&
               audioService.getState() == AudioService.PlayerState.Paused)
         {
            startTitleBlink();
         }

         if (playlist != null && audioService != null)
         {
            boolean needUpdate = false;
            final Playlist servicePlaylist = audioService.getPlaylist();

            // An empty service gets this activity's list, with start index 0 and no auto start, so
            // binding alone never starts playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else
            {
               // When both describe the same list, the service's instance is adopted so current
               // index and player state stay shared; a different list on the service is left
               // alone.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  needUpdate = true;
               }
            }

            // The adapter is switched to the adopted instance so its rows reflect the service's
            // current track.
            if (needUpdate)
            {
               final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // An explicit index from the launching intent wins over the generic pending flag; both
            // are cleared so auto play happens once.
            if (autoPlayTrackIndex >= 0)
            {
               playPlaylistItem(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending)
            {
               playPlaylistItem(0);
               autoPlayPending = false;
            }
         }

         // Indicators are redrawn after the service is known, since the mode lookups fall back to
         // it when preferences are absent.
         updateModeIndicators();
      }

      @Override
      public void onServiceDisconnected(final ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   /**
    * Cache connection: makes audio_cache.dat the service's active cache file, merges this
    * activity's own cache file into it, then reconciles cache states in the background.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(final ComponentName name,
            final IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;

         // Switch the shared cache to the main cache file
         if ("audio_cache.dat".length() > 0)
         {
            if (cacheService.cacheMap != null)
            {
               // Another file being active means it has entries: it is saved and unregistered
               // first, then the switch is made with false as its second argument.
               if (!"audio_cache.dat".equals(cacheService.currentFileName))
               {
                  // With no active file name the switch is made with true as its second argument
                  // instead.
                  if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                  {
                     cacheService.switchTo("audio_cache.dat", true);
                  } else
                  {
                     cacheService.save(cacheService.currentFileName);
                     AudioCacheService.registerCacheMap(cacheService.currentFileName, null);
                     cacheService.switchTo("audio_cache.dat", false);
                  }
               }
            } else
            {
               // A service with no cache map yet switches straight to the main file.
               cacheService.switchTo("audio_cache.dat", false);
            }
         }

         // The activity's own cache file is merged only when the service does not report it as not
         // found and it is not already the active file; the MERGE_AND_DELETE extra asks
         // AudioCacheLoader to merge it.
         if ("Audio594687_cache.dat".length() > 0
               && !AudioCacheService.isNotFound(cacheService, "Audio594687_cache.dat")
               && !"Audio594687_cache.dat".equals(cacheService.currentFileName))
         {
            final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", "Audio594687_cache.dat");
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.MERGE_AND_DELETE", true);
            cacheService.startService(intent);
         }

         // owner is set before execute because doInBackground reads the playlist and both services
         // through it.
         refreshTask = new CacheRefreshTask();
         refreshTask.owner = Audio594687.this;
         refreshTask.execute();
      }

      @Override
      public void onServiceDisconnected(final ComponentName name)
      {
         cacheBound = false;

         // The metadata loader is dropped together with the cache binding.
         metadataLoader = null;
      }
   };

   // Toggles the current time display while playback is paused
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Does nothing until setCurrentTimeText has looked up the time label.
         if (currentTimeView != null)
         {
            if (titleBlinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            } else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /**
    * Polls the service position each second while playing and reschedules itself on the seek bar;
    * it stops once playback stops or onStop nulls seekBar.
    */
   private Runnable progressTicker = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               final int position = audioService.getPosition();

               // A position of -1 means the service has none; the label then reads 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Rescheduling only while playing is what ends the loop when playback pauses or
               // stops.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(Audio594687.this.progressTicker, 1000L);
               }
            }
         }
      }
   };

   /**
    * Row-click callback from the adapter: negative indexes are ignored, others play through
    * playPlaylistItem and record a Play analytics event.
    */
   @Override
   public void playTrackAt(final int index)
   {
      if (index < 0)
      {
         return;
      }

      playPlaylistItem(index);

      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.track("Audio", "Play", "Audio594687");
   }

   /**
    * The group id chosen here selects the action in onContextItemSelected (6 info, 11-19 cache
    * and playback, 1 ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the
    * track index.
    */
   @Override
   public void onCreateContextMenu(final ContextMenu menu, final int index)
   {
      // An invalid index or no playlist leaves the menu empty, so nothing is shown.
      if (playlist == null || !playlist.isValidIndex(index))
      {
         return;
      }

      final AudioItem trackItem = playlist.getItem(index);

      if (trackItem != null)
      {
         menu.setHeaderTitle(trackItem.title);
         // Item id is the track index and group id the action; a null item still offers the sound
         // and share entries, under a generic header.
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         addTrackMenuItems(menu, trackItem, index);
      } else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled)
      {
         // The ringtone entry is offered only when the telephony service reports a phone type
         // other than none.
         if (hasPhoneService())
         {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
      }

      if (notificationMenuEnabled)
      {
         menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
         menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
         menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Offers the cache and playback entries whose handlers would act on this track: download and
    * play (11) and download (12) for a stream not yet cached, cancel (13) while it is queued or
    * downloading, delete (19) once cached; play (14), or resume (15) for the paused current
    * track, and pause (16), stop (17) and rewind (18) for the current track while the service is
    * on this list.
    */
   private void addTrackMenuItems(final ContextMenu menu, final AudioItem trackItem, final int index)
   {
      final boolean cached = cacheService != null && cacheService.isCached(trackItem.uri);

      if (trackItem.isCacheable() && !trackItem.type.isLive())
      {
         final CacheItem.CacheState cacheState = (cacheService != null && cacheService.cacheMap != null) ?
            cacheService.cacheMap.getState(trackItem.uri) : CacheItem.CacheState.NONE;

         if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
         {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
         } else if (!cached)
         {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
         }
      }

      if (cached)
      {
         menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
      }

      // current holds when the service is on this list, the index is playable and the service's
      // own current index equals it; the first test guarantees audioService is non-null for the
      // later calls.
      final boolean current = isServiceOnCurrentPlaylist() && playlist.canPlayAt(index) &&
         audioService.getPlaylist().getCurrentIndex() == index;

      if (current && audioService.isPaused())
      {
         menu.add(15, index, 0, R.string.audio_context_menu_resume);
      } else
      {
         menu.add(14, index, 0, R.string.audio_context_menu_play);
      }

      if (current && audioService.isPlaying())
      {
         menu.add(16, index, 0, R.string.audio_context_menu_pause);
      }

      if (current && (audioService.isPlaying() || audioService.isPaused()))
      {
         menu.add(17, index, 0, R.string.audio_context_menu_stop);
         menu.add(18, index, 0, R.string.audio_context_menu_rewind);
      }
   }

   /**
    * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. type is one of the
    * STORAGE_PERMISSION_FOR_* codes and index is the track. When permission is already held, the
    * sound is set at once. Otherwise the result arrives in onRequestPermissionsResult, which reads
    * the index back from pendingPermissionIndex.
    */
   private void ensureStoragePermissionThenSetRingtone(final int type, final int index)
   {
      // Type and index are stored before any dialog or request, since the dialog listener and
      // onRequestPermissionsResult read them back from these fields.
      pendingPermissionRequest = type;
      pendingPermissionIndex = index;

      final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale path shows a confirm dialog first; OK requests the permission, Cancel or
         // back clears the pending fields.
         final boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

         if (shouldExplain)
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingPermissionRequest still holds type here, so it serves as the
                           // request code.
                           ActivityCompat.requestPermissions(Audio594687.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingPermissionRequest = -1;
                           pendingPermissionIndex = -1;
                           break;

                     }
                  }
               },

               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(final DialogInterface dialog)
                  {
                     pendingPermissionRequest = -1;
                     pendingPermissionIndex = -1;
                  }
               }
            );
         } else
         {
            // Without a rationale the permission is requested at once, with the type as request
            // code.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      } else
      {
         // Permission already held: the sound is set now and the pending fields are cleared since
         // no callback will come.
         switch (type)
         {
            case STORAGE_PERMISSION_FOR_ALARM:
               setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
               break;

            case STORAGE_PERMISSION_FOR_NOTIFICATION:
               setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case STORAGE_PERMISSION_FOR_RINGTONE:
               setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
               break;

            default:
               break;
         }

         pendingPermissionRequest = -1;
         pendingPermissionIndex = -1;
      }
   }

   /**
    * From API 23 on, writing system settings needs a grant the user gives on a settings screen;
    * earlier releases need no such grant and report true.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      } else
      {
         return true;
      }
   }

   /**
    * Sends the user to the system write-settings screen for this package after a confirm dialog;
    * on return onActivityResult continues with the stored type and index.
    */
   private void ensureWriteSettingsPermissionThenSetRingtone(final int type, final int index)
   {
      pendingPermissionRequest = type;
      pendingPermissionIndex = index;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri opens the screen for this app rather than the list of all
                     // apps.
                     intent.setData(Uri.parse("package:com.brameto.laguayutingtingoffline"));
                     // Request code 50 lets onActivityResult tell this return apart from others.
                     startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionRequest = -1;
                     pendingPermissionIndex = -1;
                     break;

               }
            }
         },

         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
               pendingPermissionRequest = -1;
               pendingPermissionIndex = -1;
            }
         }
      );
   }

   /**
    * Builds an OK/Cancel dialog whose two buttons share clickListener, so the listener must switch
    * on the button id; back or outside touch reaches cancelListener.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener);

      // Negative button uses the same listener
      builder.setNegativeButton(android.R.string.cancel, clickListener);

      builder.setOnCancelListener(cancelListener).create().show();
   }

   /**
    * After the settings screen closes, the write grant is checked again: granted continues to the
    * storage permission step with the stored type and index, refused clears them.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case WRITE_SETTINGS_PERMISSION_REQUEST:
            if (canWriteSettings())
            {
               if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
               {
                  ensureStoragePermissionThenSetRingtone(pendingPermissionRequest, pendingPermissionIndex);
               }
            } else
            {
               pendingPermissionRequest = -1;
               pendingPermissionIndex = -1;
            }
            break;

         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Dispatches context entries by group id, with the track index read from the item id; breaking
    * out of the switch still returns true, so a disabled or failed entry also consumes the
    * selection.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem)
   {
      final int index = menuItem.getItemId();
      // An item id of -1 carries no track index and goes to the superclass.
      if (index == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      switch (menuItem.getGroupId())
      {
         // The info dialog is two steps: the progress dialog shown here, whose onPrepareDialog
         // starts the metadata load for pendingTrackItem.
         case 6:
            if (playlist != null)
            {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null)
               {
                  pendingTrackItem = trackItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         // Each sound entry checks the write-settings grant first, then continues to the storage
         // permission step.
         case 1:
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
               {
                  ensureStoragePermissionThenSetRingtone(STORAGE_PERMISSION_FOR_RINGTONE, index);
               } else
               {
                  ensureWriteSettingsPermissionThenSetRingtone(STORAGE_PERMISSION_FOR_RINGTONE, index);
               }

               return true;
            }
            break;

         case 2:
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  ensureStoragePermissionThenSetRingtone(STORAGE_PERMISSION_FOR_NOTIFICATION, index);
               } else
               {
                  ensureWriteSettingsPermissionThenSetRingtone(STORAGE_PERMISSION_FOR_NOTIFICATION, index);
               }

               return true;
            }
            break;

         case 4:
            if (shareMenuEnabled)
            {
               Intent intent = null;

               if (playlist != null)
               {
                  final AudioItem trackItem = playlist.getItem(index);

                  if (trackItem != null)
                  {
                     // Share text from describeTrack; when it is empty the theme name fills the
                     // listening_to string instead.
                     String listeningTo = describeTrack(trackItem);

                     if (listeningTo.length() == 0)
                     {
                        listeningTo = getString(R.string.listening_to,
                           ThemeSettings.getThemeName(this, themeId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                  } else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         case 3:
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  ensureStoragePermissionThenSetRingtone(STORAGE_PERMISSION_FOR_ALARM, index);
               } else
               {
                  ensureWriteSettingsPermissionThenSetRingtone(STORAGE_PERMISSION_FOR_ALARM, index);
               }

               return true;
            }
            break;

         // Download and play: the cache service fires a PendingIntent for an AudioService PLAY of
         // this track once the download ends.
         case 11:
            if (playlist != null)
            {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
               {
                  // Fresh request codes from IdGenerator keep each PendingIntent from matching and
                  // reusing an earlier one, since flags are 0.
                  final int requestCode = IdGenerator.next();
                  final Playlist playlistToPlay = playlist;
                  final String trackTitle = trackItem.title;

                  Intent playIntent = new Intent("com.brameto.laguayutingtingoffline.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYER_TYPE", 0);

                  if (playlistToPlay != null)
                  {
                     playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYLIST_ID", playlistToPlay.playlistId);
                  }

                  // The playlist manager prefix and a PendingIntent that loads
                  // Audio594687_playlist.json let the service find this playlist again even if the
                  // activity has gone.
                  playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio594687_PlaylistManager.getActionPrefix());

                  if (trackTitle != null && !trackTitle.isEmpty())
                  {
                     playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.TITLE", trackTitle);
                  }

                  Intent loadIntent = Audio594687_PlaylistManager.createLoadIntent(this, "Audio594687_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this,
                     IdGenerator.next(), loadIntent, 0);
                  playIntent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                  final PendingIntent pendingIntent = PendingIntent.getService(this,
                     requestCode, playIntent, 0);

                  // A null PendingIntent shows an error toast and still returns true.
                  if (pendingIntent != null)
                  {
                     // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                     // AUTOPLAY true carries the same PendingIntent to the service.
                     if (cacheService != null)
                     {
                        cacheService.download(trackItem.uri, false, true, pendingIntent);
                     } else
                     {
                        Intent cacheIntent = new Intent("com.brameto.laguayutingtingoffline.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                     }

                     getEventPrefix();
                     getActivityTitleForAnalytics();
                     Analytics.track("Audio", "Play", "Audio594687");
                     return true;
                  } else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
            }
            break;

         // Download only: same conditions as entry 11 but no play intent; the unbound path sets
         // AUTOPLAY false.
         case 12:
            if (playlist != null)
            {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
               {
                  if (cacheService != null)
                  {
                     cacheService.downloadSimple(trackItem.uri);
                  } else
                  {
                     Intent cacheIntent = new Intent("com.brameto.laguayutingtingoffline.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", trackItem.uri);
                     cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }

                  return true;
               }
            }
            break;

         // Cancel needs the bound cache service to read the entry state; only a queued or
         // downloading entry sends CANCEL to FileDownloader, with a timestamp and the active cache
         // file name.
         case 13:
            if (playlist != null && cacheService != null)
            {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null)
               {
                  final AudioCacheService service = cacheService;
                  final String itemUri = trackItem.uri;

                  if (service.cacheMap != null && itemUri != null && itemUri.length() > 0)
                  {
                     final CacheItem.CacheState cacheState = service.cacheMap.getState(itemUri);

                     if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                     {
                        Intent cancelIntent = new Intent("com.brameto.laguayutingtingoffline.FileDownloader.action.CANCEL",
                           null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", itemUri);
                        cancelIntent.putExtra("com.brameto.laguayutingtingoffline.extra.TIMESTAMP",
                           System.currentTimeMillis());
                        cancelIntent.putExtra("com.brameto.laguayutingtingoffline.extra.AUDIO_CACHE_FILENAME",
                           service.currentFileName);
                        service.startService(cancelIntent);
                        return true;
                     }
                  }
               }
            }
            break;

         // Deletes the cached copy, directly when bound or through a DELETE intent to the cache
         // service.
         case 19:
            if (playlist != null)
            {
               final AudioItem trackItem = playlist.getItem(index);

               if (trackItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.delete(trackItem.uri);
                  } else
                  {
                     Intent cacheIntent = new Intent("com.brameto.laguayutingtingoffline.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", trackItem.uri);
                     startService(cacheIntent);
                  }

                  return true;
               }
            }
            break;

         // Pause and stop act only when the service holds this same list and the index is
         // playable; start index and auto start are reset before the action intent.
         case 16:
            if (audioService == null || playlist == null ||
                  !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                  !playlist.canPlayAt(index))
            {
               break;
            }

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.actionPause(), null,
                  Audio594687.this, audioService.getClass());
            startService(serviceIntent);
            return true;

         case 17:
            if (audioService == null || playlist == null ||
                  !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                  !playlist.canPlayAt(index))
            {
               break;
            }

            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            serviceIntent = new Intent(audioService.actionStop(), null,
                  Audio594687.this, audioService.getClass());
            startService(serviceIntent);
            return true;

         // Rewind on the service's list seeks to 0 and clears the stored progress; on another list
         // only the stored progress is cleared, so the track restarts later.
         case 18:
            boolean needUpdate = false;

            if (audioService != null && playlist != null)
            {
               if (playlist.isSamePlaylist(
                     audioService.getPlaylist()) && playlist.canPlayAt(index))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                  {
                     cacheService.setProgress(playlist.getUriAt(index), 0);
                  }
                  needUpdate = true;
               } else if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUriAt(index), 0);

                  needUpdate = true;
               }

               if (needUpdate)
               {
                  // Rows are redrawn so progress shown in the list restarts at 0; without an
                  // adapter the case breaks and still returns true.
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;

         // Play and resume both go through playPlaylistItem, which sends PLAY for the index.
         case 14:
         case 15:
            playPlaylistItem(index);

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio594687");
            return true;

         default:
            return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Builds "title (artist, album, year)", leaving out absent parts and the parentheses when all
    * three are absent. For title "Song", no artist, album "Hits" and year "1999" the text is "Song
    * (Hits, 1999)". A stream then gets a space and its uri appended. With no title the uri alone
    * is used, and with neither the argument is empty. The result is wrapped in the listening_to
    * string.
    */
   private String describeTrack(final AudioItem trackItem)
   {
      String listeningTo = "";

      if (trackItem != null)
      {
         final String trackTitle = trackItem.title;

         if (trackTitle != null && trackTitle.length() > 0)
         {
            final String trackArtist = trackItem.artist;
            final String trackAlbum = trackItem.album;
            final String trackYear = trackItem.year;

            final boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            final boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            final boolean hasYear = (trackYear != null && trackYear.length() > 0);

            if (hasArtist || hasAlbum || hasYear)
            {
               listeningTo = trackTitle + " (";

               if (hasArtist)
               {
                  listeningTo += trackArtist;

                  if (hasAlbum)
                  {
                     listeningTo += ", " + trackAlbum;
                  }

                  if (hasYear)
                  {
                     listeningTo += ", " + trackYear;
                  }
               } else if (hasAlbum)
               {
                  listeningTo += trackAlbum;

                  if (hasYear)
                  {
                     listeningTo += ", " + trackYear;
                  }
               } else if (hasYear)
               {
                  listeningTo += trackYear;
               }

               listeningTo += ")";
            } else
            {
               listeningTo = trackTitle;
            }

            if (trackItem.isStream())
            {
               if (listeningTo.length() > 0)
               {
                  listeningTo += " ";
               }

               listeningTo += trackItem.uri;
            }
         } else
         {
            final String trackUri = trackItem.uri;

            if (trackUri != null && trackUri.length() > 0)
            {
               listeningTo = trackItem.uri;
            }
         }
      }

      return getString(R.string.listening_to, listeningTo);
   }

   /**
    * Hands the track to SetRingtoneService after checks in this order: storage mounted, playlist
    * present, valid index, not a live item, and for a ringtone a phone present; each failure shows
    * its own toast. A pending index of -1 fails the index check and shows the selected-item error.
    */
   private void setRingtoneForItem(final int index, final int type)
   {
      final String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            final AudioItem trackItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (trackItem != null)
            {
               // A live item cannot become a sound; ringtoneTypeName puts the sound kind into the
               // message and throws IllegalArgumentException for any type other than the three
               // RingtoneManager ones.
               if (trackItem.type.isLive())
               {
                  final Toast toast = Toast.makeText(this, getString(
                     R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                     Toast.LENGTH_LONG);
                  toast.show();
               } else
               {
                  if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                  {
                     final Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                     toast.show();
                  } else
                  {
                     // The service gets the item, the playlist folder for resolving its asset
                     // path, and the sound type.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.brameto.laguayutingtingoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
                     intent.putExtra("com.brameto.laguayutingtingoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.brameto.laguayutingtingoffline.SetRingtoneService.RINGTONE_TYPE", type);

                     startService(intent);
                  }
               }
            } else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else
      {
         final Toast toast = Toast.makeText(this, getString(
            R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG);
         toast.show();
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Control-strip clicks: play, pause and stop need a bound service; prev and next move the
    * service when it holds this list and otherwise only move this list's cursor.
    */
   @Override
   public void onClick(final View view)
   {
      if (view == null)
      {
         return;
      }

      int id = view.getId();

      if (id == R.id.play)
      {
         // Play hands this list to the service and asks for its current index, or 0 with no
         // playlist.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            final Intent intent = new Intent(audioService.actionPlay(), null,
               Audio594687.this, audioService.getClass());
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0 );
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio594687");
         }
      } else if (id == R.id.pause)
      {
            if (audioService != null)
            {
               final Intent intent = new Intent(audioService.actionPause(), null,
                  Audio594687.this, audioService.getClass());
               startService(intent);
            }
      } else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            final Intent intent = new Intent(audioService.actionStop(), null,
               Audio594687.this, audioService.getClass());
            startService(intent);
         }
      } else if (id == R.id.prev)
      {
         if (isServiceOnCurrentPlaylist())
         {
            final Intent intent = new Intent(audioService.actionPrevious(), null,
               Audio594687.this, audioService.getClass());
            startService(intent);
         } else
         {
            if (playlist != null)
            {
               // Moving only the local cursor changes which row is marked current without starting
               // playback.
               playlist.moveToPrevious();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            } else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.next)
      {
         if (isServiceOnCurrentPlaylist())
         {
            final Intent intent = new Intent(audioService.actionNext(), null,
               Audio594687.this, audioService.getClass());
            startService(intent);
         } else
         {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            } else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
      } else if (id == R.id.indicator_shuffle)
      {
         // The shuffle indicator toggles between sequential and shuffle, with a toast naming the
         // new mode.
         if (getShuffleModeSetting() == PlaylistMode.SEQUENTIAL)
         {
            setShuffleMode(PlaylistMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on));
         } else
         {
            setShuffleMode(PlaylistMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off));
         }
      } else if (id == R.id.indicator_repeat)
      {
         // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
         switch (getRepeatModeSetting())
         {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /**
    * Managed dialogs: the info dialog keeps its inflated view in trackInfoView for
    * onPrepareDialog; the progress dialog's cancel stops the metadata load.
    */
   @Override
   protected Dialog onCreateDialog(final int id)
   {
      final Dialog dialog;
      final ProgressDialog pdialog;
      final AlertDialog.Builder builder;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);

            dialog = builder
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(final DialogInterface dialog, final int id)
                  {
                     // Clearing the flag stops onSaveInstanceState from reopening the dialog after
                     // recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(final DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface dialog)
               {
                  // Cancel does anything only while a load is running; removeDialog drops the
                  // managed dialog so it is not restored later.
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;

                     pendingTrackItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = pdialog;
            break;

         default:
            return super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share is forced onto the action bar with its icon when visible and removed otherwise; refresh
    * is kept only when needRefreshAction holds, and a spinner requested earlier is applied now
    * that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      MenuItem item;

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuVisible)
      {
         item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshActionPending)
         {
            showRefreshAction();
         }
      } else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Cancelling the metadata load keeps its callback from showing a dialog on a destroyed
    * activity.
    */
   @Override
   protected void onDestroy()
   {
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * used records whether this method handled the item; unhandled items, and the shuffle entries
    * which set used false after acting, are offered to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean used = true;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            // The service's current index is scrolled to only when it holds this list and has a
            // current track; otherwise a toast says there is none.
            if (isServiceOnCurrentPlaylist() && audioService.hasCurrentTrack() &&
                  layoutManager != null)
            {
               layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else
            {
               Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            }
            used = true;
            break;

         // Refresh saves the scroll position, rebuilds the list from resources through the manager
         // and shows the spinner until the expand result arrives.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Refresh", "Audio594687");
            break;

         // Share text prefers the service's current title, skipping the no_track placeholder, and
         // appends a stream's uri; with no current track it describes this list's current item;
         // the theme name is the last fallback.
         case R.id.share:
         {
            Intent intent = null;
            String listeningTo = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
               final String trackTitle = audioService.getTitle();

               if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(getString(R.string.no_track)))
               {
                  listeningTo = getString(R.string.listening_to, trackTitle);
               }

               final AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null && trackItem.isStream())
               {
                  if (listeningTo.length() > 0)
                  {
                     listeningTo += " ";
                  }

                  listeningTo += trackItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               listeningTo = describeTrack(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0)
            {
               listeningTo = getString(R.string.listening_to,
                  ThemeSettings.getThemeName(this, themeId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

            startActivity(intent);
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            used = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            used = false;
            break;

         // Repeat entries apply only with a playlist; without one they fall through to the
         // superclass.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
            } else
            {
               used = false;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else
            {
               used = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else
            {
               used = false;
            }
            break;

         case R.id.stop:
            if (audioService != null)
            {
               final Intent intent = new Intent(audioService.actionStop(), null,
                  Audio594687.this, audioService.getClass());
               startService(intent);
            }
            used = true;
            break;

         default:
            used = false;
            break;
      }

      if (!used)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
      }

      return used;
   }

   /**
    * Saving the scroll position here lets refreshPlaylistView return to it after the list is
    * rebuilt.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      saveListPosition();

      retainingInstance = false;
   }

   /**
    * Fills the prepared dialog: the info sections are redrawn from the saved strings, and the
    * progress dialog starts the matching metadata load.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog)
   {
      View item;
      TextView text;

      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
            // Skips filling when the dialog is being restored without info to show, or before its
            // view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
               break;
            }

            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null)
            {
               text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each of artist, album, year, stream and description shows its heading, rule and text
            // only when the string is non-empty and hides all three otherwise.
            item = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (item != null)
               {
                  item.setVisibility(View.VISIBLE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (item != null)
               {
                  item.setVisibility(View.GONE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }

               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            item = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (item != null)
               {
                  item.setVisibility(View.VISIBLE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (item != null)
               {
                  item.setVisibility(View.GONE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }

               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            item = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (item != null)
               {
                  item.setVisibility(View.VISIBLE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (item != null)
               {
                  item.setVisibility(View.GONE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }

               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            item = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (item != null)
               {
                  item.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (item != null)
               {
                  item.setVisibility(View.GONE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            item = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (item != null)
               {
                  item.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the text is laid out; before that the
                     // view has no height to scroll within.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // Restore the saved scroll position
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     } );
                  }
               }
            } else
            {
               if (item != null)
               {
                  item.setVisibility(View.GONE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }
            break;

         case DIALOG_GETTING_TRACK_INFO:
            // Three load paths: live items use PlaylistMetadataTask with the stream-info listener,
            // local items read the asset file, other items use StreamMetadataTask; each ends in
            // showTrackInfo.
            if (pendingTrackItem != null)
            {
               final AudioItem trackItem = pendingTrackItem;
               final String itemUri = trackItem.uri;
               final boolean isLiveStream = trackItem.type.isLive();

               // A live stream fetches fresh metadata only when its uri differs from
               // lastBadStatusPageUri. Otherwise the info dialog opens with empty stream details.
               if (isLiveStream)
               {
                  if (isNewTrackInfo(itemUri))
                  {
                     pendingTrackItem = trackItem;

                     final PlaylistMetadataTask task = new PlaylistMetadataTask(new Audio594687_StreamInfoListener(this, trackItem));
                     metadataTask = task;
                     task.execute(itemUri);
                  } else
                  {
                     showTrackInfo(trackItem, ShoutcastInfo.empty());
                  }
               } else
               {
                  pendingTrackItem = trackItem;

                  final MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener()
                  {
                     @Override
                     public void onMetadataLoaded(final ShoutcastInfo info)
                     {
                        showTrackInfo(trackItem, info);
                     }
                  };

                  if (trackItem.isLocal())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(listener);
                     metadataTask = task;

                     try
                     {
                        // Local tracks are read from assets, under the playlist folder when one is
                        // set. For example, folder "a" and uri "b.mp3" open "a/b.mp3". A request
                        // restored while the saved playlist still loads has no folder yet.
                        task.execute(getAssets().openFd(
                           trackItem.getAssetPath(playlist != null ? playlist.folder : null)));
                     } catch(IOException e)
                     {
                        // A missing asset clears the request and removes the progress dialog,
                        // posted so removal happens after the current prepare returns.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else
                  {
                     final StreamMetadataTask task = new StreamMetadataTask(listener);
                     metadataTask = task;
                     task.execute(itemUri);
                  }
               }
            } else
            {
               // No pending item, as when the dialog is restored without one, removes the progress
               // dialog instead of loading.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            item = subMenu.findItem((getShuffleModeSetting() ==
               PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            int id;

            switch (getRepeatModeSetting())
            {
               case OFF:
               default:
                  id = R.id.repeat_mode_off;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
            }

            item = subMenu.findItem(id);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 map to ringtone, notification and alarm; any other code goes to the
    * superclass.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
         final int[] grantResults)
   {
      switch (requestCode)
      {
         case STORAGE_PERMISSION_FOR_RINGTONE:
            // The track index was kept in pendingPermissionIndex. Both pending fields are cleared
            // below whether or not permission was granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case STORAGE_PERMISSION_FOR_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case STORAGE_PERMISSION_FOR_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtoneForItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionIndex = -1;
   }

   /**
    * On return to an expandable list, ads refresh and the list is re-expanded if the manager's
    * last status was EXPANDED, or reloaded from the saved file with a max age of 86400000 ms (one
    * day) if it was SAVED.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.refresh();

         final PlaylistManagerStatus status = Audio594687_PlaylistManager.getStatus(this);

         if (status == PlaylistManagerStatus.EXPANDED)
         {
            expandPlaylist();
         } else if (status == PlaylistManagerStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedState)
   {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is taken only while the info dialog shows; the other keys are written even
    * when their values are null.
    */
   @Override
   public void onSaveInstanceState(final Bundle savedState)
   {
      super.onSaveInstanceState(savedState);

      if (pendingTrackItem != null)
      {
         savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }

      savedState.putString("LastBad7Html", lastBadStatusPageUri);

      savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedState.putString("TrackInfoTitle", trackInfoTitle);
      savedState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedState.putString("TrackInfoArtist", trackInfoArtist);
      savedState.putString("TrackInfoYear", trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", trackInfoDescription);
      savedState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
      savedState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedState.putString("StatusText", statusText);
   }

   /**
    * Binds the player once per start, with a START action and player type 0, binds the cache
    * service, and registers each receiver only while its field is null; refreshControls then shows
    * the idle state until the service connects.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;

         final Intent intent = new Intent("com.brameto.laguayutingtingoffline.audio.action.START", null,
            this, AudioService.class);
         intent.putExtra("com.brameto.laguayutingtingoffline.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      if (!cacheBound)
      {
         bindService(new Intent("com.brameto.laguayutingtingoffline.AudioCache.action.START", null,
            this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (stateReceiver == null)
      {
         // The state receiver listens for state, position, track, now-playing text and error
         // broadcasts from the player service.
         IntentFilter filter = new IntentFilter(
            "com.brameto.laguayutingtingoffline.broadcast.STATE_CHANGED");
         filter.addAction("com.brameto.laguayutingtingoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brameto.laguayutingtingoffline.broadcast.POSITION_CHANGED");
         filter.addAction("com.brameto.laguayutingtingoffline.broadcast.TRACK_CHANGED");
         filter.addAction("com.brameto.laguayutingtingoffline.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         stateReceiver = new AudioServiceReceiver();
         broadcastManager.registerReceiver(stateReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.brameto.laguayutingtingoffline.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brameto.laguayutingtingoffline.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         // Playlist manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter filter = new IntentFilter(
            "com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         broadcastManager.registerReceiver(playlistReceiver, filter);
      }

      refreshControls();
   }

   /**
    * Undoes onStart in reverse: saves an expandable list unless the manager is already saving,
    * cancels the cache refresh, unbinds both services and unregisters every receiver.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio594687_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (refreshTask != null)
      {
         refreshTask.cancel(true);
         refreshTask = null;
      }

      if (serviceBound)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (stateReceiver != null)
      {
         broadcastManager.unregisterReceiver(stateReceiver);
         stateReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so later calls look them up again.
      titleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * A background of -1 leaves the strip color alone, while the text color is still applied to the
    * controls.
    */
   @Override
   protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
   {
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;

         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio594687_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Reads REPEAT_MODE from the shared preferences, defaulting to OFF; an unknown stored name
    * makes valueOf throw. valueOf never returns null, so the playlist and service fallbacks apply
    * only when getPrefs returns null.
    */
   private RepeatMode getRepeatModeSetting()
   {
      RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         } else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         } else
         {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default and the same fallback chain.
    */
   private PlaylistMode getShuffleModeSetting()
   {
      PlaylistMode mode = null;
      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
            PlaylistMode.SEQUENTIAL.name()));
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.playlistMode;
         } else if (audioService != null)
         {
            mode = audioService.getPlaylistMode();
         } else
         {
            mode = PlaylistMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private String ringtoneTypeName(final int type)
   {
      int resId;

      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resId);
   }

   /**
    * Asks the playlist manager to load Audio594687_playlist.json with the given max age; the
    * result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers an expand.
    */
   private void loadPlaylist(final long maxAgeMillis)
   {
      Intent intent = new Intent("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.action.LOAD", null,
            this, Audio594687_PlaylistManager.class);
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILENAME",
            "Audio594687_playlist.json");
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
      startService(intent);
   }

   /**
    * Rebuilds the list from the four resource arrays inside the playlist manager: a header-only
    * playlist with the stored modes is set as its current playlist first, the result is saved
    * afterwards, and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist()
   {
      final Intent intent = new Intent("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio594687_PlaylistManager.class);

      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Audio594687/playlist_1034322_804629_594687";
      builder.source = Playlist.SourceKind.AUTOMATIC;
      builder.defaultMode = getShuffleModeSetting();
      builder.repeatMode = getRepeatModeSetting();
      // The class name is the playlist id used when lists are compared with the service's.
      builder.playlistId = getClass().getName();
      Audio594687_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio594687_track_files);
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio594687_track_titles);
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio594687_track_descriptions);
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio594687_track_types);

      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILENAME",
            "Audio594687_playlist.json");
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      showRefreshAction();
   }

   /**
    * The manager takes the list to save from its current-playlist slot, so it is set just before
    * the SAVE request.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.action.SAVE", null,
            this, Audio594687_PlaylistManager.class);
      intent.putExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.FILENAME",
         "Audio594687_playlist.json");

      Audio594687_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
    * current index; commit writes synchronously before the activity may stop.
    */
   private void saveListPosition()
   {
      if (layoutManager == null)
      {
         return;
      }

      int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollIndex == RecyclerView.NO_POSITION)
      {
         scrollIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", scrollIndex);

            if (playlist != null)
            {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   /**
    * Shows the progress spinner on the refresh item, or defers it with refreshActionPending until
    * onCreateOptionsMenu finds the item.
    */
   private void showRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshActionPending = false;
      } else
      {
         refreshActionPending = true;
      }
   }

   /**
    * Removes the spinner and cancels any deferred request.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      refreshActionPending = false;
   }

   /**
    * Shuffle and repeat modes live in this named preferences file, separate from the activity's
    * private preferences used for scroll position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.brameto.laguayutingtingoffline.AudioActivity", MODE_PRIVATE);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Sets up controls and list, restores saved state, then picks the list source: a saved playlist
    * is loaded through the manager, otherwise the list is built here from resource arrays; while
    * the manager is loading neither happens.
    */
   @Override
   public void onCreate(final Bundle savedState)
   {
      super.onCreate(savedState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio594687_activity_title);

      boolean needTrackInfo = false;
      Resources res = getResources();

      ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
      if (controls != null)
      {
         controls.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id the inflated layout defines instead of imposing one.
         controls.setInflatedId(ViewStub.NO_ID);
         View inflated = controls.inflate();

         if (inflated == null)
         {
            controls.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button;

      button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         button.setOnClickListener(this);
      }

      // The adapter is attached later by refreshPlaylistView; fixed size lets the list skip
      // re-measuring when rows change.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1)
      {
         themeId = ThemeSettings.getThemeId(this);
      }

      // A restored pending item sets needTrackInfo, which makes the playlist load below use a max
      // age of 0.
      if (savedState != null)
      {
         showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

         lastBadStatusPageUri = savedState.getString("LastBad7Html");

         pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
         {
            needTrackInfo = true;
         }

         trackInfoTitle = savedState.getString("TrackInfoTitle");
         trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         trackInfoArtist = savedState.getString("TrackInfoArtist");
         trackInfoYear = savedState.getString("TrackInfoYear");
         trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedState.getString("TrackInfoDescription");
         trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

         statusText = savedState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         refreshActionPending = savedState.getBoolean(
            "StartProgressWhenActionReady");
         needRefreshAction = savedState.getBoolean(
            "NeedRefreshAction");
         playlistExpandable = savedState.getBoolean(
            "PlaylistIsExpandable");
      }

      final Intent intent = getIntent();

      if (intent != null)
      {
         // -1 when the launching intent has no "AutoPlayTrack" extra.
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }

      autoPlayPending = false;

      // A load already running in the manager will answer through the receiver, so no second load
      // or build starts.
      if (!Audio594687_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.hasSavedPlaylist(this);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // The max age is 0 when track info is pending or showing and 86400000 ms (one day)
            // otherwise.
            loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : 86400000);
         } else
         {
            Playlist.Builder builder = new Playlist.Builder(this);

            builder.path = "Audio594687/playlist_1034322_804629_594687";

            builder.state = Playlist.Builder.BuilderState.BUILDING;

            String files[] = res.getStringArray(
               R.array.Audio594687_track_files);
            String titles[] = res.getStringArray(
               R.array.Audio594687_track_titles);
            String descs[] = res.getStringArray(
               R.array.Audio594687_track_descriptions);
            String types[] = res.getStringArray(
               R.array.Audio594687_track_types);

            builder.items = null;

            builder.state = Playlist.Builder.BuilderState.BUILDING;

            boolean cancelled = false;

            // Items are built only when all four arrays exist and have equal length; for three
            // entries each, three items are made from file, title, description and type at the
            // same index. Otherwise items stays null and the playlist has no tracks.
            if (files != null && titles != null && descs != null &&
               types != null)
            {
               if (files.length == titles.length &&
                  files.length == descs.length &&
                  files.length == types.length)
               {
                  builder.items = new ArrayList<>(files.length);

                  for (int i = 0, count = files.length; i < count; i++)
                  {
                     if (builder.state == Playlist.Builder.BuilderState.CANCELLED)
                     {
                        cancelled = true;
                        break;
                     }

                     // A type string that names no AudioItemType makes valueOf throw.
                     AudioItem.AudioItemType trackType =
                        AudioItem.AudioItemType.valueOf(types[i]);

                     AudioItem.AudioItemBuilder item =
                        new AudioItem.AudioItemBuilder();
                     item.uri = files[i];
                     item.title = titles[i];
                     item.description = descs[i];
                     item.type = trackType;

                     final AudioItem trackItem = item.build();

                     builder.items.add(trackItem);
                  }
               }
            }

            if (!cancelled)
            {
               builder.timestamp = System.currentTimeMillis();

               builder.state = Playlist.Builder.BuilderState.DONE;
            }

            builder.source = Playlist.SourceKind.AUTOMATIC;
            builder.defaultMode = getShuffleModeSetting();
            builder.repeatMode = getRepeatModeSetting();
            builder.playlistId = getClass().getName();

            playlist = builder.build();

            refreshPlaylistView();
         }
      } else
      {
         // During a running load these flags are recomputed only on a fresh start, since a
         // restored state already carries them.
         if (savedState == null)
         {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            needRefreshAction = playlistExpandable;
         }

         if (Audio594687_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      final Display display = ((WindowManager)getSystemService(
         Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to take colors from the toolbar theme.
      applyToolbarTheme(-1);
   }

   /**
    * Derives primaryColor from the given color, or from the toolbar theme's text color when it is
    * -1, and tintColor as that theme's secondary color; transport buttons and times get primary,
    * the mode indicators get tint.
    */
   private void applyToolbarTheme(final int color)
   {
      if (color == -1)
      {
         final int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else
      {
         primaryColor = color;
      }

      tintColor = primaryColor;

      final int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
      }

      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null)
      {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.pause);
      if (image != null)
      {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null)
      {
         text.setTextColor(primaryColor);
      }

      text = (TextView)findViewById(R.id.time_current);
      if (text != null)
      {
         text.setTextColor(primaryColor);
      }

      image = (ImageView)findViewById(R.id.prev);
      if (image != null)
      {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.next);
      if (image != null)
      {
         image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_shuffle);
      if (image != null)
      {
         image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null)
      {
         image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      text = (TextView)findViewById(R.id.time_total);
      if (text != null)
      {
         text.setTextColor(primaryColor);
      }
   }

   /**
    * Also records the text in statusText, which onSaveInstanceState saves and refreshControls
    * checks against the no_track placeholder.
    */
   private void setTrackTitle(final String trackTitle)
   {
      statusText = trackTitle;

      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null)
      {
         titleView.setText(trackTitle);
      }
   }

   /**
    * The pause button replaces play only when playing and the service is also on this playlist.
    */
   private void updatePlayPauseButtons(final boolean playing)
   {
      boolean useStopState = playing && isServiceOnCurrentPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (useStopState)
         {
            playButton.setVisibility(View.GONE);
         } else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (useStopState)
         {
            pauseButton.setVisibility(View.VISIBLE);
         } else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Posts the first tick after the blinker interval; the running flag keeps a second call from
    * posting a duplicate.
    */
   private void startTitleBlink()
   {
      if (titleBlinker != null)
      {
         final BlinkTimer blinker = titleBlinker;

         if (!blinker.running)
         {
            blinker.handler.postDelayed(blinker.task, blinker.interval);
            blinker.running = true;
         }
      }
   }

   /**
    * Stops the ticks and leaves the time visible; does nothing before the time view has been
    * looked up.
    */
   private void stopTitleBlink()
   {
      if (titleBlinker != null && currentTimeView != null)
      {
         final BlinkTimer blinker = titleBlinker;

         blinker.handler.removeCallbacks(blinker.task);
         blinker.running = false;
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private static String getEventPrefix()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having one.
    */
   private boolean hasPhoneService()
   {
      boolean hasService = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(
         Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         switch (tm.getPhoneType())
         {
            case TelephonyManager.PHONE_TYPE_NONE:
               hasService = false;
               break;

            default:
               break;
         }
      }

      return hasService;
   }

   private void showMessage(final String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Guard used throughout: true only when the service is bound and holds the same list as this
    * activity.
    */
   private boolean isServiceOnCurrentPlaylist()
   {
      return (audioService != null && playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * A null uri never counts as new, and a uri equal to the last one with an unusable status page
    * is skipped.
    */
   private boolean isNewTrackInfo(final String itemUri)
   {
      return itemUri != null && !itemUri.equals(lastBadStatusPageUri);
   }

   /**
    * Needs the bound cache service as well as an existing file at the path.
    */
   private boolean isCacheFileAvailable(final String cachePath)
   {
      return cacheService != null && cachePath != null && cachePath.length() > 0 &&
         new File(cachePath).exists();
   }

   /**
    * Fills the trackInfo* fields for the info dialog. With stream info the title becomes the track
    * title, two line separators, then the song title (for example "Radio", blank line, "Tune").
    * Only a live item gets the stream block, whose status reads online when serverStatus is
    * non-zero. Artist, album and year are always cleared.
    */
   private void fillTrackInfo(final AudioItem trackItem, final ShoutcastInfo info)
   {
      String shoutcastText;

      // Compared by reference to the shared empty instance, so only real results build the stream
      // block.
      if (info != null && info != ShoutcastInfo.empty())
      {
         final String lineSeparator = System.getProperty("line.separator");

         trackInfoTitle = info.getSongTitle().length() > 0 ?
            trackItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackItem.title;

         shoutcastText = !trackItem.type.isLive() ? "" : new StringBuilder()
            .append(getString(info.serverStatus != 0 ?
               R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
               info.currentListeners, info.uniqueListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners,
               info.peakListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners,
               info.maxListeners))
            .append(lineSeparator)
            .append(getString(R.string.metadata_bitrate,
               info.bitrate))
            .toString();
      } else
      {
         trackInfoTitle = trackItem.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = trackItem.description;
   }

   /**
    * Called by the metadata listeners; clears the task and request at once, then posts the swap
    * from progress dialog to info dialog through the handler.
    */
   void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info)
   {
      metadataTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               fillTrackInfo(trackItem, info);
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewTrackInfo(trackItem.uri);
            }
         });
      }
   }

   // Hands the given playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(final Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         final Playlist serviceList = audioService.getPlaylist();

         if (serviceList != null)
         {
            // With a service list present, the activity's list is compared to it field by field; a
            // null activity list counts as different.
            Playlist.ensureInitialized();

            final Playlist current = playlist;
            boolean same = true;

            if (current != serviceList)
            {
               if (current instanceof Playlist)
               {
                  if (!ObjectUtils.equal(serviceList.title, current.title)
                        || !ObjectUtils.equal(serviceList.playlistId, current.playlistId)
                        || !ObjectUtils.equal(serviceList.sourceKind, current.sourceKind)
                        || !ObjectUtils.equal(serviceList.folder, current.folder)
                        || !ObjectUtils.equal(serviceList.playlistMode, current.playlistMode)
                        || !ObjectUtils.equal(serviceList.description, current.description)
                        || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                        || !ObjectUtils.equal(serviceList.lastModified, current.lastModified)
                        || !ObjectUtils.equal(serviceList.items, current.items)
                        || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder))
                  {
                     same = false;
                  }
               } else
               {
                  same = false;
               }
            }

            if (!same)
            {
               // A different list is handed over only when the service's list is the same playlist
               // as the new one; otherwise the service keeps its own.
               if (!serviceList.isSamePlaylist(newPlaylist))
               {
                  return;
               }

               int currentIndex = serviceList.getCurrentIndex();

               // Finds the playing item in the new list, first by equals, then by uri ignoring
               // case. For example, a service playing uri "B.mp3" with new items "a.mp3" and
               // "b.mp3" lands on index 1; with no match the index stays unchanged.
               if (currentIndex == -1 || !AudioItem.sameTrack(
                     serviceList.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  final AudioItem currentItem = audioService.getCurrentItem();
                  currentIndex = -1;

                  if (currentItem != null)
                  {
                     if (newPlaylist.items != null)
                     {
                        final int size = newPlaylist.items.size();
                        for (int index = 0; index < size; index++)
                        {
                           if (currentItem.equals(newPlaylist.items.get(index)))
                           {
                              currentIndex = index;
                              break;
                           }
                        }
                     }

                     if (currentIndex == -1)
                     {
                        final String currentUri = currentItem.uri;

                        if (newPlaylist.items != null && currentUri != null)
                        {
                           final int size = newPlaylist.items.size();
                           for (int index = 0; index < size; index++)
                           {
                              if (currentUri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                              {
                                 currentIndex = index;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes the service's player state so the rows show the right play mark.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Attaches the adapter on first call and updates it later, restores the saved scroll row, then
    * runs any auto play.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this,
            this, this, playlist));
      } else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final int index = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrackIndex >= 0)
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto play starts only when the service is preparing or paused on another list, so
            // playback in progress is not interrupted.
            if (audioService.isPreparing() ||
                  (audioService.isPaused() && !samePlaylist))
            {
               playPlaylistItem(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         } else
         {
            // With no pending auto play the method returns before clearing the flag, which is
            // already false.
            if (!autoPlayPending)
            {
               return;
            }

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isPreparing() ||
                  (audioService.isPaused() && !samePlaylist))
            {
               playPlaylistItem(0);
            }
         }

         autoPlayPending = false;
      }
   }

   /**
    * Zeroes progress and the current time, looking the bar up again if onStop dropped it.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }

      setCurrentTimeText("0:00");
   }

   /**
    * Seek bar is looked up each call. With the service on this list it is enabled with the track's
    * duration as max, position and times are set, polling starts while playing and user drags seek
    * the service; otherwise the strip shows the idle state with no_track and the rows are redrawn.
    */
   private void refreshControls()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isServiceOnCurrentPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The service title replaces the label only when none is shown yet or it still
               // reads no_track, so a newer now-playing text is kept.
               if (titleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getTitle());
               }

               String timeText;
               int position = audioService.getPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else
               {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);

               position = audioService.getDuration();
               if (position != -1)
               {
                  timeText = TimeFormatter.format(position);
               } else
               {
                  timeText = "0:00";
               }
               setTotalTimeText(timeText);

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressTicker, 1000L);
               }
            } else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(final SeekBar bar,
                     final int progress, final boolean fromUser)
                  {
                     if (fromUser && audioService != null)
                     {
                        if (isServiceOnCurrentPlaylist())
                        {
                           audioService.seekTo(progress);
                        }

                        // The label follows a user drag; the service is asked to seek only while
                        // it holds this list.
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(final SeekBar bar) {}

                  @Override
                  public void onStopTrackingTouch(final SeekBar bar) {}
               });

            updatePlayPauseButtons(audioService.isPlaying());
         } else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void setCurrentTimeText(final String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(final String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(timeText);
      }
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleModeSetting());
      updateRepeatIndicator(getRepeatModeSetting());
   }

   /**
    * Sequential draws the shuffle icon in the tint color, shuffle recolors it with the primary
    * color.
    */
   private void updateShuffleIndicator(final PlaylistMode mode)
   {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               color = tintColor;
               break;

            case SHUFFLE:
               color = primaryColor;
               break;

            default:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Off draws the repeat icon in tint, all tracks in primary, and one track switches to the
    * repeat-one icon in primary.
    */
   private void updateRepeatIndicator(final RepeatMode mode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (indicator != null)
      {
         int color;

         switch (mode)
         {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               color = tintColor;
               break;

            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;

            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;

            default:
               indicator.setImageDrawable(getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to this list and the service's list, stores it in preferences and shows the
    * message when given.
    */
   private void setShuffleMode(final PlaylistMode mode, final String message)
   {
      if (playlist != null)
      {
         playlist.playlistMode = mode;

         if (mode == PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;

      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.playlistMode = mode;

         if (mode == PlaylistMode.SHUFFLE)
         {
            boolean usingList = false;

            if (playlist != null)
            {
               // The service list copies this list's shuffle order when it has no items or the
               // same count, so both play in one order; for an order of 10 and a service list of
               // 12 it shuffles on its own.
               if (playlist.shuffleOrder != null &&
                  ((servicePlaylist.items == null ||
                  servicePlaylist.items.size() == 0) ||
                  (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
               {
                  servicePlaylist.shuffleOrder = new ArrayList<>(
                     playlist.shuffleOrder);

                  usingList = true;
               }
            }

            if (!usingList)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());

            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showMessage(message);
      }
   }

   /**
    * Applies the mode to the service and this list, redraws the indicator, stores it and shows the
    * message when given.
    */
   private void setRepeatMode(final RepeatMode mode, final String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());

            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showMessage(message);
      }
   }

   /**
    * Sets the current index, reads the item from the adapter's list and, with a bound service,
    * hands it this list and sends PLAY for the index; without an item or a service nothing is
    * sent.
    */
   private void playPlaylistItem(final int index)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      final AudioItem trackItem = (adapter != null) ?
         (adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
         null;

      if (trackItem != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.actionPlay(),
               null, Audio594687.this, audioService.getClass());
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshControls take the new title from the service.
            titleView = null;

            // An unbound service is bound again with the same intent; a bound one gets
            // refreshControls at once.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
               refreshControls();
            }
         }
      }
   }

   /**
    * Reconciles cache states with files on disk and with the player off the main thread; owner
    * must be set before execute, and onPostExecute redraws rows if anything changed and the task
    * was not cancelled.
    */
   final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
   {
      Audio594687 owner;

      @Override
      protected void onPostExecute(final Object result)
      {
         boolean cacheChanged = ((Boolean)result).booleanValue();

         if (!isCancelled())
         {
            if (cacheChanged && owner.recyclerView != null)
            {
               RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {}

      @Override
      protected Object doInBackground(final Object... data)
      {
         boolean cacheChanged = false;

         if (owner.playlist != null && owner.cacheService != null)
         {
            final String storageState = Environment.getExternalStorageState();
            // A read-only mount counts as available for checking whether cached files still exist.
            final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) ||
               Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

            final boolean isAutoCacheEnabled = CacheSettings.isAutoCacheEnabled();

            if (owner.audioService != null)
            {
               final boolean sameList = owner.playlist.isSamePlaylist(
                     owner.audioService.getPlaylist());

               // Tracks are matched against the service's current item only when it holds this
               // list; the uri comparison normalizes both sides and ignores case.
               final AudioItem currentItem = (sameList) ?
                  owner.audioService.getCurrentItem() : AudioItem.none();
               final int size = owner.playlist.size();

               for (int index = 0; index < size && !isCancelled(); index++)
               {
                  final AudioItem item = owner.playlist.getItem(index);
                  if (item == null)
                  {
                     continue;
                  }

                  final String uri = item.uri;
                  final boolean sameTrack = (currentItem != null &&
                     item.uri != null && currentItem.uri != null) ?
                     AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                     AudioItem.normalizeUri(currentItem.uri)) : false;

                  // A stored entry whose file is gone is marked not cached; a DOWNLOADED entry
                  // becomes cached if its file exists and NONE if not.
                  if (owner.cacheService.hasItem(uri))
                  {
                     final CacheItem cacheEntry = owner.cacheService.getItem(uri);

                     if (cacheEntry.stored)
                     {
                        final boolean fileAvailable = externalStorageAvailable &&
                           owner.isCacheFileAvailable(cacheEntry.cachePath);

                        if (!fileAvailable)
                        {
                           owner.cacheService.setCached(uri, false);

                           cacheChanged = true;
                        }
                     } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        final boolean fileAvailable = externalStorageAvailable &&
                           owner.isCacheFileAvailable(cacheEntry.cachePath);

                        if (fileAvailable)
                        {
                           owner.cacheService.setCached(uri, true);
                        } else
                        {
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }

                        cacheChanged = true;
                     }

                     final CacheItem.CacheState entryState = cacheEntry.state;

                     // With auto caching on, a QUEUED cacheable non-live entry is downloaded
                     // again; a PLAYING or STREAMING mark on any track other than the current one
                     // becomes STOPPED.
                     if (isAutoCacheEnabled && entryState == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isCacheable() && !item.type.isLive())
                        {
                           owner.cacheService.downloadSimple(item.uri);
                        }
                     } else if (entryState == CacheItem.CacheState.PLAYING || entryState == CacheItem.CacheState.STREAMING)
                     {
                        if (!sameList || !sameTrack)
                        {
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                           cacheChanged = true;
                        }
                     }
                  }

                  // The current track's entry mirrors the player: STREAMING or PLAYING while
                  // playing, PAUSED when paused; any other state leaves it as is and reports no
                  // change.
                  if (sameList && sameTrack)
                  {
                     if (owner.audioService.isPlaying())
                     {
                        if (owner.audioService.isStreaming())
                        {
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else
                        {
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                     } else if (owner.audioService.isPaused())
                     {
                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                     } else
                     {
                        continue;
                     }
                     cacheChanged = true;
                  }
               }
            } else
            {
               // Without a bound player only the file checks run; stored entries with files and
               // other states count as unchanged.
               final int size = owner.playlist.size();

               for (int index = 0; index < size && !isCancelled(); index++)
               {
                  final AudioItem item = owner.playlist.getItem(index);
                  if (item == null)
                  {
                     continue;
                  }

                  final String uri = item.uri;

                  if (owner.cacheService.hasItem(uri))
                  {
                     final CacheItem cacheEntry = owner.cacheService.getItem(uri);

                     if (cacheEntry.stored)
                     {
                        final boolean fileAvailable = externalStorageAvailable &&
                           owner.isCacheFileAvailable(cacheEntry.cachePath);

                        if (fileAvailable)
                        {
                           continue;
                        }

                        owner.cacheService.setCached(uri, false);
                     } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        final boolean fileAvailable = externalStorageAvailable &&
                           owner.isCacheFileAvailable(cacheEntry.cachePath);

                        if (fileAvailable)
                        {
                           owner.cacheService.setCached(uri, true);
                        } else
                        {
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                     } else
                     {
                        continue;
                     }

                     cacheChanged = true;
                  }
               }
            }
         }

         return Boolean.valueOf(cacheChanged);
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.brameto.laguayutingtingoffline.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         } else if ("com.brameto.laguayutingtingoffline.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Ignores every broadcast while the service is not on this list, so another list's playback
    * leaves this screen idle.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if (!isServiceOnCurrentPlaylist())
         {
            return;
         }

         if ("com.brameto.laguayutingtingoffline.broadcast.STATE_CHANGED".equals(action))
         {
            final String state = intent.getStringExtra(
               "com.brameto.laguayutingtingoffline.extra.STATE");
            final int newPlayerType = intent.getIntExtra(
               "com.brameto.laguayutingtingoffline.extra.PLAYER_TYPE", 0);

            // A missing or unknown state string makes valueOf throw.
            final AudioService.PlayerState playerState =
               AudioService.PlayerState.valueOf(state);

            switch (playerState)
            {
            // Preparing shows the service title and the pause button early and resets progress
            // before the track is ready.
            case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getTitle());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
               break;

            case Playing:
               refreshControls();
               updatePlayPauseButtons(true);
               stopTitleBlink();
               break;

            case Paused:
               updatePlayPauseButtons(false);
               startTitleBlink();
               break;

            // Stopped clears the title unless it already reads no_track.
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);
               stopTitleBlink();

               if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle("");
               }
               break;

            default:
               break;
            }

            // Rows are redrawn after every state change so the playing mark follows the player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.brameto.laguayutingtingoffline.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               final int seekPos = intent.getIntExtra(
                  "com.brameto.laguayutingtingoffline.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               setCurrentTimeText(TimeFormatter.format(seekPos));
            }
         } else if ("com.brameto.laguayutingtingoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra(
               "com.brameto.laguayutingtingoffline.extra.NOW_PLAYING_TEXT");

            // Empty text becomes the no_track placeholder; while stopped, a new text blanks a
            // title that is not already the placeholder.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null &&
                  audioService.getState() == AudioService.PlayerState.Stopped)
            {
               if (statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         } else if ("com.brameto.laguayutingtingoffline.broadcast.TRACK_CHANGED".equals(action))
         {
         } else if ("com.brameto.laguayutingtingoffline.broadcast.ERROR".equals(action))
         {
            // Errors replace the title with the message when one is given.
            String errorMessage = intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.ERROR_MESSAGE");

            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
      }
   }

   /**
    * Applies playlist manager results: a loaded or expanded list replaces this one, a missing
    * saved list triggers an expand, and an expand error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the list is replaced, so it says whether the service had no list or
            // held the old one.
            final boolean serviceOnPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            final RepeatMode repeatMode = getRepeatModeSetting();
            final PlaylistMode shuffleMode = getShuffleModeSetting();

            final Playlist filePlaylist = Audio594687_PlaylistManager.getCurrentPlaylist();

            if (filePlaylist != null)
            {
               playlist = filePlaylist;

               // The stored shuffle and repeat modes override whatever the file carried.
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateModeIndicators();

               // The loaded list is saved again under the adjusted modes; the expanded branch
               // skips this since the expand request already asked for a save.
               savePlaylist();

               // A service that had no list or held the old one is given the new instance.
               if (serviceOnPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshControls();

               if (audioService != null && isServiceOnCurrentPlaylist()
                     && audioService.getState() == AudioService.PlayerState.Paused)
               {
                  startTitleBlink();
               }
            }
         } else if ("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         } else if ("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            final boolean serviceOnPlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            final RepeatMode repeatMode = getRepeatModeSetting();
            final PlaylistMode shuffleMode = getShuffleModeSetting();

            final Playlist filePlaylist = Audio594687_PlaylistManager.getCurrentPlaylist();

            if (filePlaylist != null)
            {
               playlist = filePlaylist;

               playlist.repeatMode = repeatMode;
               playlist.playlistMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();
               updateModeIndicators();

               if (serviceOnPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshAction();
         } else if ("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         } else if ("com.brameto.laguayutingtingoffline.Audio594687.PlaylistManager.broadcast.ERROR".equals(action))
         {
            final String statusName = intent.getStringExtra("com.brameto.laguayutingtingoffline.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
               // An unknown status name makes valueOf throw.
               final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

               switch (status)
               {
               case ERROR_EXPANDING:
                  hideRefreshAction();
                  break;

               case ERROR_LOADING:
                  break;

               case ERROR_SAVING:
                  break;

               default:
                  break;
               }
            }
         }
      }
   }
}
