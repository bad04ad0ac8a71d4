/*
 * Shows the preferences from R.xml.settings in a fragment that fills the activity's content view.
 */
package os.useful.jador.nou;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen, opened from the player's options menu.
 */
public class SettingsActivity extends AppCompatActivity {
  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState,String rootKey) {
      setPreferencesFromResource(R.xml.settings,rootKey);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Adds the fragment only on first creation: after a configuration change the fragment manager
    // restores the existing fragment, and replacing it would throw away its state.
    if(savedInstanceState==null) {
      getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content,new SettingsFragment())
        .commit();
    }
  }
}
