/*
 * Keeps an index of audio URIs to locally cached files, held in AudioCacheMap objects keyed by
 * cache-file name, and drives the helper services that download files and load, save or update
 * those index files. Requests arrive as AudioCacheApi calls from bound clients or as action
 * intents to onStartCommand, and each starts a helper service. The helper's outcome comes back as
 * a local broadcast to one of four receivers registered in onCreate. Those receivers update item
 * statuses in the current map and re-broadcast the results under AudioCache actions, and the
 * status listener marks the map changed so saveIfChanged can persist it. pendingSaveName and
 * pendingLoadName each track one save or load in flight, while activeDownloads and
 * pendingDownloads keep the service in the foreground until the last download ends, when it saves,
 * leaves the foreground and stops itself.
 */
package com.brameto.laguayutingtingoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and a bound service. Bound clients call the AudioCacheApi methods through
 * the binder, while onStartCommand offers the same save, load, download and delete operations as
 * intent actions. LocalBroadcastManager delivers every receiver callback below on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Process-wide registry of cache maps by cache-file name. It is static, so it is shared by
     * every instance of the service, and a map can outlive the instance that registered it. It is
     * created on first registration, and as a ConcurrentHashMap it rejects null keys and values,
     * which registerCacheMap never passes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Receives AudioCacheSaver replies; null while unregistered, which is how onCreate and
     * onDestroy tell whether to register or unregister it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none. startSaver refuses a
     * second save of the same name, and the saver receiver ignores replies whose name does not
     * match.
     */
    private String pendingSaveName;
    /**
     * Wall-clock milliseconds. lastModifiedTime moves forward on each status change and after each
     * load or merge. lastSavedTime records when the last completed save began. pendingSaveTime
     * holds the start of the save in flight until its SAVED reply promotes it.
     */
    private long lastSavedTime, lastModifiedTime, pendingSaveTime;
    /**
     * Receives FileDownloader replies for every download, including ones tagged for another cache
     * file.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate and used for every broadcast and receiver here; LocalBroadcastManager keeps
     * them inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Given to each AudioCacheMap this service creates or adopts, so a map can report the outcome
     * of removing a cached file. Success becomes a DELETED broadcast, and failure becomes an ERROR
     * broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        
        @Override
        public final void onResult(String filename, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(filename, path);
            }
            else
            {
                String m = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, m);
            }
        }
        
    };
    /**
     * The map in use for currentFileName. switchTo and a merge-and-delete load replace it, and
     * onDestroy sets it to null, which is why each API method checks it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Name of the cache file the current map belongs to, empty until switchTo sets it. Save and
     * load requests without a name fall back to it, and each download is tagged with it so that
     * replies can be matched to the right map.
     */
    String currentFileName = "";
    /**
     * A cache file to load once the save in flight finishes. Each saver outcome loads it and then
     * clears it, and load clears it when that same name is loaded directly.
     */
    private String nextFileName = "";
    /**
     * Downloads started while this service holds the foreground. An end event whose URI was
     * pending, or whose tag matches the current file, lowers it. Reaching zero or less resets it
     * to zero and triggers save, stopForeground and stopSelf.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is null rather than empty: addPendingDownload
     * creates it and the end handlers drop it again once the last entry is removed. download
     * returns early for a URI found here.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Receives AudioCacheLoader replies.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or empty; load refuses to start a second
     * load of the same name.
     */
    private String pendingLoadName;
    /**
     * Receives AudioCacheUpdater replies for downloads recorded into a cache file other than the
     * current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional listener that gets each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Installed as the statusListener of every map this service makes current. Each change stamps
     * lastModifiedTime, which hasChangedSinceSave compares. It then broadcasts STATUS_CHANGE with
     * the state's enum name and the key the map reported.
     */
    private AudioCacheApi.StatusListener broadcastStatusListener = new AudioCacheApi.StatusListener() {
        
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            // LocalBroadcastManager.sendBroadcast only queues the intent; receivers run later on
            // the main thread.
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.STATUS_CHANGE").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.STATUS", status.name()).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FILE", filename));
            // Read into a local once, so the null check and the call use the same listener even if
            // the field changes in between.
            AudioCacheApi.StatusListener l = externalStatusListener;
            if (l != null)
                l.onStatusChanged(filename, status);
        }
        
    };

    /**
     * Registers map under filename, or removes the entry when map is null; an empty or null name
     * is ignored. Example: registerCacheMap("a.dat", m) then registerCacheMap("a.dat", null)
     * leaves getCacheMap("a.dat") returning null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
            return;
        // Created lazily on the first call; getCacheMap treats a null registry as empty.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }
    
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /** The file of uri in the main cache, the one the screen loads, when it is there; else null */
    static String getCachedFile(String uri) {
        // Null as well until some map is registered under this exact name.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        return map != null ? map.getCachedFile(uri) : null;
    }

    /**
     * Every bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    /**
     * Reports whether markNotFound has flagged filename, reading the private "AudioCacheService"
     * preferences under the key "notfound_" plus the name. An empty name or a missing key gives
     * false. filename must not be null, because its length is read before any check.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (pref != null)
            {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }
    
    /**
     * Sets that flag for filename; null and empty names are skipped. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so isNotFound sees the flag
     * straight away. Nothing in this class clears it again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor e = pref.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }
    
    /**
     * The comparison is strict, so equal timestamps count as saved. Example: a status change at
     * 1000 ms followed by a save started at 1500 ms leaves 1500 > 1000 once it is SAVED, so nothing
     * is saved again until the next change.
     */
    private boolean hasChangedSinceSave() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentFileName only when it has changed since the last
     * completed save began. It is called when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }
    
    /**
     * Starts AudioCacheSaver for filename unless the name is null or empty, map is null, or a save
     * of that same name is already in flight. A save of a different name may start while one runs,
     * and pendingSaveName then tracks only the newer one.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && 
            !filename.equals(pendingSaveName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is first put in the static
            // registry under that name, where getCacheMap can find it.
            registerCacheMap(filename, map);

            saverIntent.putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", filename);
            pendingSaveName = filename;
            // Stamped before the saver starts; the SAVED reply copies it into lastSavedTime.
            pendingSaveTime = System.currentTimeMillis();
            
            // On Android O and later the platform requires a service started this way to call
            // startForeground within a short time.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    
    /**
     * Creates the notification channel, ensures a usable map with the status listener attached,
     * and registers the four helper receivers. Each receiver is null-checked so it is registered
     * once per instance; onDestroy unregisters them and sets them back to null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id "audio_cache" must match the
        // one getNotificationBuilder uses. Low importance, with no badge, lights or vibration, and
        // hidden on the lock screen, keeps download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel c = new NotificationChannel("audio_cache", name,
            NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            notificationManager.createNotificationChannel(c);
        }
        // The field initializer already built a map with the delete callback, so a new one is made
        // only when the field holds null or the shared EMPTY map. The status listener is attached
        // in either case.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = broadcastStatusListener;
        // Five FileDownloader actions; FileDownloaderReceiver picks its branch by action string.
        if (downloaderReceiver == null)
        {
            IntentFilter fi = new IntentFilter(
                "com.brameto.laguayutingtingoffline.FileDownloader.broadcast.DOWNLOADED");
            fi.addAction("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.DOWNLOADING");
            fi.addAction("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.PROGRESS");
            fi.addAction("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.CANCELLED");
            fi.addAction("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                downloaderReceiver,
                fi);
        }
        // Saver replies: SAVED, CANCELLED and ERROR.
        if (saverReceiver == null)
        {
            IntentFilter fi = new IntentFilter(
                "com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.SAVED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.CANCELLED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                saverReceiver,
                fi);
            // Starts with no save in flight.
            pendingSaveName = "";
        }
        // Loader replies, including FILE_NOT_FOUND.
        if (loaderReceiver == null)
        {
            IntentFilter fi = new IntentFilter(
                "com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.LOADED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.CANCELLED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                loaderReceiver,
                fi);
            // Starts with no load in flight.
            pendingLoadName = "";
        }
        // Updater replies: SAVED, CANCELLED and ERROR.
        if (updaterReceiver == null)
        {
            IntentFilter fi = new IntentFilter(
                "com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.SAVED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.CANCELLED");
            fi.addAction("com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.ERROR");
            fi.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                updaterReceiver,
                fi);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Unregisters every receiver first, so no helper reply can act on this instance after its map
     * is detached. Clearing pendingSaveName before saveIfChanged lets a final save of the current
     * file start even if one was already in flight. That save must come before cacheMap is set to
     * null, because startSaver ignores a null map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone. Its listener and
        // delete callback are cleared so it stops calling back into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; an unknown action does nothing. Every branch returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent after
     * killing it. The intent and its action are read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.START"))
        {
            return START_NOT_STICKY; // nothing to do; the service is already running
        }
        // SAVE_CACHE: an empty or missing FILENAME falls back to currentFileName. With
        // ONLY_IF_CHANGED set, the request is dropped when the current map is unchanged, for
        // example when lastModifiedTime and lastSavedTime are both 2000 ms. That check looks at
        // the current map, whatever name was given.
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            if (intent.getBooleanExtra("com.brameto.laguayutingtingoffline.extra.ONLY_IF_CHANGED", 
                false) && 
                !hasChangedSinceSave())
                return START_NOT_STICKY;
            save(filename);
            return START_NOT_STICKY;
        }
        // LOAD_CACHE: same file-name fallback. load then ignores an empty name and a name whose
        // load is already in flight.
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            load(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.SET_ITEM"))
        {
            return START_NOT_STICKY;
        }
        // DOWNLOAD: the extras map straight onto download's arguments. Absent booleans default to
        // false, and an absent AUTOPLAY_INTENT to null.
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.DOWNLOAD"))
        {
            this.download(intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI"),
                intent.getBooleanExtra("com.brameto.laguayutingtingoffline.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY", false), 
                (PendingIntent)intent.getParcelableExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        }
        // DELETE: the URI to remove from the cache comes in FROM_URI.
        if (action.equals("com.brameto.laguayutingtingoffline.AudioCache.action.DELETE"))
        {
            this.delete(intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * This and the other AudioCacheApi delegates do nothing while cacheMap is null after
     * onDestroy, or return false, CacheItem.empty() or an empty path.
     */
    @Override
    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null)
        {
            cacheMap.setCached(uri, cached);
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return this.cacheMap != null ? this.cacheMap.isCached(uri) : false;
    }

    /**
     * Removes a cached file only when the URI is non-empty, caching is enabled and the map marks
     * it cached; otherwise it returns false. If the file exists, FileDeleter removes it in the
     * background and this returns true at once, before the outcome is known. If the file is
     * already gone, the entry is reset to not cached and READY without any broadcast. An empty
     * cache path changes nothing but still returns true.
     */
    @Override
    public final boolean delete(final String uri) {
        if (this.cacheMap != null)
        {
            if (uri != null && uri.length() > 0 && CacheSettings.isEnabled() &&
                this.cacheMap.isCached(uri))
            {
                final String path = this.cacheMap.getCachePath(uri);
                // Kept for the result, which can arrive after onDestroy cleared the field.
                final AudioCacheMap map = this.cacheMap;
                if (path != null && path.length() > 0)
                {
                    File f = new File(path);
                    if (f.exists())
                    {
                        // The result listener captures uri, path and the map. On success it resets
                        // the entry the same way as the missing-file branch and broadcasts
                        // DELETED. On failure it broadcasts ERROR with a message naming the path.
                        new FileDeleter(new FileDeleter.DeleteResultListener() {
                                            
                                @Override
                                public final void onResult(boolean success) {
                                    if (success)
                                    {
                                        map.setCached(uri, false);
                                        map.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        String m = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(uri, m);
                                    }
                                }
                                            
                            }
                        ).execute(path);
                        return true;
                    }
                    // the file is already gone; only the cache entry needs resetting
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Checks run in order. A URI already pending returns true and starts nothing new. A null map
     * or empty URI returns false. Without overwrite, a URI the map marks cached whose file still
     * exists is set READY, announced with ALREADY_IN_CACHE, and returns true. An entry marked
     * cached whose file is missing falls through and downloads again. With caching disabled
     * nothing starts and the result is false.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pAutoplay) {
        if (isPending(uri))
            return true;
        if (this.cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (!overwrite && 
                    this.cacheMap.isCached(uri))
                {
                    String path = this.cacheMap.getCachePath(uri);
                    File f = new File(path);
                    if (f.exists())
                    {
                        this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastManager.sendBroadcast(
                            new Intent("com.brameto.laguayutingtingoffline.AudioCache.broadcast.ALREADY_IN_CACHE").
                                    addCategory(Intent.CATEGORY_DEFAULT).
                                    putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", uri).
                                    putExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH", path));
                        return true;
                    }
                }
                if (CacheSettings.isEnabled())
                {
                    // QUEUED goes through the map's status listener, so the map counts as changed
                    // from here on.
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // mkdirs creates any missing parent directories. Its result is not checked,
                    // and an existing directory is fine.
                    File dir = new File(this.cacheMap.getDirectory());
                    dir.mkdirs();
                    // The new path is stored in the map first, so getCachePath below returns it as
                    // the download target.
                    String path = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, path);
                    Intent intent =
                        new Intent(this, FileDownloader.class);
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", uri);
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH", this.cacheMap.getCachePath(uri));
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY", autoplay);
                    // The tag names the cache file that is current now. The receiver compares it
                    // with currentFileName when the reply arrives, which tells apart replies for a
                    // file that has since been switched away from.
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pAutoplay != null)
                        intent.putExtra("com.brameto.laguayutingtingoffline.extra.AUTOPLAY_INTENT", pAutoplay);
                    intent.putExtra("com.brameto.laguayutingtingoffline.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.brameto.laguayutingtingoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                    // On the shared builder the content text is reset to empty here, while any
                    // progress bar set by an earlier PROGRESS update stays on the builder.
                    Notification n = getNotificationBuilder().setContentText("").build();
                    // Counted before the service enters the foreground; each end handler for this
                    // URI lowers it again.
                    activeDownloads++;
                    // The service enters the foreground for the download. PROGRESS updates post
                    // under the same notification id and replace this notification.
                    // stopForeground(true) removes it once activeDownloads falls to zero. Started
                    // as well as bound, the service outlives the screen's unbind until stopSelf.
                    startService(new Intent("com.brameto.laguayutingtingoffline.AudioCache.action.START", null,
                        this, AudioCacheService.class));
                    // Calling startForeground again while already in the foreground with the same
                    // id only replaces the notification.
                    startForeground(R.id.audio_download_notification, n);
                    startService(intent);
                    // Added after the downloader is started. From here on, a repeated download
                    // call for this URI returns true straight away.
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the builder once per service instance on the "audio_cache" channel: ongoing,
     * alerting only once, with the system download icon and no timestamp. Callers set content text
     * and progress on this one shared object before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
        {
            NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
                notificationBuilder = b;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }
    
    /**
     * False when no set exists or uri is null; package-private, so the receivers and download
     * share it.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    
    /**
     * Error broadcast with an empty FILE and no ERROR_MESSAGE extra, used when there is no message
     * or file to report.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.ERROR").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FILE", ""));
    }

    /**
     * Handles FileDownloader replies. Each branch needs a non-empty FROM_URI and acts on the
     * current map only when the reply's tag matches currentFileName or the map already has the
     * URI. DOWNLOADED, CANCELLED and ERROR end a download: they drop the URI from pendingDownloads
     * and lower activeDownloads. The last one to finish saves, leaves the foreground and stops the
     * service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // downloads started for the cache file currently in use
            boolean currentAudioCache = false;
            // Compared at receipt time, so after switchTo a download started for the previous file
            // no longer counts as current.
            String audioFilename = intent.getStringExtra(
                "com.brameto.laguayutingtingoffline.extra.AUDIO_CACHE_FILENAME");
            if (audioFilename != null && 
                audioFilename.equals(currentFileName))
                currentAudioCache = true;
            // DOWNLOADING: marks the entry and records the URI as pending, even when download did
            // not add it. It then relays the event as an AudioCache DOWNLOADING broadcast.
            if ("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentAudioCache || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(
                            "com.brameto.laguayutingtingoffline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastManager.sendBroadcast(
                            new Intent("com.brameto.laguayutingtingoffline.AudioCache.broadcast.DOWNLOADING").
                            addCategory(Intent.CATEGORY_DEFAULT).
                            putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", fromUri).
                            putExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH", toPath));
                    }
                }
            }
            if ("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentAudioCache || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(
                            "com.brameto.laguayutingtingoffline.extra.TO_PATH");
                        // Set before the status change, so the map already marks the entry cached
                        // when the DOWNLOADED status is reported.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                            "com.brameto.laguayutingtingoffline.extra.AUTOPLAY", false);
                        // A PendingIntent cancelled by its creator throws CanceledException on
                        // send. The exception is ignored so the bookkeeping below still runs.
                        if (autoplay)
                        {
                            PendingIntent p = intent.getParcelableExtra(
                                "com.brameto.laguayutingtingoffline.extra.AUTOPLAY_INTENT");
                            if (p != null)
                            {
                                try {
                                    p.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI is removed, because isPending reads the same set.
                        // Example: one download in flight and activeDownloads at 1; isPending is
                        // true, the set empties and becomes null, and the count drops to 0. The
                        // map is then saved if changed, the notification removed and the service
                        // stopped.
                        boolean decrement = false;
                        if (isPending(fromUri) || currentAudioCache)
                        {
                            decrement = true;
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // The save comes first, so the newly cached entries are written
                                // before the service stops. stopSelf ends only the started state;
                                // a bound client keeps the service alive until it unbinds.
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                    // Runs independently of the block above. A reply tagged with another file
                    // whose URI also sits in the current map is handled for the current map and
                    // also sent to the updater for its own file.
                    if (!currentAudioCache)
                    {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra(
                            "com.brameto.laguayutingtingoffline.extra.TO_PATH");
                        if (audioFilename != null && !audioFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.brameto.laguayutingtingoffline.AudioCacheUpdater.action.SET_DOWNLOADED", 
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                                // among them. The three extras below then set the target file, key
                                // and path under the updater's names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brameto.laguayutingtingoffline.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            updaterIntent.putExtra("com.brameto.laguayutingtingoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.brameto.laguayutingtingoffline.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // PROGRESS: updates the notification for downloads that match the current file or map,
            // showing the target file name and a determinate bar. Nothing is broadcast.
            if ("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentAudioCache || 
                        cacheMap.hasItem(fromUri))
                    {
                        long progressBytes = intent.getLongExtra(
                            "com.brameto.laguayutingtingoffline.extra.PROGRESS_BYTES",  0);
                        long totalBytes = intent.getLongExtra(
                            "com.brameto.laguayutingtingoffline.extra.TOTAL_BYTES", 0);
                        String f = intent.getStringExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH");
                        if (f != null)
                        {
                            // Only the file name is shown. Example: "a/b/c.mp3" gives index 3 and
                            // shows "c.mp3". Without '/', a backslash separator is tried. With
                            // neither, the whole string is shown.
                            int idx = f.lastIndexOf('/');
                            if (idx < 0)
                                idx = f.lastIndexOf('\\');
                            if (idx >= 0)
                                f = f.substring(idx + 1);
                        }
                        if (f == null)
                            f = "";
                        // setProgress takes ints, so the long byte counts are cast; for example,
                        // 512 of 2048 bytes shows a quarter-filled bar.
                        Notification n = getNotificationBuilder().
                        setContentText(f).
                        setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
                return;
            }
            // CANCELLED: marks the entry and runs the same end-of-download bookkeeping as
            // DOWNLOADED. It sets no cached flag, fires no autoplay and sends no AudioCache
            // broadcast.
            if ("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentAudioCache ||
                        cacheMap.hasItem(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean decrement = false;
                        if (currentAudioCache ||
                            isPending(fromUri))
                        {
                            decrement = true;
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
                return;
            }
            // ERROR: marks the entry and relays the downloader's message with the URI when there
            // is one, or a generic error otherwise. It then ends the download like the other
            // outcomes.
            if ("com.brameto.laguayutingtingoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentAudioCache ||
                        cacheMap.hasItem(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(
                            "com.brameto.laguayutingtingoffline.extra.ERROR_MESSAGE");
                        if (message != null && 
                            message.length() > 0)
                        {
                            broadcastErrorMessage(fromUri, message);
                        }
                        else
                            broadcastError();
                        boolean decrement = false;
                        if (currentAudioCache ||
                            isPending(fromUri))
                        {
                            decrement = true;
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
                return;
            }
        }
    }
    
    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cacheMap != null)
        {
            this.cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (this.cacheMap != null)
        {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Empty rather than null when there is no map.
     */
    @Override
    public final String getCachePath(String uri) {
        return this.cacheMap != null ? this.cacheMap.getCachePath(uri) : "";
    }

    /**
     * Writes the current map under the given name, which may differ from currentFileName.
     * startSaver skips it for an empty name or while a save of that name runs.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Makes the map for filename current. If none is registered, a new empty map becomes current,
     * is registered, and a load is requested to fill it. Otherwise the registered map gets this
     * service's callbacks again, since onDestroy clears them. With fromPrevious, the entries of
     * the map in use are merged into it first. currentFileName changes last, in both branches.
     */
    final void switchTo(String filename, boolean fromPrevious) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null)
        {
            newCacheMap = new AudioCacheMap(this.deleteCallback);
            newCacheMap.statusListener = this.broadcastStatusListener;
            cacheMap = newCacheMap;
            registerCacheMap(filename, newCacheMap);
            // When the LOADED reply for this name arrives, the loader receiver calls switchTo
            // again.
            load(filename);
        }
        else
        {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusListener = broadcastStatusListener;
            if (fromPrevious && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or its load is already in
     * flight; the outcome arrives at AudioCacheLoaderReceiver.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName))
        {
            Intent intent =
                new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(intent);
            // Loading the name that waits in nextFileName makes the queued load unnecessary, so
            // the queue entry is cleared.
            if (filename.equals(nextFileName))
                nextFileName = "";
        }
    }
    
    /**
     * Announces a finished download with its URI and local file path.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        broadcastManager.sendBroadcast(new Intent(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.DOWNLOADED").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", uri).
                        putExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH", filePath));
    }
    
    /**
     * Announces a removed cache file with its URI and former path.
     */
    final void broadcastDeleted(String uri, String filePath) {
        broadcastManager.sendBroadcast(new Intent(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.DELETED").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FROM_URI", uri).
                        putExtra("com.brameto.laguayutingtingoffline.extra.TO_PATH", filePath));
    }
    
    /**
     * FILE holds whatever key the caller passes; the delete and download paths pass a URI.
     */
    final void broadcastErrorMessage(String filename, String message) {
        broadcastManager.sendBroadcast(new Intent(
                        "com.brameto.laguayutingtingoffline.AudioCache.broadcast.ERROR").
                            addCategory(Intent.CATEGORY_DEFAULT).
                            putExtra("com.brameto.laguayutingtingoffline.extra.ERROR_MESSAGE", message).
                            putExtra("com.brameto.laguayutingtingoffline.extra.FILE", filename));
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the save in flight counts. Every
     * counted outcome clears pendingSaveName and then loads nextFileName if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                // Example: a save starts at 1000 ms, a status change lands at 1200 ms and SAVED
                // arrives at 1500 ms. lastSavedTime becomes 1000, below 1200, so
                // hasChangedSinceSave stays true.
                if (filename != null && filename.equals(pendingSaveName))
                {
                    // The map counts as saved from when the save started: a change made while it
                    // ran is saved again.
                    lastSavedTime = pendingSaveTime;
                    broadcastManager.sendBroadcast(new Intent(
                            "com.brameto.laguayutingtingoffline.AudioCache.broadcast.SAVED").
                                addCategory(Intent.CATEGORY_DEFAULT).
                                putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", filename));
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        load(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
            // CANCELLED leaves lastSavedTime alone, so the map still counts as changed and the
            // next saveIfChanged tries again.
            if ("com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        load(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
            // ERROR reports a generic error without naming the file, and likewise leaves the map
            // marked changed.
            if ("com.brameto.laguayutingtingoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        load(nextFileName);
                        nextFileName = "";
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Shared by saver and loader cancellations; the name travels in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.CANCELLED").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", filename));
    }
    
    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE folds another cache file
     * into the current one and removes that file. A plain LOADED reply for currentFileName makes
     * the loaded map current. Other LOADED replies change nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                boolean mergeAndDelete = false;
                if (filename != null && filename.length() > 0)
                {
                    mergeAndDelete = intent.getBooleanExtra(
                        "com.brameto.laguayutingtingoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merging the current file into itself is skipped, as is a file with no
                        // map registered under its name.
                        if (!filename.equals(currentFileName))
                        {
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null)
                            {
                                newMap.deleteCallback = deleteCallback;
                                newMap.statusListener = broadcastStatusListener;
                                // The map in use is merged into the loaded map. The loaded map
                                // then becomes current and is registered under currentFileName,
                                // replacing that name's entry.
                                if (newMap != cacheMap && cacheMap != null)
                                    newMap.mergeFrom(cacheMap);
                                cacheMap = newMap;
                                registerCacheMap(currentFileName, cacheMap);
                                // the merged cache file is no longer needed
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                // Deleted in the background; the result is not used, and an absent
                                // file is simply skipped.
                                if (f.exists())
                                {
                                    new FileDeleter(
                                        new FileDeleter.DeleteResultListener() {
                                        
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                            
                                    }).execute(path);
                                }
                                // Flagged as not found and dropped from the registry, so the
                                // merged file's name no longer leads to a map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Marking the map changed makes the next saveIfChanged write the
                                // combined entries under currentFileName.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // pendingLoadName is cleared only after switchTo. So if no map is
                        // registered under the name, switchTo's own call to load sees the name
                        // still pending and starts no second load.
                        switchTo(filename, true);
                        if (filename.equals(nextFileName))
                            nextFileName = "";
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            // CANCELLED: only the load in flight is reported and cleared.
            if ("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName))
                {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
                return;
            }
            // FILE_NOT_FOUND: for a merge, the missing file is flagged so isNotFound reports it.
            // For a normal load of the pending name, a generic error is broadcast and the load is
            // cleared.
            if ("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.brameto.laguayutingtingoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(pendingLoadName))
                    {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
                return;
            }
            // ERROR: failed merges are dropped silently; a failed normal load of the pending name
            // is reported and cleared.
            if ("com.brameto.laguayutingtingoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.brameto.laguayutingtingoffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(pendingLoadName))
                    {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Announces a loaded or merged cache file by name.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent(
                    "com.brameto.laguayutingtingoffline.AudioCache.broadcast.LOADED").
                        addCategory(Intent.CATEGORY_DEFAULT).
                        putExtra("com.brameto.laguayutingtingoffline.extra.FILENAME", filename));
    }
    
    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file, identified
     * by KEY. The current map is not touched; only the pending set and the download count are
     * updated. The decrement depends on isPending alone, with no current-file test.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // SAVED: fires the autoplay PendingIntent if one was requested. It then relays
            // DOWNLOADED with the KEY and PATH extras before the end-of-download bookkeeping.
            if ("com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra(
                        "com.brameto.laguayutingtingoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                        "com.brameto.laguayutingtingoffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent p = intent.getParcelableExtra(
                            "com.brameto.laguayutingtingoffline.extra.AUTOPLAY_INTENT");
                        if (p != null)
                        {
                            try {
                                p.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean decrement = false;
                    if (isPending(fromUri))
                    {
                        decrement = true;
                    }
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
                return;
            }
            // CANCELLED and ERROR only end the download, without any broadcast.
            if ("com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean decrement = false;
                    if (isPending(fromUri))
                    {
                        decrement = true;
                    }
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (decrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
                return;
            }
            if ("com.brameto.laguayutingtingoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.brameto.laguayutingtingoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean decrement = false;
                    if (isPending(fromUri))
                    {
                        decrement = true;
                    }
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (decrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
                return;
            }
        }
    
    }

}
