/*
 * One callback, giving the entry's URI and its new CacheItem status.
 */
package os.useful.jador.nou;

/**
 * Told of each status change of an entry of the audio cache.
 */
public interface StatusListener {
  void onStatusChanged(String uri,CacheItem.Status status);
}
