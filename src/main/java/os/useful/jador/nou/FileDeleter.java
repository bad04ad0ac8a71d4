/*
 * AudioCacheMap uses this to delete evicted files: doInBackground runs the delete on a worker
 * thread, and onPostExecute hands the result to the listener.
 */
package os.useful.jador.nou;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener, on the main thread, whether it went.
 */
@SuppressWarnings("deprecation")
public class FileDeleter extends AsyncTask<String,Void,Boolean> {
  public interface Listener {
    void onDeleted(boolean deleted);
  }

  private final Listener listener;

  public FileDeleter(Listener listener) {
    this.listener=listener;
  }
  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; File.delete returns false both for a missing file and for a
    // failed delete.
    return(new File(paths[0]).delete());
  }
  @Override
  protected void onPostExecute(Boolean deleted) {
    listener.onDeleted(deleted);
  }
}
