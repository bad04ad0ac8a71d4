/*
 * Persists an in-memory cache map as a foreground service. onHandleIntent looks the map up by file
 * name, writes it through write and broadcasts the result with the file name. write and
 * startForeground are static so that AudioCacheUpdater shares them, and with them the class-wide
 * write lock.
 */
package os.useful.jador.nou;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that name in the app's private files, and
 * answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  static final String EXTRA_FILENAME="os.useful.jador.nou.extra.FILENAME";
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }
  /**
   * A service started with startForegroundService goes into the foreground at once, on the
   * audio cache's channel.
   */
  static void startForeground(Service service) {
    // Every caller uses the same notification id, so these services share one ongoing notification
    // rather than stacking several.
    service.startForeground(R.id.audio_download_notification,
      new NotificationCompat.Builder(service,"audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .build());
  }
  /**
   * Written beside the file, then moved over it, so a reader never meets half a file; one write
   * at a time, so two writers of one file never share its temp file.
   */
  static synchronized void write(Context ctx,String fileName,AudioCacheMap cache) throws IOException {
    // For example, audio_cache is written as audio_cache.tmp and then renamed to audio_cache.
    String tempName=fileName+".tmp";
    try(Writer writer=new BufferedWriter(new OutputStreamWriter(ctx.openFileOutput(tempName,Context.MODE_PRIVATE),StandardCharsets.UTF_8))) {
      cache.write(writer);
    }
    // A failed rename throws, so the caller answers ERROR.
    if(!ctx.getFileStreamPath(tempName).renameTo(ctx.getFileStreamPath(fileName))) {
      throw new IOException("Unable to write "+fileName);
    }
  }
  @Override
  public void onCreate() {
    super.onCreate();
    // This is done in onCreate, before any intent is handled, to meet the deadline that
    // startForegroundService sets.
    startForeground(this);
  }
  @Override
  public void onDestroy() {
    cancelled=true;
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName=intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cache=AudioCacheService.getCache(fileName);
    // ERROR is the default, so a file name with no registered map and a failed write both end with
    // it.
    String result="ERROR";
    if(cancelled) {
      result="CANCELLED";
    }
    else if(cache!=null) {
      try {
        write(this,fileName,cache);
        result="SAVED";
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast=new Intent("os.useful.jador.nou.AudioCacheSaver.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME,fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
