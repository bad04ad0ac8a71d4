/*
 * A single method, so a lambda can serve as the listener.
 */
package os.useful.jador.nou;

/**
 * Handed a track's info once its tag is read, or null where it can't be read.
 */
public interface TrackInfoListener {
  void onTrackInfo(TrackInfo info);
}
