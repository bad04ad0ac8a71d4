/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, chosen by the
 * action of each intent. Cancel requests are handled in onStartCommand on the main thread, which
 * sets a flag and stops any active file or builder while onHandleIntent may still be busy. Every
 * step records its progress through setStatus, which also writes the status to shared preferences
 * so the static readStatus and is* helpers can query it from other components. The current
 * playlist lives in a static field: a load fills it, expand reads and replaces it, and save writes
 * it out. Results go out as local broadcasts carrying status, filename and playlist ID extras.
 */
package os.useful.jador.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592595956_e7106315cf_PlaylistManager extends IntentService {
   protected static final String ACTION_BASE="os.useful.jador.nou.Audioplayer_1592595956_e7106315cf.PlaylistManager.";
   protected static final String EXTRA_BASE="os.useful.jador.nou.PlaylistManager.extra.";
   protected static final String BROADCAST_BASE="os.useful.jador.nou.Audioplayer_1592595956_e7106315cf.PlaylistManager.broadcast.";
   private static final String ACTION_LOAD=ACTION_BASE+"action.LOAD";
   private static final String ACTION_EXPAND=ACTION_BASE+"action.EXPAND";
   private static final String ACTION_SAVE=ACTION_BASE+"action.SAVE";
   private static final String ACTION_CANCEL=ACTION_BASE+"action.CANCEL";
   protected static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_BASE+"PLAYLIST_SAVED";
   protected static final String BROADCAST_ERROR=BROADCAST_BASE+"ERROR";
   protected static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_BASE+"PLAYLIST_LOADED";
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_BASE+"PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_BASE+"PLAYLIST_EXPANDED";
   private static final String EXTRA_FILENAME=EXTRA_BASE+"FILENAME";
   private static final String EXTRA_FILES_RES_ID=EXTRA_BASE+"FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID=EXTRA_BASE+"TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_BASE+"DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_BASE+"TRACK_TYPES_RES_ID";
   protected static final String EXTRA_PLAYLIST_ID=EXTRA_BASE+"PLAYLIST_ID";
   protected static final String EXTRA_STATUS=EXTRA_BASE+"STATUS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_BASE+"SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_BASE+"MAX_AGE_MILLISECS";
   /**
    * ACTION_BASE with its trailing dot removed.
    */
   private static final String SHARED_PREFS_FILE=ACTION_BASE.substring(0,ACTION_BASE.length()-1);
   private static final String SHARED_PREFS_STATUS="STATUS";
   /**
    * Static, so it outlives a single service instance and stays visible to the static accessors;
    * expand and save both need it set by an earlier load or by setLoadedPlaylist.
    */
   private static Playlist loadedPlaylist=null;
   private LocalBroadcastManager broadcastManager;
   /**
    * These fields are volatile because the worker thread writes them while onStartCommand and
    * onDestroy read them on the main thread.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
   public Audioplayer_1592595956_e7106315cf_PlaylistManager() {
      super("Audioplayer_1592595956_e7106315cf_PlaylistManager");
   }
   static Intent createLoadIntent(Context ctx,String filename) {
      Intent loadIntent=new Intent(ACTION_LOAD,null,ctx,Audioplayer_1592595956_e7106315cf_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME,filename);
      // A max age of 0 makes loadPlaylist accept a file of any age, in place of the one-day
      // default that onHandleIntent applies when this extra is absent.
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
      return(loadIntent);
   }
   public static String getActionPrefix() {
      return(ACTION_BASE);
   }
   /**
    * Returns null when the file is stale, missing, unreadable, failed or cancelled. For example,
    * with maxAge 86400000 and a file stamped two days earlier, age is 172800000, so status becomes
    * STALE and nothing is read. A timestamp in the future gives a negative age and is also stale
    * unless maxAge is non-positive. If the file reports failure or cancellation without throwing,
    * no status is set here and it stays LOADING.
    */
   private Playlist loadPlaylist(String filename,long maxAge) {
      long now;
      long age;
      Playlist playlist=null;
      playlistFile=new Playlist.PlaylistFile();
      try {
        // Taken before opening, so time spent opening does not count toward the file's age.
        now=System.currentTimeMillis();
        playlistFile.open(this,filename);
        if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          age=now-playlistFile.timestamp;
          // a non-positive maximum age accepts any file
          if(maxAge<=0L || (age>=0 && age<=maxAge)) {
            playlist=playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            // The static loadedPlaylist is not set here; onHandleIntent assigns it only after its
            // own cancellation checks pass.
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return(playlist);
   }
   /**
    * Returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if the
    * stored string is not a PlaylistStatus constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      SharedPreferences prefs=ctx.getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
      PlaylistStatus status=PlaylistStatus.UNKNOWN;
      if(prefs!=null) {
        if(prefs.contains(SHARED_PREFS_STATUS)) {
          status=PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
      }
      return(status);
   }
   private void broadcastPlaylistSaved(String filename) {
      Intent broadcast=new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME,filename);
      broadcastManager.sendBroadcast(broadcast);
   }
   private void broadcastError(String filename,String playlistID) {
      Intent broadcast=new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the current status field, so callers must call setStatus before broadcasting an
      // error.
      broadcast.putExtra(EXTRA_STATUS,status.name());
      if(filename!=null) {
        broadcast.putExtra(EXTRA_FILENAME,filename);
      }
      if(playlistID!=null) {
        broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistID);
      }
      broadcastManager.sendBroadcast(broadcast);
   }
   private void saveStatus(String key,PlaylistStatus status) {
      SharedPreferences.Editor editor;
      SharedPreferences prefs=getSharedPreferences(SHARED_PREFS_FILE,Context.MODE_PRIVATE);
      if(prefs!=null) {
        editor=prefs.edit();
        if(editor!=null) {
          editor.putString(key,status.name());
          // commit writes synchronously, so a readStatus call made right after this one sees the
          // new value.
          editor.commit();
        }
      }
   }
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist=playlist;
   }
   /**
    * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING
    * with an error broadcast, as does an IOException while saving.
    */
   private void savePlaylist(Playlist playlist,String filename) {
      boolean saved=false;
      if(playlist!=null && filename!=null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        playlistFile=new Playlist.PlaylistFile(playlist);
        try {
          playlistFile.save(this,filename);
          saved=true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
          e.printStackTrace();
        }
      }
      if(!saved) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
      }
   }
   /**
    * Every status change is persisted, keeping the field and the shared preference in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status=status;
      saveStatus(SHARED_PREFS_STATUS,status);
   }
   static Playlist getLoadedPlaylist() {
      return(loadedPlaylist);
   }
   static boolean isExpanding(ContextWrapper ctx) {
      return(readStatus(ctx)==PlaylistStatus.EXPANDING);
   }
   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status=readStatus(ctx);
      return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
   }
   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status=readStatus(ctx);
      return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
   }
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager=LocalBroadcastManager.getInstance(this);
   }
   @Override
   public void onDestroy() {
      // While saving, the file is not marked as stopped, so a save in progress is not interrupted
      // by the service being destroyed; a running builder is cancelled in every case.
      if(status!=PlaylistStatus.SAVING) {
        if(playlistFile!=null && (playlistFile.isPending() || playlistFile.isRunning())) {
          playlistFile.cancelReason=Playlist.PlaylistFile.CancelReason.STOPPED;
        }
      }
      if(playlistBuilder!=null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
        playlistBuilder.cancel();
      }
      super.onDestroy();
   }
   @Override
   protected void onHandleIntent(Intent intent) {
      Playlist playlist;
      String loadedPlaylistID=null;
      String action;
      if(intent!=null) {
        action=intent.getAction();
        if(ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // defaults to one day
          long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
          if(filename!=null && !"".equals(filename)) {
            // A cancel that arrives after a successful read still discards the result, and it is
            // reported as CANCELLED_LOADING instead of loaded.
            if((playlist=loadPlaylist(filename,maxAge))==null || cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
              if(cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
              }
              else {
                Intent broadcast=new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING if the file failed without an exception.
                broadcast.putExtra(EXTRA_STATUS,status.name());
                broadcast.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              Intent broadcast=new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting, so a receiver that calls getLoadedPlaylist sees the
              // new playlist.
              loadedPlaylist=playlist;
              broadcast.putExtra(EXTRA_FILENAME,filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename,null);
          }
        }
        else if(ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // Taken once as a local copy, so a setLoadedPlaylist call during expansion does not
          // change the playlist being expanded.
          Playlist expandeePlaylist=loadedPlaylist;
          if(expandeePlaylist!=null) {
            loadedPlaylistID=expandeePlaylist.id;
            playlist=null;
            // Each ID defaults to 0 when absent. getStringArray throws Resources.NotFoundException
            // for an ID that does not exist, so callers must supply all four arrays.
            int filesResID=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResID=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResID=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int typesResID=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename=intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. Saving is then attempted, and savePlaylist
            // reports ERROR_SAVING.
            boolean saveAfter=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
            // Checked before any resources are read, so an early cancel skips building entirely.
            if(cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null,expandeePlaylist.id);
              return;
            }
            else {
              Resources res;
              if((res=getResources())!=null) {
                playlistBuilder=new Playlist.PlaylistBuilder(expandeePlaylist.id,expandeePlaylist.name);
                String[] files=res.getStringArray(filesResID);
                String[] titles=res.getStringArray(titlesResID);
                String[] descriptions=res.getStringArray(descriptionsResID);
                String[] types=res.getStringArray(typesResID);
                playlistBuilder.description=expandeePlaylist.description;
                playlistBuilder.album=expandeePlaylist.album;
                playlistBuilder.artist=expandeePlaylist.artist;
                playlistBuilder.artwork=expandeePlaylist.artwork;
                playlist=playlistBuilder.addTracks(files,titles,descriptions,types).build();
              }
            }
            // A builder cancellation takes precedence over any playlist it returned.
            if(playlistBuilder!=null && playlistBuilder.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null,loadedPlaylistID);
            }
            else if(playlist!=null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The audio service is notified first, then the static playlist is replaced and the
              // broadcast sent; the optional save runs last, so an EXPANDED broadcast can be
              // followed by a save error.
              AudioService.onPlaylistExpanded(playlist);
              Intent broadcast=new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist=playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
              broadcastManager.sendBroadcast(broadcast);
              if(saveAfter) {
                savePlaylist(playlist,filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null,loadedPlaylistID);
            }
          }
          else {
            // No playlist has been loaded; loadedPlaylistID is still null, so the error broadcast
            // carries no playlist ID.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,loadedPlaylistID);
          }
        }
        else if(ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // Saves whatever the static field currently holds; if nothing was loaded, this ends in
          // ERROR_SAVING.
          savePlaylist(loadedPlaylist,filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
          // cancelling is handled in onStartCommand
        }
      }
   }
   @Override
   public int onStartCommand(Intent intent,int flags,int startId) {
      if(intent!=null) {
        if(ACTION_CANCEL.equals(intent.getAction())) {
          cancelled=true;
          if(playlistFile!=null) {
            playlistFile.cancelReason=Playlist.PlaylistFile.CancelReason.STOPPED;
          }
          if(playlistBuilder!=null) {
            playlistBuilder.cancel();
          }
          stopSelf();
        }
      }
      // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
      return(super.onStartCommand(intent,flags,startId));
   }
}
