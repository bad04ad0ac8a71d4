/*
 * Resolves a track URI to a local file through an AudioCacheController. When the cached file
 * already exists the result is given at once; otherwise start begins a download and listens to
 * local broadcasts. The receiver ignores broadcasts for other URIs, reports progress through
 * onStatus, and on success or error unregisters itself before calling onResult, where null means
 * there is no file. start reports its outcome synchronously when the file is present or the
 * download can't begin.
 */
package os.useful.jador.nou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Finds a track's audio in the cache: a cached file that is present gives its result at once;
 * otherwise the cache downloads it, and its broadcasts for the URI give the result. Status codes:
 * -1 for an error, -3 for no connection, 0 to 100 for the download's progress in percent.
 */
public class TrackLookup {
  public interface Listener {
    void onStatus(String message,int code);
    void onResult(TrackLookupResult result);
  }

  /**
   * Prefix of the cache's broadcast actions; start appends DOWNLOADED, ALREADY_IN_CACHE or ERROR
   * to it.
   */
  private static final String CACHE_BROADCAST="os.useful.jador.nou.AudioCache.broadcast.";
  private static final String PROGRESS="os.useful.jador.nou.FileDownloader.broadcast.PROGRESS";
  private static final String EXTRA_BASE="os.useful.jador.nou.extra.";
  private final Context ctx;
  private final AudioCacheController cache;
  private final String uri;
  private final Listener listener;
  private final BroadcastReceiver receiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action=intent.getAction();
      // An error names its URI in the FILE extra, while the other broadcasts use FROM_URI, so
      // errors are matched separately.
      if((CACHE_BROADCAST+"ERROR").equals(action)) {
        if(uri.equals(intent.getStringExtra(EXTRA_BASE+"FILE"))) {
          stop();
          listener.onStatus(intent.getStringExtra(EXTRA_BASE+"ERROR_MESSAGE"),-1);
          listener.onResult(null);
        }
      }
      else if(uri.equals(intent.getStringExtra(EXTRA_BASE+"FROM_URI"))) {
        if(PROGRESS.equals(action)) {
          long total=intent.getLongExtra(EXTRA_BASE+"TOTAL_BYTES",0);
          long bytes=intent.getLongExtra(EXTRA_BASE+"PROGRESS_BYTES",0);
          // Percent by integer division: 1536 of 4096 bytes gives 153600/4096 = 37. A total of 0
          // reports 0 instead of dividing by zero.
          listener.onStatus("",total>0 ? (int)(bytes*100/total) : 0);
        }
        else {
          // The only other actions registered are DOWNLOADED and ALREADY_IN_CACHE; both end the
          // lookup with the TO_PATH extra as the file.
          stop();
          listener.onResult(new TrackLookupResult(uri,intent.getStringExtra(EXTRA_BASE+"TO_PATH")));
        }
      }
    }
  };

  public TrackLookup(Context ctx,AudioCacheController cache,String uri,Listener listener) {
    this.ctx=ctx;
    this.cache=cache;
    this.uri=uri;
    this.listener=listener;
  }
  public void start() {
    // Both checks are needed: an entry can be marked cached while its file is gone, and then a
    // download is started instead.
    if(cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()) {
      listener.onResult(new TrackLookupResult(uri,cache.getFilePath(uri)));
      return;
    }
    IntentFilter filter=new IntentFilter(CACHE_BROADCAST+"DOWNLOADED");
    filter.addAction(CACHE_BROADCAST+"ALREADY_IN_CACHE");
    filter.addAction(CACHE_BROADCAST+"ERROR");
    filter.addAction(PROGRESS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the download is requested, so an early broadcast is not
    // missed.
    LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver,filter);
    // A false return ends the lookup at once with code -3 and a null result.
    if(!cache.download(uri,false,false,null)) {
      stop();
      listener.onStatus(ctx.getString(R.string.no_connection),-3);
      listener.onResult(null);
    }
  }
  /**
   * Stops following the cache's broadcasts.
   */
  public void stop() {
    LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
  }
}
