/*
 * Requests arrive as start commands. Each URI is marked queued, and its download runs on the
 * single worker thread in arrival order. A CANCEL only flags a URI that is already queued, and the
 * worker checks that flag before connecting, between reads and after the copy. Every broadcast
 * echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from its request, and the finally block of
 * download clears both sets for the URI.
 */
package os.useful.jador.nou;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI a time over HTTP into a temporary file beside TO_PATH, then moves it there.
 * Each step is broadcast on the local broadcast manager. A CANCEL for a URI stops its download,
 * whether running or still queued.
 */
public class FileDownloader extends Service {
  static final String ACTION_CANCEL="os.useful.jador.nou.FileDownloader.action.CANCEL";
  private static final String BROADCAST_BASE="os.useful.jador.nou.FileDownloader.broadcast.";
  private static final String EXTRA_BASE="os.useful.jador.nou.extra.";
  private final ExecutorService executor=Executors.newSingleThreadExecutor();
  // URIs queued or downloading, and those of them that are to stop.
  private final Set<String> queued=ConcurrentHashMap.newKeySet();
  private final Set<String> cancelled=ConcurrentHashMap.newKeySet();
  private LocalBroadcastManager broadcastManager;

  /**
   * The file a download to path is written to before it is moved to path.
   */
  static String getTempPath(String path) {
    return(path+".part");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }
  @Override
  public IBinder onBind(Intent intent) {
    return(null);
  }
  @Override
  public void onDestroy() {
    executor.shutdownNow();
    super.onDestroy();
  }
  /**
   * Every request goes through the queue, so the service stops once the last of them is done.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId) {
    String uri=intent.getStringExtra(EXTRA_BASE+"FROM_URI");
    boolean cancel=ACTION_CANCEL.equals(intent.getAction());
    if(cancel) {
      // A cancel for a URI that is not queued is dropped, so it cannot cancel a request that comes
      // later.
      if(uri!=null && queued.contains(uri)) {
        cancelled.add(uri);
      }
    }
    else if(uri!=null) {
      queued.add(uri);
    }
    // Cancels go through the executor too, only so that stopSelf is called in turn.
    // stopSelf(startId) stops the service only when startId is the latest, so an earlier task
    // finishing does not stop it while later ones wait.
    executor.execute(() -> {
      if(!cancel && uri!=null) {
        download(intent,uri);
      }
      stopSelf(startId);
    });
    // The service is not restarted after its process dies, so requests still pending at that point
    // are lost.
    return(START_NOT_STICKY);
  }
  private void send(String what,Intent request,String uri) {
    send(what,request,uri,new Intent());
  }
  private void send(String what,Intent request,String uri,Intent broadcast) {
    broadcast.setAction(BROADCAST_BASE+what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_BASE+"FROM_URI",uri);
    broadcast.putExtra(EXTRA_BASE+"TO_PATH",request.getStringExtra(EXTRA_BASE+"TO_PATH"));
    broadcast.putExtra(EXTRA_BASE+"AUDIO_CACHE_FILENAME",request.getStringExtra(EXTRA_BASE+"AUDIO_CACHE_FILENAME"));
    broadcastManager.sendBroadcast(broadcast);
  }
  private void download(Intent request,String uri) {
    String toPath=request.getStringExtra(EXTRA_BASE+"TO_PATH");
    // For example, a TO_PATH of /x/song.mp3 downloads into /x/song.mp3.part.
    File temp=new File(getTempPath(toPath));
    HttpURLConnection connection=null;
    try {
      // A cancel that came while the request waited in the queue ends it here, before any
      // connection is made.
      if(cancelled.contains(uri)) {
        send("CANCELLED",request,uri);
        return;
      }
      connection=(HttpURLConnection)new URL(uri).openConnection();
      String accept=request.getStringExtra(EXTRA_BASE+"ACCEPT_HEADER");
      if(accept!=null) {
        connection.setRequestProperty("Accept",accept);
      }
      int code=connection.getResponseCode();
      // Any code but 200 becomes an ERROR broadcast through the catch below.
      if(code!=HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP "+code+" "+connection.getResponseMessage()+": "+uri);
      }
      // "text/html; charset=utf-8" is compared as "text/html".
      String type=connection.getContentType();
      type=type==null ? "" : type.split(";")[0].trim().toLowerCase();
      List<String> unacceptable=request.getStringArrayListExtra(EXTRA_BASE+"UNACCEPTABLE_MIME_TYPES");
      // A listed type fails the download before DOWNLOADING is sent or any byte is written.
      if(unacceptable!=null && unacceptable.contains(type)) {
        throw new IOException("Unacceptable content type "+type+": "+uri);
      }
      send("DOWNLOADING",request,uri);
      // This is -1 when the server sends no length, and receivers get it unchanged as TOTAL_BYTES.
      long total=connection.getContentLengthLong();
      long done=0;
      try(InputStream in=connection.getInputStream();OutputStream out=new FileOutputStream(temp)) {
        byte[] buffer=new byte[8192];
        int count;
        // The flag is checked before each read, so after a cancel at most one more read of up to
        // 8192 bytes completes; a PROGRESS broadcast goes out for every chunk.
        while(!cancelled.contains(uri) && (count=in.read(buffer))>=0) {
          out.write(buffer,0,count);
          done+=count;
          Intent progress=new Intent();
          progress.putExtra(EXTRA_BASE+"PROGRESS_BYTES",done);
          progress.putExtra(EXTRA_BASE+"TOTAL_BYTES",total);
          send("PROGRESS",request,uri,progress);
        }
      }
      if(cancelled.contains(uri)) {
        // The partial file is removed and nothing is moved to TO_PATH.
        temp.delete();
        send("CANCELLED",request,uri);
        return;
      }
      // Only a complete copy reaches TO_PATH, by a rename within the same folder.
      if(!temp.renameTo(new File(toPath))) {
        throw new IOException("Unable to move "+temp+" to "+toPath);
      }
      Intent downloaded=new Intent();
      downloaded.putExtra(EXTRA_BASE+"AUTOPLAY",request.getBooleanExtra(EXTRA_BASE+"AUTOPLAY",false));
      downloaded.putExtra(EXTRA_BASE+"AUTOPLAY_INTENT",(Parcelable)request.getParcelableExtra(EXTRA_BASE+"AUTOPLAY_INTENT"));
      send("DOWNLOADED",request,uri,downloaded);
    }
    catch(IOException e) {
      // A failure at any step removes the partial file, and the message falls back to toString
      // when getMessage is null.
      temp.delete();
      Intent error=new Intent();
      error.putExtra(EXTRA_BASE+"ERROR_MESSAGE",e.getMessage()!=null ? e.getMessage() : e.toString());
      send("ERROR",request,uri,error);
    }
    finally {
      if(connection!=null) {
        connection.disconnect();
      }
      // This runs on every outcome, so the URI leaves both sets and a later request or cancel for
      // it starts from nothing.
      queued.remove(uri);
      cancelled.remove(uri);
    }
  }
}
