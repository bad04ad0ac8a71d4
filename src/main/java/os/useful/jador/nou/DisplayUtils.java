/*
 * Helpers for the column layout: a reference width that ignores orientation, and the auto-columns
 * setting.
 */
package os.useful.jador.nou;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class DisplayUtils {
  // Key of the auto-columns setting in the app's default shared preferences (res/xml/settings.xml).
  static final String AUTO_COLUMNS="auto_columns";

  private DisplayUtils() {
  }
  /**
   * The display's width in portrait, its shorter side in pixels, so that a column keeps its
   * portrait width on a wider screen.
   */
  static int getReferenceWidth(Context ctx) {
    DisplayMetrics metrics=ctx.getResources().getDisplayMetrics();
    // For example, a 1080×1920 display gives 1080 in either orientation.
    return(Math.min(metrics.widthPixels,metrics.heightPixels));
  }
  /**
   * On unless turned off on the settings screen.
   */
  static boolean isAutoColumnsEnabled(Context ctx) {
    return(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(AUTO_COLUMNS,true));
  }
}
