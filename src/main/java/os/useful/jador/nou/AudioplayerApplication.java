/*
 * Saves the application context in a static when the process starts; AudioCacheMap.getDirectory
 * and ConnectionUtils.isConnected read it through getContext, which returns null before onCreate
 * has run.
 */
package os.useful.jador.nou;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for the helpers that need one without being handed it.
 */
public class AudioplayerApplication extends Application {
  private static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context=getApplicationContext();
  }
  static Context getContext() {
    return(context);
  }
}
