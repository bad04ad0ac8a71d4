/*
 * Declares the calls the activity makes on the cache service once it is bound: setting an entry's
 * status, progress or flag, starting and cancelling downloads, switching the active cache file or
 * merging one in, and reading entries, their paths and the cache folder.
 */
package os.useful.jador.nou;

import android.app.PendingIntent;

/**
 * What clients of the audio cache get through its binder.
 */
public interface AudioCacheController {
  void setItemStatus(String uri,CacheItem.Status status);
  void setItemProgress(String uri,int progress);
  void setItemStatusWithProgress(String uri,int progress,CacheItem.Status status);
  void setItemFlag(String uri,boolean flag);
  boolean download(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent);
  void cancelDownload(String uri);
  void setActiveFile(String fileName);
  void mergeAndDeleteFile(String fileName);
  boolean downloadFile(String uri);
  boolean deleteCachedFile(String uri);
  CacheItem getItem(String uri);
  String getCacheDirectory();
  boolean hasEntry(String uri);
  boolean isCached(String uri);
  String getFilePath(String uri);
  String getTempPath(String uri);
}
