/*
 * Runs the same tests against two playlist manager classes chosen by name, calling their static
 * methods by reflection and driving them as services with action intents. Each test resets the
 * shared statics, listens for the manager's local broadcasts under the action prefix that class
 * reports, and reads each answer from the heard list. The tests cover saving and loading,
 * expanding from resource arrays, cancelling, the stored status and its helpers, and the statuses
 * of failed loads, expansions and saves.
 */
package os.useful.jador.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static os.useful.jador.nou.TestSupport.app;
import static os.useful.jador.nou.TestSupport.await;
import static os.useful.jador.nou.TestSupport.heard;

import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Both playlist managers, each run as Android runs it, through one set of tests.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extras use this one fixed key prefix for both classes, while action names use the prefix each
   * class returns.
   */
  private static final String EXTRA="os.useful.jador.nou.PlaylistManager.extra.";
  private final String managerName;
  private Class<?> manager;
  private String prefix;
  private List<Intent> heard;

  /**
   * With "{0}", each test's reported name carries the manager class name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name="{0}")
  public static List<Object[]> managers() {
    return(Arrays.asList(new Object[][] {{"PlaylistManager"},{"Audioplayer_1592595956_e7106315cf_PlaylistManager"}}));
  }
  public PlaylistManagerTest(String managerName) {
    this.managerName=managerName;
  }
  @Before
  public void setUp() throws Exception {
    // Reset must come before heard registers its receiver, because it drops
    // LocalBroadcastManager's instance; a receiver registered first would sit on the discarded
    // instance and hear nothing.
    TestSupport.reset();
    manager=Class.forName("os.useful.jador.nou."+managerName);
    // The prefix comes straight before "action." and "broadcast.", and without its last character
    // it names the status preferences file.
    prefix=(String)call("getActionPrefix");
    heard=heard(prefix+"broadcast.PLAYLIST_LOADED",prefix+"broadcast.PLAYLIST_NOT_LOADED",
      prefix+"broadcast.PLAYLIST_EXPANDED",prefix+"broadcast.PLAYLIST_SAVED",prefix+"broadcast.ERROR");
  }
  // The two managers' static methods, some of them under two names.
  private Object call(String method,Object... args) throws ReflectiveOperationException {
    // The first declared method with a matching name is invoked whatever its parameters, private
    // ones included; invoke with a null target works only because these methods are static.
    for(java.lang.reflect.Method candidate : manager.getDeclaredMethods()) {
      if(candidate.getName().equals(method)) {
        candidate.setAccessible(true);
        return(candidate.invoke(null,args));
      }
    }
    throw new NoSuchMethodException(method);
  }
  private Playlist current() throws ReflectiveOperationException {
    // The two classes name the accessor for the playlist in memory differently.
    return((Playlist)call(manager==PlaylistManager.class ? "getCurrentPlaylist" : "getLoadedPlaylist"));
  }
  private void setCurrent(Playlist playlist) throws ReflectiveOperationException {
    call(manager==PlaylistManager.class ? "setCurrentPlaylist" : "setLoadedPlaylist",playlist);
  }
  private PlaylistStatus status() throws ReflectiveOperationException {
    return((PlaylistStatus)call("readStatus",(ContextWrapper)app()));
  }
  private Intent intent(String action,String filename) {
    // An explicit intent naming the manager class, so startService reaches that service; the
    // filename may be null or empty.
    return(new Intent(prefix+"action."+action,null,app(),manager).putExtra(EXTRA+"FILENAME",filename));
  }
  /**
   * Starts the manager with the intents, and returns the broadcast that answers the last.
   */
  private Intent run(Intent... intents) throws Exception {
    // Counting first means only broadcasts that follow these starts count, and the first of them
    // is returned.
    int before=heard.size();
    for(Intent intent : intents) {
      app().startService(intent);
    }
    // Under Robolectric startService only queues the intents; await delivers them and runs the
    // main looper.
    await(() -> heard.size()>before);
    return(heard.get(before));
  }
  private Playlist playlist(String id) {
    Playlist playlist=new Playlist();
    playlist.id=id;
    playlist.tracks.add(new AudioItem("http://a/1.mp3","One","The first","audio/mpeg"));
    return(playlist);
  }

  @Test
  public void aSavedPlaylistLoadsAgain() throws Exception {
    setCurrent(playlist("saved"));
    assertEquals(prefix+"broadcast.PLAYLIST_SAVED",run(intent("SAVE","p.json")).getAction());
    setCurrent(null);
    // Even with a maximum age of 0 the file just saved is loaded, unlike the 10 ms limit in the
    // stale test below.
    Intent loaded=run(intent("LOAD","p.json").putExtra(EXTRA+"MAX_AGE_MILLISECS",0L));
    assertEquals(prefix+"broadcast.PLAYLIST_LOADED",loaded.getAction());
    assertEquals("saved",loaded.getStringExtra(EXTRA+"PLAYLIST_ID"));
    assertEquals("One",current().tracks.get(0).title);
    assertEquals("http://a/1.mp3",current().tracks.get(0).file);
    // A successful load leaves the stored status FRESH.
    assertEquals(PlaylistStatus.FRESH,status());
  }

  @Test
  public void expandingBuildsTheBundledTracksAndSavesThem() throws Exception {
    setCurrent(playlist("bundled"));
    // The four resource arrays supply each track's file, title, description and type;
    // SAVE_AFTER_EXPANDING makes a save follow the expansion.
    Intent expanded=run(intent("EXPAND","e.json").putExtra(EXTRA+"SAVE_AFTER_EXPANDING",true)
      .putExtra(EXTRA+"FILES_RES_ID",R.array.playlist_files)
      .putExtra(EXTRA+"TITLES_RES_ID",R.array.playlist_titles)
      .putExtra(EXTRA+"DESCRIPTIONS_RES_ID",R.array.playlist_descriptions)
      .putExtra(EXTRA+"TRACK_TYPES_RES_ID",R.array.playlist_track_types));
    assertEquals(prefix+"broadcast.PLAYLIST_EXPANDED",expanded.getAction());
    assertEquals("bundled",expanded.getStringExtra(EXTRA+"PLAYLIST_ID"));
    // The expansion answers first and the save second, so the saved broadcast is heard at index 1.
    await(() -> heard.size()==2);
    assertEquals(prefix+"broadcast.PLAYLIST_SAVED",heard.get(1).getAction());
    assertEquals(Arrays.asList(app().getResources().getStringArray(R.array.playlist_titles)),
      Arrays.asList(current().tracks.stream().map(track -> track.title).toArray()));
    assertTrue(new File(app().getFilesDir(),"e.json").exists());
    assertEquals(PlaylistStatus.SAVED,status());
    // AudioService's static playlist field is read by reflection, to check that it holds the very
    // object the manager expanded.
    Field played=AudioService.class.getDeclaredField("playlist");
    played.setAccessible(true);
    assertSame(current(),played.get(null));
  }

  @Test
  public void aCancelEndsTheLoadBehindIt() throws Exception {
    // Both intents queue before either runs and reach the same service instance in order, so the
    // cancel is already in place when the load starts.
    Intent cancelled=run(intent("CANCEL",null),intent("LOAD","p.json"));
    assertEquals(prefix+"broadcast.ERROR",cancelled.getAction());
    assertEquals("CANCELLED_LOADING",cancelled.getStringExtra(EXTRA+"STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING,status());
  }

  @Test
  public void theHelpersReadTheStoredStatus() throws Exception {
    // With nothing stored yet, readStatus reports UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN,status());
    String[] stored={"EXPANDING","LOADING","SAVING","FRESH"};
    // The columns are isExpanding, isLoadingOrExpanding and isSavingOrExpanding; for example
    // LOADING gives false, true, false, and only EXPANDING makes all three true.
    boolean[][] expected={{true,true,true},{false,true,false},{false,false,true},{false,false,false}};
    for(int i=0;i<stored.length;i++) {
      // Writing the enum name under STATUS into that preferences file sets the status without
      // running the service.
      app().getSharedPreferences(prefix.substring(0,prefix.length()-1),0).edit().putString("STATUS",stored[i]).commit();
      assertEquals(PlaylistStatus.valueOf(stored[i]),status());
      assertEquals(expected[i][0],call("isExpanding",(ContextWrapper)app()));
      assertEquals(expected[i][1],call("isLoadingOrExpanding",(ContextWrapper)app()));
      assertEquals(expected[i][2],call("isSavingOrExpanding",(ContextWrapper)app()));
    }
  }

  @Test
  public void aStaleMissingUnreadableOrUnnamedFileIsNotLoaded() throws Exception {
    setCurrent(playlist("old"));
    run(intent("SAVE","old.json"));
    // The 20 ms pause makes the saved file older than the 10 ms limit of the next load.
    Thread.sleep(20);
    Intent stale=run(intent("LOAD","old.json").putExtra(EXTRA+"MAX_AGE_MILLISECS",10L));
    assertEquals(prefix+"broadcast.PLAYLIST_NOT_LOADED",stale.getAction());
    assertEquals("STALE",stale.getStringExtra(EXTRA+"STATUS"));
    assertEquals("NOT_FOUND",run(intent("LOAD","none.json")).getStringExtra(EXTRA+"STATUS"));
    Files.write(new File(app().getFilesDir(),"bad.json").toPath(),"not a playlist".getBytes());
    assertEquals("ERROR_LOADING",run(intent("LOAD","bad.json")).getStringExtra(EXTRA+"STATUS"));
    // An empty filename ends in an ERROR broadcast, not PLAYLIST_NOT_LOADED, though its status is
    // the same as for an unreadable file.
    Intent unnamed=run(intent("LOAD",""));
    assertEquals(prefix+"broadcast.ERROR",unnamed.getAction());
    assertEquals("ERROR_LOADING",unnamed.getStringExtra(EXTRA+"STATUS"));
    // None of the failed loads replaced the playlist in memory.
    assertEquals("old",current().id);
  }

  @Test
  public void expandingOrSavingWithNoPlaylistFails() throws Exception {
    assertEquals("ERROR_EXPANDING",run(intent("EXPAND","e.json")).getStringExtra(EXTRA+"STATUS"));
    assertEquals("ERROR_SAVING",run(intent("SAVE","s.json")).getStringExtra(EXTRA+"STATUS"));
    // A save with no playlist writes no file, and the playlist in memory stays null.
    assertFalse(new File(app().getFilesDir(),"s.json").exists());
    assertNull(current());
  }
}
