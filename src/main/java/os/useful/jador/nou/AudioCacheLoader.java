/*
 * Loads a saved cache file off the main thread, one intent at a time on the service's worker.
 * Parsing goes through read, which AudioCacheUpdater also uses. A map that parses is handed to
 * AudioCacheService before the answer is broadcast, so a receiver of LOADED finds it already
 * registered. The merge flag of the request comes back unchanged in the answer.
 */
package os.useful.jador.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map under that name
 * and answers LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA_MERGE_AND_DELETE="os.useful.jador.nou.extra.MERGE_AND_DELETE";
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }
  /**
   * Decodes as UTF-8, like AudioCacheSaver.write, and closes the stream even when parsing fails; a
   * missing file surfaces as the FileNotFoundException thrown by openFileInput.
   */
  static AudioCacheMap read(Context ctx,String fileName) throws IOException {
    try(BufferedReader reader=new BufferedReader(new InputStreamReader(ctx.openFileInput(fileName),StandardCharsets.UTF_8))) {
      return(AudioCacheMap.read(reader));
    }
  }
  @Override
  public void onDestroy() {
    cancelled=true;
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName=intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
    String result;
    // Once onDestroy has run, intents still queued answer CANCELLED without touching the file.
    if(cancelled) {
      result="CANCELLED";
    }
    else {
      try {
        AudioCacheService.registerCache(fileName,read(this,fileName));
        result="LOADED";
      }
      catch(FileNotFoundException e) {
        result="FILE_NOT_FOUND";
      }
      catch(IOException e) {
        e.printStackTrace();
        result="ERROR";
      }
    }
    Intent broadcast=new Intent("os.useful.jador.nou.AudioCacheLoader.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME,fileName);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE,intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
