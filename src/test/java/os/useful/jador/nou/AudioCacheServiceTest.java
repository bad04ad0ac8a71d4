/*
 * Drives AudioCacheService under Robolectric against a local HTTP server from TestSupport,
 * starting it both through intents and through direct calls, then checks item statuses, files on
 * disk and broadcasts. heard collects the broadcasts of one action into a list and await polls a
 * condition, so the tests wait on those rather than sleeping. The slow latch goes to the server,
 * and tearDown always releases it before stopping the server, so nothing it holds back outlives a
 * test.
 */
package os.useful.jador.nou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.useful.jador.nou.TestSupport.app;
import static os.useful.jador.nou.TestSupport.await;
import static os.useful.jador.nou.TestSupport.heard;
import static os.useful.jador.nou.TestSupport.url;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefixes for the service's names: actions are built as CACHE+"action."+name, broadcasts as
   * CACHE+"broadcast."+name, extras as EXTRA+name.
   */
  private static final String CACHE="os.useful.jador.nou.AudioCache.";
  private static final String EXTRA="os.useful.jador.nou.extra.";
  private final CountDownLatch slow=new CountDownLatch(1);
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    server=TestSupport.startServer(slow);
    // Only create() runs here; onStartCommand runs when a test calls start or startCommand.
    controller=Robolectric.buildService(AudioCacheService.class).create();
    service=controller.get();
  }
  @After
  public void tearDown() {
    slow.countDown();
    server.stop(0);
  }
  /**
   * Delivers one start command with a single string extra; every call uses start id 1 and flags 0.
   */
  private void start(String action,String extra,String value) {
    controller.withIntent(new Intent(CACHE+"action."+action).putExtra(EXTRA+extra,value)).startCommand(0,1);
  }
  /**
   * Downloads through the direct call and waits for DOWNLOADED, for tests that need a cached entry
   * first.
   */
  private String downloaded(String path) throws Exception {
    String uri=url(server,path);
    assertTrue(service.download(uri,false,false,null));
    await(() -> service.getItem(uri).status==CacheItem.Status.DOWNLOADED);
    return(uri);
  }

  @Test
  public void aDownloadLandsAtItsPathAndStartsTheAutoplayIntent() throws Exception {
    List<Intent> downloaded=heard(CACHE+"broadcast.DOWNLOADED");
    String uri=url(server,"/tagged.mp3");
    // When the download finishes, the service sends this immutable PendingIntent, and it shows up
    // as the first broadcast recorded on the application.
    PendingIntent autoplay=PendingIntent.getBroadcast(app(),0,new Intent("test.AUTOPLAY"),PendingIntent.FLAG_IMMUTABLE);
    controller.withIntent(new Intent(CACHE+"action.DOWNLOAD").putExtra(EXTRA+"FROM_URI",uri)
      .putExtra(EXTRA+"AUTOPLAY",true).putExtra(EXTRA+"AUTOPLAY_INTENT",autoplay)).startCommand(0,1);
    await(() -> !downloaded.isEmpty());
    CacheItem item=service.getItem(uri);
    assertEquals(CacheItem.Status.DOWNLOADED,item.status);
    assertTrue(item.cached);
    assertTrue(item.filePath.startsWith(service.getCacheDirectory()));
    assertEquals(item.filePath,downloaded.get(0).getStringExtra(EXTRA+"TO_PATH"));
    assertArrayEquals(TestSupport.track(true),Files.readAllBytes(new File(item.filePath).toPath()));
    // Once the download completes, its temp file must be gone and only the cached file at filePath
    // must hold the bytes.
    assertFalse(new File(service.getTempPath(uri)).exists());
    assertEquals("test.AUTOPLAY",shadowOf(app()).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void aCancelledDownloadEndsCancelledWithNoFile() throws Exception {
    String uri=url(server,"/slow.mp3");
    service.download(uri,false,false,null);
    // The cancellation comes only once the download is running, so the path tested is the one for
    // a live download.
    await(() -> service.getItem(uri).status==CacheItem.Status.DOWNLOADING);
    service.cancelDownload(uri);
    // Runs the services started so far, then releases the slow response; the item must still end
    // CANCELLED with neither its file nor its temp file left.
    TestSupport.runStartedServices();
    slow.countDown();
    await(() -> service.getItem(uri).status==CacheItem.Status.CANCELLED);
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(new File(service.getTempPath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    String uri=downloaded("/tagged.mp3");
    String path=service.getFilePath(uri);
    List<Intent> deleted=heard(CACHE+"broadcast.DELETED");
    start("DELETE","FROM_URI",uri);
    await(() -> !deleted.isEmpty());
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(uri));
    // After a delete the entry stays, back at READY, but it is no longer cached.
    assertEquals(CacheItem.Status.READY,service.getItem(uri).status);
  }

  @Test
  public void aSavedCacheLoadsInANewService() throws Exception {
    // Entries are set directly without a download, so the save and load round trip involves no
    // audio files.
    service.setItemStatusWithProgress("http://a/1.mp3",100,CacheItem.Status.DOWNLOADED);
    service.setItemFlag("http://a/1.mp3",true);
    List<Intent> saved=heard(CACHE+"broadcast.SAVED");
    start("SAVE_CACHE","FILENAME","a.cache");
    await(() -> !saved.isEmpty());
    controller.destroy();
    // With the service destroyed and null registered for a.cache, the getCache wait below passes
    // only once LOAD_CACHE has registered it again.
    AudioCacheService.registerCache("a.cache",null);
    controller=Robolectric.buildService(AudioCacheService.class).create();
    service=controller.get();
    start("LOAD_CACHE","FILENAME","a.cache");
    await(() -> AudioCacheService.getCache("a.cache")!=null);
    // After a repeated LOAD_CACHE, the next started service recorded must be AudioCacheLoader.
    start("LOAD_CACHE","FILENAME","a.cache");
    assertEquals(AudioCacheLoader.class.getName(),shadowOf(app()).getNextStartedService().getComponent().getClassName());
    // Making a.cache active exposes its loaded entries to getItem, which keeps the status,
    // progress 100 and cached flag.
    service.setActiveFile("a.cache");
    CacheItem item=service.getItem("http://a/1.mp3");
    assertEquals(CacheItem.Status.DOWNLOADED,item.status);
    assertEquals(100,item.progress);
    assertTrue(item.cached);
  }

  @Test
  public void activeFilesSwitchAndMergeAnotherFileIn() throws Exception {
    // Each setActiveFile switches the whole set of entries: a.cache's entry is hidden while
    // b.cache is active and comes back when a.cache is active again.
    service.setActiveFile("a.cache");
    service.setItemFlag("http://a/1.mp3",true);
    service.setActiveFile("b.cache");
    assertFalse(service.hasEntry("http://a/1.mp3"));
    service.setItemFlag("http://b/1.mp3",true);
    service.setActiveFile("a.cache");
    assertTrue(service.hasEntry("http://a/1.mp3"));
    assertFalse(service.hasEntry("http://b/1.mp3"));
    File bFile=app().getFileStreamPath("b.cache");
    // b.cache is written in the background after the switch away from it, so the test waits for
    // the file before merging.
    await(bFile::exists);
    service.mergeAndDeleteFile("b.cache");
    // The merge adds b.cache's entries to the active a.cache, keeping its own, and deletes the
    // b.cache file.
    await(() -> service.hasEntry("http://b/1.mp3") && !bFile.exists());
    assertTrue(service.hasEntry("http://a/1.mp3"));
  }

  @Test
  public void aDownloadForAFileThatIsNotActiveIsRecordedInIt() throws Exception {
    List<Intent> downloaded=heard(CACHE+"broadcast.DOWNLOADED");
    service.setActiveFile("a.cache");
    String uri=url(server,"/tagged.mp3");
    service.download(uri,false,false,null);
    // The switch happens while the download runs, and the finished download must be recorded in
    // a.cache's file, not in the now active b.cache.
    service.setActiveFile("b.cache");
    await(() -> !downloaded.isEmpty());
    assertFalse(service.hasEntry(uri));
    assertTrue(AudioCacheLoader.read(app(),"a.cache").isCached(uri));
    assertTrue(new File(downloaded.get(0).getStringExtra(EXTRA+"TO_PATH")).exists());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void binderCallsReachTheMap() throws Exception {
    // Reaches the service the way a bound client would, through the binder cast to the controller
    // interface; the unchecked generic cast is why the warning is suppressed.
    AudioCacheController cache=((ServiceBinder<AudioCacheController>)service.onBind(new Intent())).getService();
    List<Intent> changes=heard(CACHE+"broadcast.STATUS_CHANGE");
    cache.setItemStatusWithProgress("http://a/1.mp3",40,CacheItem.Status.DOWNLOADING);
    cache.setItemFlag("http://a/1.mp3",true);
    CacheItem item=cache.getItem("http://a/1.mp3");
    assertEquals(CacheItem.Status.DOWNLOADING,item.status);
    assertEquals(40,item.progress);
    assertTrue(cache.isCached("http://a/1.mp3"));
    assertFalse(cache.hasEntry("http://a/2.mp3"));
    // STATUS_CHANGE may arrive after the synchronous calls, hence the await; its STATUS extra
    // carries the status's name.
    await(() -> !changes.isEmpty());
    assertEquals("DOWNLOADING",changes.get(0).getStringExtra(EXTRA+"STATUS"));
  }

  @Test
  public void aCachedFileIsNotDownloadedAgain() throws Exception {
    String uri=downloaded("/tagged.mp3");
    List<Intent> already=heard(CACHE+"broadcast.ALREADY_IN_CACHE");
    // Asking again for a cached URI still returns true, but it starts no service, broadcasts
    // ALREADY_IN_CACHE, sets the item to READY and leaves the foreground.
    assertTrue(service.download(uri,false,false,null));
    assertNull(shadowOf(app()).peekNextStartedService());
    await(() -> !already.isEmpty());
    assertEquals(CacheItem.Status.READY,service.getItem(uri).status);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aFailedDownloadForAFileThatIsNoLongerActiveIsNoLongerCounted() throws Exception {
    // A 404 download started under a.cache and ending after the switch to b.cache must still stop
    // counting as downloading, so that the service leaves the foreground.
    service.setActiveFile("a.cache");
    String uri=url(server,"/missing.mp3");
    service.download(uri,false,false,null);
    service.setActiveFile("b.cache");
    await(() -> shadowOf(service).isForegroundStopped());
    assertFalse(service.isDownloading(uri));
  }

  @Test
  public void changesToTheNewActiveFileStayUnsavedPastTheOldFilesSave() throws Exception {
    // The switch to b.cache saves a.cache; the change to b.cache comes after that save, so an
    // ONLY_IF_CHANGED save must still write b.cache.
    List<Intent> saved=heard(CACHE+"broadcast.SAVED");
    service.setActiveFile("a.cache");
    service.setItemFlag("http://a/1.mp3",true);
    service.setActiveFile("b.cache");
    service.setItemStatus("http://b/1.mp3",CacheItem.Status.READY);
    await(() -> !saved.isEmpty());
    controller.withIntent(new Intent(CACHE+"action.SAVE_CACHE").putExtra(EXTRA+"ONLY_IF_CHANGED",true)).startCommand(0,1);
    await(app().getFileStreamPath("b.cache")::exists);
  }

  @Test
  public void htmlIsRefused() throws Exception {
    // An HTML response is refused: the error names the URI in FILE, its message mentions
    // text/html, the item ends ERROR and no file is written.
    List<Intent> errors=heard(CACHE+"broadcast.ERROR");
    String uri=url(server,"/page.html");
    service.download(uri,false,false,null);
    await(() -> !errors.isEmpty());
    assertEquals(uri,errors.get(0).getStringExtra(EXTRA+"FILE"));
    assertTrue(errors.get(0).getStringExtra(EXTRA+"ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.Status.ERROR,service.getItem(uri).status);
    assertFalse(new File(service.getFilePath(uri)).exists());
  }

  @Test
  public void nothingIsDownloadedWithoutAConnection() {
    // With no active network the call returns false at once, starting no service and posting no
    // foreground notification.
    shadowOf((ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(service.download(url(server,"/tagged.mp3"),false,false,null));
    assertNull(shadowOf(app()).peekNextStartedService());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void theLeastRecentlyUsedEntryGoesWithItsFilePastTheSize() throws Exception {
    // One downloaded entry followed by defaultCacheSize new ones puts the count one past the size;
    // the downloaded entry, least recently used, must go along with its file.
    String uri=downloaded("/tagged.mp3");
    String path=service.getFilePath(uri);
    List<Intent> deleted=heard(CACHE+"broadcast.DELETED");
    for(int i=0;i<AudioCacheService.defaultCacheSize();i++) {
      service.setItemStatus("http://a/"+i+".mp3",CacheItem.Status.READY);
    }
    await(() -> !deleted.isEmpty());
    assertEquals(path,deleted.get(0).getStringExtra(EXTRA+"TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.hasEntry(uri));
  }

  @Test
  public void aMissingCacheFileIsAnErrorOrIsNotAskedForAgain() throws Exception {
    List<Intent> errors=heard(CACHE+"broadcast.ERROR");
    // A LOAD_CACHE for a file that isn't there broadcasts ERROR.
    start("LOAD_CACHE","FILENAME","missing.cache");
    await(() -> !errors.isEmpty());
    // Merging a missing file records notfound_ plus its name in the AudioCacheService preferences,
    // and the second call sees that flag and starts no service.
    service.mergeAndDeleteFile("gone.cache");
    await(() -> app().getSharedPreferences("AudioCacheService",0).getBoolean("notfound_gone.cache",false));
    service.mergeAndDeleteFile("gone.cache");
    assertNull(shadowOf(app()).peekNextStartedService());
  }
}
