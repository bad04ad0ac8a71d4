/*
 * Keeps an in-memory map of audio cache entries for one active cache file, starts audio downloads
 * through FileDownloader, and republishes every outcome as a local broadcast. Cache maps are
 * handed to the saver, loader and updater services by file name through a static registry, and
 * their replies come back to inner receivers that update shared state: currentFile, currentCache,
 * savingFile, loadingFile, pendingFile, activeCount and downloadingFiles. download() enters the
 * foreground and counts each started download. The downloader and updater receivers count each
 * finished one back down; at zero the service saves the active map if it changed and leaves the
 * foreground. onCreate must register the receivers before any reply can be handled, and onDestroy
 * unregisters them before its final save.
 */
package os.useful.jador.nou;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static, so registered maps outlive a service instance. It is created lazily by the first
     * registerCache call with a non-empty name, and getCache returns null until then. Only file
     * names that are non-empty ever become keys.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity argument given to the AudioCacheMap constructor at every place in this class that
     * creates a fresh map.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * URIs this service currently counts as in flight, filled by download() and by DOWNLOADING
     * events. Every removal sets the field back to null once the set is empty, so null and empty
     * mean the same here.
     */
    private Set<String> downloadingFiles;
    /**
     * Stamped whenever the active map reports a status change and after each applied load.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Updated only when the saver confirms a save of the file that is active at that moment.
     */
    private long lastSaveTime;
    /**
     * Name of the active cache file. The empty string means no file has been selected yet, and
     * setActiveFile uses that to decide whether to merge.
     */
    private String currentFile = "";
    /**
     * File whose save is in flight, or empty. switchCache refuses a second save under the same
     * name while it is set, and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    /**
     * File whose plain load is in flight, or empty. loadFile ignores a repeat request for this
     * name, and the loader receiver clears it on any matching reply.
     */
    private String loadingFile;
    /**
     * A non-empty value is loaded by the saver receiver as soon as the running save ends, whatever
     * its outcome.
     */
    private String pendingFile = "";
    /**
     * Number of downloads holding the foreground notification. It goes up once per
     * startForegroundNotification call and down once per counted end event, and it is clamped at
     * zero, so an end event for a download that was never counted cannot drive it negative.
     */
    private int activeCount;

    /**
     * Each receiver is kept so onDestroy can unregister exactly the instance that onCreate
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once and reused, so the notification text and progress set by one caller stay on the
     * builder until another caller overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional outside observer; cacheStatusListener forwards to it after broadcasting.
     */
    private StatusListener statusListener;

    /**
     * Given to every map this service activates, so file deletions the map performs itself are
     * reported as DELETED, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, deleted) -> {
        if (deleted)
            broadcastDeleted(uri, path);
        else
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * A usable map exists even before any file is chosen. onCreate attaches the status listener,
     * and onDestroy sets the field to null, which is why the interface methods below check for
     * null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change in the active map first stamps lastChangeTime, which is what makes
     * hasPendingChanges true and so triggers later saves, then broadcasts STATUS_CHANGE, then
     * notifies the outside listener if there is one.
     */
    private StatusListener cacheStatusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(uri, status);
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    };

    /**
     * Set in onCreate, and every broadcast helper uses it, so no helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Every call counts one more active download. The same notification id is reused, so repeated
     * calls update one foreground notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notice)
    {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notice);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so registerCache("a", null)
     * undoes registerCache("a", map).
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cache != null)
                cacheRegistry.put(fileName, cache);
            else
                cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(fileName);
        return null;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the service's private
     * preferences, and mergeAndDeleteFile reads that flag to skip the file. Null or empty names
     * write nothing.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent; the map itself is registered under that name
     * first. Two quick saves of "a" start the saver once, and the second is dropped while
     * savingFile is "a". A save of "b" meanwhile replaces savingFile, so the later reply for "a"
     * no longer matches and is ignored.
     */
    private void switchCache(String fileName, AudioCacheMap newCache)
    {
        if (fileName != null && fileName.length() > 0 && newCache != null && !fileName.equals(savingFile))
        {
            // The saver is started as a foreground service, unlike the loader in loadFile, which
            // uses startService.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, newCache);
            intent.putExtra("os.useful.jador.nou.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for the name, a fresh empty map becomes active at once, is
     * registered, and a load is started. The LOADED reply then calls back here with merge true. If
     * the registry then holds a different map, the active map's entries are merged into it before
     * it takes over; if it is the same map, nothing is merged.
     */
    private void selectFile(String fileName, boolean merge)
    {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null)
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            loadFile(fileName);
        }
        else
        {
            // Rewires the listeners, so a map left in the registry by an earlier instance or by a
            // load reports to this service.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        // Set in both branches, so the name switches even while the load for a new map is still
        // running.
        currentFile = fileName;
    }

    /**
     * Both stamps come from System.currentTimeMillis. For example, a change at 5000 after a save
     * at 4000 gives true, and a save confirmed at 6000 makes it false again.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under the given name, which need not be currentFile.
     */
    private void saveCache(String fileName)
    {
        switchCache(fileName, currentCache);
    }

    /**
     * Only the active file is ever saved here, and only when a change was stamped after the last
     * confirmed save.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            switchCache(currentFile, currentCache);
        }
    }

    /**
     * Null or empty names, and a repeat of the load already in flight, are ignored. A pendingFile
     * equal to this name is cleared, because its load is now running.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("os.useful.jador.nou.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * The channel id must match the channel created in onCreate on Android O and later. The
     * ongoing flag keeps the notification from being swiped away, and the alert-once flag keeps
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present changes nothing, because the collection is a set.
     */
    private void addDownloading(String uri)
    {
        if (downloadingFiles == null)
            downloadingFiles = new android.support.v4.util.ArraySet<>();
        downloadingFiles.add(uri);
    }

    /**
     * False for a null URI or while no set exists.
     */
    final boolean isDownloading(String uri)
    {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }

    /**
     * The status travels as its enum name string, so a receiver has to turn it back with the
     * enum's valueOf.
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.STATUS", status.name());
        intent.putExtra("os.useful.jador.nou.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the entry is cached and its file exists, so no download request is
     * made.
     */
    private void broadcastAlreadyInCache(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
        intent.putExtra("os.useful.jador.nou.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
        intent.putExtra("os.useful.jador.nou.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI is stored under the FILENAME extra, the same key that cancelled saves and loads use
     * for file names.
     */
    final void broadcastCancelled(String uri)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FILENAME", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
        intent.putExtra("os.useful.jador.nou.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage; receivers can tell them apart by whether
     * the ERROR_MESSAGE extra is present.
     */
    private void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.ERROR_MESSAGE", message);
        intent.putExtra("os.useful.jador.nou.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file extra, used when a reply names no particular URI.
     */
    final void broadcastError()
    {
        broadcastError("");
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A new binder wrapping this service is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles the saver's three replies. Each acts only when the reply's name matches savingFile,
     * so late replies for a replaced save are dropped. Each matching reply clears savingFile,
     * which lets the next save of that name start, and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("os.useful.jador.nou.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    // The time is taken when the reply arrives, so any change stamped before this
                    // moment counts as saved, unless the active file has changed since.
                    if (fileName.equals(currentFile))
                        lastSaveTime = System.currentTimeMillis();
                    // Sent even when the file is no longer active, so listeners learn that the
                    // file on disk was written.
                    broadcastSaved(fileName);
                    savingFile = "";
                    // The deferred load starts only after savingFile is cleared, so switchCache
                    // may accept a new save while this load runs.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("os.useful.jador.nou.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes remain pending
                // and a later saveIfChanged tries again.
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("os.useful.jador.nou.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Reported as a generic error without a file name, and lastSaveTime is left
                // unchanged, so the next saveIfChanged retries.
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge reply comes only from mergeAndDeleteFile, and a plain reply
     * from loadFile. Only plain replies are tied to loadingFile, because mergeAndDeleteFile never
     * sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("os.useful.jador.nou.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // Trace with active "main" and merged "old": the map registered as "old"
                    // receives the active entries, becomes the active map and is registered as
                    // "main". The file "old" is then deleted, marked not found and removed from
                    // the registry, so its entries live on only under "main".
                    boolean merge = intent.getBooleanExtra("os.useful.jador.nou.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        // Stays false when the reply names the active file or no map is registered
                        // for it, and in that case no LOADED broadcast is sent and nothing
                        // changes.
                        boolean ok = false;
                        if (!fileName.equals(currentFile))
                        {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null)
                            {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null)
                                    cache.merge(currentCache);
                                currentCache = cache;
                                // Re-registering under the active name keeps the next save of
                                // currentFile writing the merged map.
                                registerCache(currentFile, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // the result of deleting the merged cache file is ignored
                                    FileDeleter deleter = new FileDeleter(deleted -> {
                                    });
                                    deleter.execute(path);
                                }
                                // Prevents mergeAndDeleteFile from asking for this file again once
                                // its content has been merged.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(fileName);
                                ok = true;
                            }
                        }
                        // Stamping a change makes the merged result count as unsaved, so the next
                        // saveIfChanged writes it under the active name.
                        if (ok)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        // A plain load is applied only while its file is still the active one. A
                        // reply for any other file only ends its load.
                        selectFile(fileName, true);
                        // Cleared here as well, since the loaded file no longer needs a deferred
                        // load.
                        if (fileName.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // A reply for a file that is no longer active only frees loadingFile when
                        // it was this file's load, and no LOADED broadcast is sent.
                        loadingFile = "";
                    }
                    else if (fileName.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else if ("os.useful.jador.nou.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only the load in flight is reported as cancelled; stale cancellations are
                // dropped.
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("os.useful.jador.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge the missing file is marked not found and nothing is broadcast. For a
                // plain load the error is reported only when it matches the load in flight.
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("os.useful.jador.nou.extra.MERGE_AND_DELETE", false);
                if (merge)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("os.useful.jador.nou.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors of merge loads are silent, and plain-load errors are reported only for
                // the load in flight.
                String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("os.useful.jador.nou.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies downloader events to the active map and keeps the foreground count in step. The
     * three end events (DOWNLOADED, CANCELLED, ERROR) decrement only for downloads of the active
     * file or URIs this service counted. DOWNLOADED events for other files are also handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("os.useful.jador.nou.extra.AUDIO_CACHE_FILENAME");
            // forActiveFile means the event belongs to the cache file that is active now. Events
            // for other files are still applied to the active map when it holds the same URI.
            boolean forActiveFile = fileName != null && fileName.equals(currentFile);
            // DOWNLOADING adds the URI to the counted set but does not raise activeCount; the
            // clamp at zero covers a later decrement for a download that download() did not count.
            if ("os.useful.jador.nou.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forActiveFile || currentCache.hasEntry(uri)))
                {
                    String filePath = intent.getStringExtra("os.useful.jador.nou.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addDownloading(uri);
                    broadcastDownloading(uri, filePath);
                }
            }
            // The action strings are distinct, so at most one branch of this chain and the
            // DOWNLOADING check above runs per event.
            if ("os.useful.jador.nou.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (forActiveFile || currentCache.hasEntry(uri))
                    {
                        String filePath = intent.getStringExtra("os.useful.jador.nou.extra.TO_PATH");
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is fired only for entries applied to the active map
                        // here; a cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("os.useful.jador.nou.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pi = intent.getParcelableExtra("os.useful.jador.nou.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException err)
                                {
                                }
                            }
                        }

                        // Decided before the URI is removed from the set, since isDownloading
                        // reads that set.
                        boolean decr = (forActiveFile || isDownloading(uri));
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(uri, filePath);
                        // When the last counted download ends, the map is saved if it changed and
                        // the foreground notification is removed together with the service's
                        // foreground state.
                        if (decr)
                        {
                            --activeCount;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // An event for another cache file is forwarded to AudioCacheUpdater with all
                    // original extras plus the file name, key and path, and
                    // AudioCacheUpdaterReceiver handles its reply. If the URI is also in the
                    // active map, both updates happen.
                    if (!forActiveFile)
                    {
                        String filePath = intent.getStringExtra("os.useful.jador.nou.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && filePath != null && filePath.length() > 0)
                        {
                            Intent updateIntent = new Intent("os.useful.jador.nou.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("os.useful.jador.nou.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("os.useful.jador.nou.extra.KEY", uri);
                            updateIntent.putExtra("os.useful.jador.nou.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("os.useful.jador.nou.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Updates the one download notification, showing only the last path segment, for
                // example "/data/files/song.mp3" becomes "song.mp3". A backslash is used only when
                // the path has no slash.
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (forActiveFile || currentCache.hasEntry(uri))
                    {
                        long progress = intent.getLongExtra("os.useful.jador.nou.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("os.useful.jador.nou.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("os.useful.jador.nou.extra.TO_PATH");
                        String fName = "";
                        if (filePath != null)
                        {
                            fName = filePath;
                            int sep = fName.lastIndexOf('/');
                            if (sep < 0)
                                sep = fName.lastIndexOf('\\');
                            if (sep >= 0)
                                fName = fName.substring(sep + 1);
                        }
                        // Byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE wrap. A missing total arrives as 0.
                        Notification notice = getNotificationBuilder()
                                .setContentText(fName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notice);
                    }
                }
            }
            else if ("os.useful.jador.nou.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // The status is set only when the event belongs to the active file or the active
                // map has the URI.
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (forActiveFile || currentCache.hasEntry(uri))
                    {
                        currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    // As with DOWNLOADED, only downloads this service counted, or ones for the
                    // active file, lower the active count, even when the active map has no entry.
                    boolean decr = (forActiveFile || isDownloading(uri));
                    if (decr)
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        --activeCount;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("os.useful.jador.nou.FileDownloader.broadcast.ERROR".equals(action))
            {
                // The error is broadcast only when the active map is affected, but the count is
                // released whenever the download was counted, so a failed download never holds the
                // foreground forever.
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (forActiveFile || currentCache.hasEntry(uri))
                    {
                        currentCache.setStatus(uri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("os.useful.jador.nou.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            broadcastErrorMessage(uri, error);
                        else
                            broadcastError();
                    }
                    boolean decr = (forActiveFile || isDownloading(uri));
                    if (decr)
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        --activeCount;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports a download of the active file or of a URI in the active
     * map.
     */
    private void broadcastDownloading(String uri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.jador.nou.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
        intent.putExtra("os.useful.jador.nou.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to other cache files. Only
     * SAVED is broadcast to listeners; cancelled and failed updates just release a counted
     * download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("os.useful.jador.nou.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    String filePath = intent.getStringExtra("os.useful.jador.nou.extra.PATH");
                    // Autoplay for a download handed to the updater runs here, from the extras
                    // carried back in the reply.
                    boolean autoplay = intent.getBooleanExtra("os.useful.jador.nou.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("os.useful.jador.nou.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException err) {}
                        }
                    }
                    // When the DOWNLOADED event also matched the active map, the URI was already
                    // removed there, so this reply only broadcasts and does not decrement a second
                    // time.
                    if (isDownloading(uri))
                    {
                        downloadingFiles.remove(uri);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        broadcastDownloaded(uri, filePath);
                        --activeCount;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, filePath);
                }
            }
            else if ("os.useful.jador.nou.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled or failed update only releases the count and sends no broadcast.
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri))
                {
                    downloadingFiles.remove(uri);
                    if (downloadingFiles.isEmpty())
                        downloadingFiles = null;
                    --activeCount;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("os.useful.jador.nou.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.jador.nou.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri))
                {
                    downloadingFiles.remove(uri);
                    if (downloadingFiles.isEmpty())
                        downloadingFiles = null;
                    --activeCount;
                    if (activeCount <= 0)
                    {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only the base class behaviour runs; the cache is not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Builds the local broadcast manager, the notification channel and the four receivers. Each
     * receiver is registered only if its field is null, and the saver and loader guards reset
     * savingFile and loadingFile so that no old in-flight name blocks new requests.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later, and notifications posted with the
        // "audio_cache" id need this channel there. Low importance, no lights, no vibration, no
        // badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one before the listener is attached,
        // so the listener is never set on the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = cacheStatusListener;
        // The filters declare the default category; broadcasts from this service add it too, and
        // an incoming intent without categories still matches.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("os.useful.jador.nou.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("os.useful.jador.nou.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("os.useful.jador.nou.FileDownloader.broadcast.PROGRESS");
            filter.addAction("os.useful.jador.nou.FileDownloader.broadcast.CANCELLED");
            filter.addAction("os.useful.jador.nou.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("os.useful.jador.nou.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("os.useful.jador.nou.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("os.useful.jador.nou.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("os.useful.jador.nou.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("os.useful.jador.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("os.useful.jador.nou.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("os.useful.jador.nou.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        // Registered last; it handles replies to the SET_DOWNLOADED requests sent from the
        // downloader receiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("os.useful.jador.nou.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("os.useful.jador.nou.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("os.useful.jador.nou.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no reply changes state during teardown. The saver's
     * reply to the final save is therefore not received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after unregistering but while currentCache is still set, so the last unsaved
        // changes are handed to the saver.
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are cleared to stop it calling
        // into this destroyed service.
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE use currentFile when no name
     * is given, and if both are empty the request is ignored by switchCache or loadFile.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("os.useful.jador.nou.AudioCache.action.START".equals(action))
        {
            // nothing to do
        }
        else if ("os.useful.jador.nou.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("os.useful.jador.nou.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a change was stamped after the
            // last confirmed save.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(fileName);
        }
        else if ("os.useful.jador.nou.AudioCache.action.LOAD_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("os.useful.jador.nou.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            loadFile(fileName);
        }
        else if ("os.useful.jador.nou.AudioCache.action.SET_ITEM".equals(action))
        {
            // not handled
        }
        else if ("os.useful.jador.nou.AudioCache.action.DOWNLOAD".equals(action))
        {
            // A missing AUTOPLAY_INTENT arrives as null, which download() accepts.
            String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("os.useful.jador.nou.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("os.useful.jador.nou.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("os.useful.jador.nou.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pi);
        }
        else if ("os.useful.jador.nou.AudioCache.action.DELETE".equals(action))
        {
            String uri = intent.getStringExtra("os.useful.jador.nou.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * This setter and the three after it write to the active map, and each is ignored once
     * onDestroy has cleared it.
     */
    @Override
    public void setItemStatus(String uri, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setStatus(uri, status);
    }

    @Override
    public void setItemProgress(String uri, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(uri, progress);
    }

    @Override
    public void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setProgressAndStatus(uri, progress, status);
    }

    @Override
    public void setItemFlag(String uri, boolean flag)
    {
        if (currentCache != null)
            currentCache.setCached(uri, flag);
    }


    /**
     * Returns true when a download is already counted, when a cached file exists, or when a
     * request was sent. It returns false for a null or empty URI, when no map exists, or when
     * offline. The overwrite argument only skips the cache check; the downloader itself always
     * gets OVERWRITE false.
     */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloading(uri))
            return true;

        if (currentCache != null)
        {
            if (uri != null && uri.length() > 0)
            {
                // A cached flag whose file is gone falls through and downloads again.
                if (!overwrite && currentCache.isCached(uri))
                {
                    String filePath = currentCache.getFilePath(uri);
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        return true;
                    }
                }

                // Checked before entering the foreground, so an offline call leaves activeCount
                // unchanged.
                if (!ConnectionUtils.isConnected())
                    return false;

                // The text is cleared, so the shared builder does not show an earlier download's
                // file name.
                Notification notice = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notice);

                // QUEUED goes through the status listener, stamping a change that the next
                // saveIfChanged persists.
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                // The cache directory is created first, because the downloader writes into it.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();

                // The new path is stored in the map before the intent reads it back with
                // getFilePath.
                String tempPath = currentCache.createFilePath(uri);
                currentCache.setFilePath(uri, tempPath);

                // The downloader accepts audio only and is told to reject text/html responses.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
                intent.putExtra("os.useful.jador.nou.extra.TO_PATH", currentCache.getFilePath(uri));
                intent.putExtra("os.useful.jador.nou.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("os.useful.jador.nou.extra.AUTOPLAY", autoplay);
                // The active file name travels with the download and comes back as
                // AUDIO_CACHE_FILENAME, which is how the receivers decide forActiveFile.
                intent.putExtra("os.useful.jador.nou.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("os.useful.jador.nou.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("os.useful.jador.nou.extra.AUTOPLAY_INTENT", autoplayIntent);
                // Always false, regardless of the overwrite argument given to this method.
                intent.putExtra("os.useful.jador.nou.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("os.useful.jador.nou.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                // Recorded after the request is sent, so repeat calls return early through
                // isDownloading.
                addDownloading(uri);

                return true;
            }
        }
        return false;
    }


    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request; all bookkeeping happens later when
     * the downloader's CANCELLED event arrives, with the active file name that routes it.
     */
    @Override
    public void cancelDownload(String uri)
    {
        if (currentCache != null)
        {
            if (uri != null && uri.length() > 0)
            {
                CacheItem.Status status = currentCache.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                {
                    Intent intent = new Intent("os.useful.jador.nou.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("os.useful.jador.nou.extra.FROM_URI", uri);
                    intent.putExtra("os.useful.jador.nou.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("os.useful.jador.nou.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * A null name throws on length(), and an empty one is ignored. Selecting the active file again
     * does nothing. With a previous file, its map is registered and saved under the old name, then
     * the new file is selected without merging. With no previous file, the new file is selected
     * with merging. When the map is null after onDestroy, the new file is selected without
     * merging.
     */
    @Override
    public void setActiveFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0)
                {
                    registerCache(currentFile, currentCache);
                    saveCache(currentFile);
                }
                else
                {
                    selectFile(fileName, true);
                    return;
                }
            }
            selectFile(fileName, false);
        }
    }

    /**
     * A null name throws on length(). The loader is started without setting loadingFile, so a
     * merge load never blocks or is blocked by a plain load.
     */
    @Override
    public void mergeAndDeleteFile(String fileName)
    {
        // Unless the cache file was already marked as not found, it is loaded, its entries get merged
        // into the currently active cache, and the cache file is deleted.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            // The flag read here is the one markNotFound writes, so a file that was merged before,
            // or was missing, is never requested again.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The active file is never merged into itself, which keeps it from being deleted.
            if (!notFound && !fileName.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("os.useful.jador.nou.extra.FILENAME", fileName);
                intent.putExtra("os.useful.jador.nou.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Plain request without overwrite or autoplay, so a cached file that exists is reported
     * instead of downloaded again.
     */
    @Override
    public boolean downloadFile(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true once a cached entry is found, even before the background deletion ends, and the
     * outcome arrives later as DELETED or ERROR. It returns false for uncached entries, a missing
     * map, an empty URI, or while ConnectionUtils reports no connection.
     */
    @Override
    public boolean deleteCachedFile(String uri)
    {
        if (currentCache != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (ConnectionUtils.isConnected())
                {
                    if (currentCache.isCached(uri))
                    {
                        String filePath = currentCache.getFilePath(uri);
                        if (filePath != null && filePath.length() > 0)
                        {
                            File file = new File(filePath);
                            if (file.exists())
                            {
                                // On success the entry is marked uncached and READY and DELETED is
                                // broadcast; on failure only an ERROR with the path is sent and
                                // the entry stays cached.
                                FileDeleter deleter = new FileDeleter(deleted -> {
                                    if (deleted)
                                    {
                                        currentCache.setCached(uri, false);
                                        currentCache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, filePath);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                });
                                deleter.execute(filePath);
                            }
                            else
                            {
                                // A file already gone from disk is simply marked uncached, and no
                                // broadcast is sent.
                                currentCache.setCached(uri, false);
                                currentCache.setStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    @Override
    public CacheItem getItem(String uri)
    {
        if (currentCache != null)
            return currentCache.getItem(uri);
        return CacheItem.empty();
    }

    /**
     * This and the following lookups answer from the active map, falling back to "" or false once
     * onDestroy has cleared it.
     */
    @Override
    public String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    @Override
    public boolean hasEntry(String uri)
    {
        if (currentCache != null)
            return currentCache.hasEntry(uri);
        return false;
    }

    @Override
    public boolean isCached(String uri)
    {
        if (currentCache != null)
            return currentCache.isCached(uri);
        return false;
    }

    @Override
    public String getFilePath(String uri)
    {
        if (currentCache != null)
            return currentCache.getFilePath(uri);
        return "";
    }

    /**
     * Delegates to the map's own temporary-path rule.
     */
    @Override
    public String getTempPath(String uri)
    {
        if (currentCache != null)
            return currentCache.getTempPath(uri);
        return "";
    }
}
