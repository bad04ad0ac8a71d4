/*
 * An immutable pair; path comes from the TO_PATH extra or from the cache's file path.
 */
package os.useful.jador.nou;

/**
 * A track found in the audio cache: its URI and the local file that holds it.
 */
public class TrackLookupResult {
  public final String uri;
  public final String path;

  public TrackLookupResult(String uri,String path) {
    this.uri=uri;
    this.path=path;
  }
}
