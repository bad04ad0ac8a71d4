/*
 * Answers whether a network is up, using the stored application context so that callers need no
 * context of their own.
 */
package os.useful.jador.nou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionUtils {
  private ConnectionUtils() {
  }
  /**
   * Whether Android reports a connected network.
   */
  @SuppressWarnings("deprecation")
  static boolean isConnected() {
    ConnectivityManager manager=(ConnectivityManager)AudioplayerApplication.getContext()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is null when there is no active network, which counts as not connected.
    NetworkInfo network=manager.getActiveNetworkInfo();
    return(network!=null && network.isConnected());
  }
}
