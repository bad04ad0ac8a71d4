/*
 * Keeps only the most recent playlist in one volatile static, so whichever of the two
 * notifications came last decides; nothing in this class reads the field back.
 */
package os.useful.jador.nou;

/**
 * Stand-in for the audio service: the app holds no playback code. The playlist managers tell it of
 * each playlist they load or expand, and it keeps the last one as the playlist to be played.
 */
final class AudioService {
  private static volatile Playlist playlist;

  private AudioService() {
  }
  static void onPlaylistLoaded(Playlist loaded) {
    playlist=loaded;
  }
  static void onPlaylistExpanded(Playlist expanded) {
    playlist=expanded;
  }
}
