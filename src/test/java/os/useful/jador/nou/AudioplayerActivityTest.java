/*
 * Launches AudioplayerActivity under Robolectric with AudioCacheService's binder served in process
 * and a local HTTP server for test tracks, then drives it by taps and menu clicks. launch waits
 * until the track list shows the expected number of rows and the progress view is gone. tap saves
 * a three-track playlist pointing at the server, launches, taps a row and waits until the progress
 * dialog gives way to another dialog or a toast. The tests then read the dialog message, toast
 * text and track info view.
 */
package os.useful.jador.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.useful.jador.nou.TestSupport.app;
import static os.useful.jador.nou.TestSupport.await;
import static os.useful.jador.nou.TestSupport.heard;
import static os.useful.jador.nou.TestSupport.url;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it starts: its launcher activity, with the playlist managers and the audio cache
 * that it sets going.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    // A latch already at 0, so nothing in the server waits on it.
    server=TestSupport.startServer(new CountDownLatch(0));
    // Binding AudioCacheService returns the binder of a freshly created service, so the activity
    // reaches a real cache without a started service.
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(),AudioCacheService.class),
      Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
  }
  @After
  public void tearDown() {
    server.stop(0);
  }
  private static RecyclerView tracks(AudioplayerActivity activity) {
    return(activity.findViewById(R.id.tracks));
  }
  private static String title(AudioplayerActivity activity,int track) {
    // Each row of the track list is a TextView that shows the track's title.
    return(((TextView)tracks(activity).getChildAt(track)).getText().toString());
  }
  private static ActivityController<AudioplayerActivity> launch(int tracks) throws Exception {
    ActivityController<AudioplayerActivity> controller=Robolectric.buildActivity(AudioplayerActivity.class).setup();
    // Rows appear as the playlist loads, so the count is polled; by then the progress view must be
    // hidden.
    await(() -> tracks(controller.get()).getChildCount()==tracks);
    assertEquals(View.GONE,controller.get().findViewById(R.id.progress).getVisibility());
    return(controller);
  }
  /**
   * Taps a track of a saved playlist of three, served by the test's server, and waits for the
   * dialog that answers.
   */
  private AudioplayerActivity tap(int track) throws Exception {
    Playlist playlist=new Playlist();
    playlist.id="served";
    for(String name : new String[] {"tagged","untagged","missing"}) {
      playlist.tracks.add(new AudioItem(url(server,"/"+name+".mp3"),name+" title",name+" description","audio/mpeg"));
    }
    // Saved to the activity's playlist file before launch, so the activity loads these three
    // tracks rather than its own two. The third URL is one the server answers with an error.
    new Playlist.PlaylistFile(playlist).save(app(),AudioplayerActivity.PLAYLIST_FILE);
    return(tap(launch(3).get(),track));
  }
  private static AudioplayerActivity tap(AudioplayerActivity activity,int track) throws Exception {
    tracks(activity).getChildAt(track).performClick();
    // A tap shows a ProgressDialog first; the wait ends when another dialog replaces it or a toast
    // appears.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast()!=null);
    return(activity);
  }
  private static String infoDialog() {
    Dialog dialog=ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The message of the latest AlertDialog, which must still be showing.
    return(shadowOf((AlertDialog)dialog).getMessage().toString());
  }

  @Test
  public void thePlayerBuildsItsPlaylistOnceAndLoadsItAfter() throws Exception {
    ActivityController<AudioplayerActivity> first=launch(2);
    assertEquals("Morning",title(first.get(),0));
    assertEquals("Evening",title(first.get(),1));
    // The first launch builds the two default tracks and writes the playlist file; the test waits
    // for the file before destroying the activity.
    await(() -> new File(app().getFilesDir(),AudioplayerActivity.PLAYLIST_FILE).exists());
    first.destroy();
    // With the static current playlist cleared, the second launch has to read the file, which must
    // broadcast PLAYLIST_LOADED exactly once.
    PlaylistManager.setCurrentPlaylist(null);
    List<Intent> loaded=heard(PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
    AudioplayerActivity second=launch(2).get();
    assertEquals(1,loaded.size());
    assertEquals("Evening",title(second,1));
  }

  @Test
  public void theSettingsScreenSwitchesAutoColumns() throws Exception {
    AudioplayerActivity activity=launch(2).get();
    shadowOf(activity).clickMenuItem(AudioplayerActivity.MENU_SETTINGS);
    SettingsActivity settings=Robolectric.buildActivity(SettingsActivity.class,
      shadowOf(activity).getNextStartedActivity()).setup().get();
    // Idles the main looper so that the preference fragment's list is laid out before its rows are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    PreferenceFragmentCompat fragment=(PreferenceFragmentCompat)settings.getSupportFragmentManager()
      .findFragmentById(android.R.id.content);
    View checkbox=fragment.getListView().getChildAt(0);
    // The first row is the auto columns preference: its title may wrap, the setting starts on and
    // one click turns it off.
    assertFalse(((TextView)checkbox.findViewById(android.R.id.title)).isSingleLine());
    assertTrue(DisplayUtils.isAutoColumnsEnabled(app()));
    checkbox.performClick();
    assertFalse(DisplayUtils.isAutoColumnsEnabled(app()));
  }

  @Test
  public void aTapShowsTheTrackInfoFromItsTag() throws Exception {
    AudioplayerActivity activity=tap(0);
    // The tag's artist, album and year sit between the title and the description, one per line.
    assertEquals("tagged title\nArtist\nAlbum\n1999\ntagged description",infoDialog());
    assertEquals(View.VISIBLE,activity.findViewById(R.id.track_info).getVisibility());
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The OK click above dismisses the first dialog so that this tap's ProgressDialog check sees a
    // new one; the untagged file then shows only title and description.
    tap(activity,1);
    assertEquals("untagged title\nuntagged description",infoDialog());
  }

  @Test
  public void withoutATagOnlyTheTitleAndDescriptionShow() throws Exception {
    tap(1);
    assertEquals("untagged title\nuntagged description",infoDialog());
  }

  @Test
  public void aFailedDownloadSaysTheInfoCannotBeHad() throws Exception {
    AudioplayerActivity activity=tap(2);
    // A failed download shows a toast, keeps the server's 404 in lookupErrorMessage and shows that
    // message in the track info view.
    assertEquals(app().getString(R.string.unable_to_get_track_info),ShadowToast.getTextOfLatestToast());
    assertTrue(activity.lookupErrorMessage.contains("404"));
    assertEquals(activity.lookupErrorMessage,((TextView)activity.findViewById(R.id.track_info)).getText().toString());
  }
}
