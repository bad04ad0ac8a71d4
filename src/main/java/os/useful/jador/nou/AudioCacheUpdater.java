/*
 * Runs in the foreground like AudioCacheSaver and marks one URI as downloaded in a named cache
 * file. When that file has a live map registered, the map is changed in place, so a status
 * listener set on it is told of the change. Otherwise the file is read, or a new map is started if
 * the file is missing. The save then goes through AudioCacheSaver.write, under the same lock the
 * saver uses.
 */
package os.useful.jador.nou;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: KEY is cached at PATH
 * in the file AUDIO_CACHE_FILENAME, which is then saved. Answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA_BASE="os.useful.jador.nou.extra.";
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }
  @Override
  public void onDestroy() {
    cancelled=true;
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without a broadcast.
    if(!"os.useful.jador.nou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String fileName=intent.getStringExtra(EXTRA_BASE+"AUDIO_CACHE_FILENAME");
    String key=intent.getStringExtra(EXTRA_BASE+"KEY");
    String path=intent.getStringExtra(EXTRA_BASE+"PATH");
    String result="ERROR";
    if(cancelled) {
      result="CANCELLED";
    }
    else {
      try {
        // The map in memory if the file has one, else the file's own entries.
        AudioCacheMap cache=AudioCacheService.getCache(fileName);
        if(cache==null) {
          try {
            cache=AudioCacheLoader.read(this,fileName);
          }
          catch(FileNotFoundException e) {
            // A missing file is not an error here: the save below creates it.
            cache=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
          }
        }
        cache.setFilePath(key,path);
        cache.setCached(key,true);
        // Status is set last, so a status listener sees the path and cached flag already in place.
        cache.setStatus(key,CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(this,fileName,cache);
        result="SAVED";
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast=new Intent("os.useful.jador.nou.AudioCacheUpdater.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_BASE+"KEY",key);
    broadcast.putExtra(EXTRA_BASE+"PATH",path);
    // The autoplay extras are passed through unchanged from the request.
    broadcast.putExtra(EXTRA_BASE+"AUTOPLAY",intent.getBooleanExtra(EXTRA_BASE+"AUTOPLAY",false));
    broadcast.putExtra(EXTRA_BASE+"AUTOPLAY_INTENT",(Parcelable)intent.getParcelableExtra(EXTRA_BASE+"AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
