package os.useful.jador.nou;

/**
 * Told by the playlist managers of each playlist they load or expand; it keeps the last one as the
 * playlist that is played.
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
