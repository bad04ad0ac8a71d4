/*
 * A plain mutable record with public fields and no locking of its own; AudioCacheMap makes its
 * changes under the map's lock, and its read and write map each field to one tab-separated column.
 */
package os.useful.jador.nou;

/**
 * One entry of the audio cache: its status, download progress, whether its file is cached, and
 * the file's path.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public Status status=Status.READY;
  public int progress;
  public boolean cached;
  public String filePath="";

  /**
   * A new item that is not cached and has no file, as an unknown URI reads.
   */
  public static CacheItem empty() {
    return(new CacheItem());
  }
}
