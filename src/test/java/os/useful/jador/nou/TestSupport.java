/*
 * Robolectric only queues the services the app starts; runStartedServices delivers them through
 * one ServiceController per class, kept in running, so a service keeps its state across starts.
 * await alternates that delivery with idling the main looper until a condition holds or 10 seconds
 * pass, and heard collects the local broadcasts that get posted meanwhile. startServer serves
 * fixed byte bodies built by track, with one response held back on a latch.
 */
package os.useful.jador.nou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What the tests share: the services that the app starts, run as Android runs them; the local
 * broadcasts they send; and an HTTP server on 127.0.0.1 in the place of the tracks' web server.
 */
final class TestSupport {
  /**
   * Keyed by service class name; cleared by reset, so every test builds fresh service instances.
   */
  private static final Map<String,ServiceController<? extends Service>> running=new HashMap<>();
  /**
   * Counts across all services and tests and is never reset, so each startCommand gets a new id.
   */
  private static int startId;

  private TestSupport() {
  }
  static Application app() {
    return(RuntimeEnvironment.getApplication());
  }
  /**
   * Robolectric keeps the app's statics from one test to the next: each test starts without the
   * services, broadcast receivers, cache maps and playlists of the tests before it.
   */
  static void reset() throws ReflectiveOperationException {
    running.clear();
    // With mInstance null the next getInstance builds a new manager with no receivers; the cache
    // registry is emptied the same way.
    for(Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
        AudioCacheService.class.getDeclaredField("cacheRegistry")}) {
      field.setAccessible(true);
      field.set(null,null);
    }
    PlaylistManager.setCurrentPlaylist(null);
    Audioplayer_1592595956_e7106315cf_PlaylistManager.setLoadedPlaylist(null);
  }
  /**
   * Delivers each service start the app made since the last call: the first start of a class
   * creates the service, later ones reach the same instance.
   */
  static void runStartedServices() throws ClassNotFoundException {
    Intent intent;
    // getNextStartedService takes each intent off the queue, so each start is delivered once, and
    // starts made by a service during delivery are picked up by the same loop.
    while((intent=shadowOf(app()).getNextStartedService())!=null) {
      String name=intent.getComponent().getClassName();
      ServiceController<? extends Service> controller=running.get(name);
      if(controller==null) {
        // The first intent builds the service and create runs its onCreate once; later starts
        // reuse the controller.
        controller=Robolectric.buildService(Class.forName(name).asSubclass(Service.class),intent).create();
        running.put(name,controller);
      }
      // withIntent sets the intent for this start, and startCommand runs with flags 0 and the next
      // id.
      controller.withIntent(intent).startCommand(0,++startId);
    }
  }
  /**
   * Runs the main looper, and the services started meanwhile, until the condition holds.
   */
  static void await(BooleanSupplier condition) throws Exception {
    // Polls every 5 ms up to a 10000 ms deadline; each round delivers services before idling the
    // looper, so broadcasts they post are handled in the same round, and the condition is only
    // checked after a round has run.
    for(long end=System.currentTimeMillis()+10000;System.currentTimeMillis()<end;Thread.sleep(5)) {
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idle();
      if(condition.getAsBoolean()) {
        return;
      }
    }
    fail("timed out");
  }
  /**
   * The local broadcasts of these actions, from now on.
   */
  static List<Intent> heard(String... actions) {
    List<Intent> heard=new ArrayList<>();
    IntentFilter filter=new IntentFilter();
    for(String action : actions) {
      filter.addAction(action);
    }
    // With CATEGORY_DEFAULT added, broadcasts that carry that category still match, as do those
    // with none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context,Intent intent) {
        // Runs on the main thread when the looper idles, the same thread that reads the list.
        heard.add(intent);
      }
    },filter);
    return(heard);
  }
  /**
   * 300 bytes of audio, then an ID3v1 tag if tagged.
   */
  static byte[] track(boolean tagged) {
    // An ID3v1 tag is 128 bytes, so a tagged track is 300 plus 128; the title, artist and album
    // fields each take 30 bytes from offsets 3, 33 and 63, the year 4 bytes from 93, and unused
    // bytes stay zero.
    byte[] track=new byte[tagged ? 428 : 300];
    if(tagged) {
      String[] fields={"TAG","Title","Artist","Album","1999"};
      int[] offsets={0,3,33,63,93};
      for(int i=0;i<fields.length;i++) {
        byte[] field=fields[i].getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(field,0,track,300+offsets[i],field.length);
      }
    }
    return(track);
  }
  private static void send(HttpExchange exchange,String type,byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type",type);
    // The length is declared up front, so the client knows where the body ends.
    exchange.sendResponseHeaders(200,body.length);
    try(OutputStream out=exchange.getResponseBody()) {
      out.write(body);
    }
  }
  /**
   * Serves /tagged.mp3, /untagged.mp3 and /page.html; /slow.mp3 sends half of its bytes, then the
   * rest once slow is counted down. Any other path is 404.
   */
  static HttpServer startServer(CountDownLatch slow) throws IOException {
    // Port 0 lets the system choose a free port, which url reads back.
    HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    // A cached pool keeps the slow handler, while it waits, from blocking the other paths.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/tagged.mp3",exchange -> send(exchange,"audio/mpeg",track(true)));
    server.createContext("/untagged.mp3",exchange -> send(exchange,"audio/mpeg",track(false)));
    // Ten zero bytes under an HTML type, for a response that is not audio.
    server.createContext("/page.html",exchange -> send(exchange,"text/html; charset=utf-8",new byte[10]));
    server.createContext("/slow.mp3",exchange -> {
      exchange.getResponseHeaders().set("Content-Type","audio/mpeg");
      // Declaring 600 bytes while sending 300 leaves the client waiting on an incomplete body.
      exchange.sendResponseHeaders(200,600);
      try(OutputStream out=exchange.getResponseBody()) {
        out.write(new byte[300]);
        out.flush();
        // Waits at most 10 seconds; if slow is never counted down, the second half is sent after
        // the timeout anyway.
        slow.await(10,TimeUnit.SECONDS);
        out.write(new byte[300]);
      }
      catch(InterruptedException | IOException e) {
        // the download was cancelled
      }
    });
    server.start();
    return(server);
  }
  static String url(HttpServer server,String path) {
    // Builds the address from the port the server actually bound.
    return("http://127.0.0.1:"+server.getAddress().getPort()+path);
  }
}
