/*
 * Drives the player screen from two asynchronous sources. On create it listens for the playlist
 * manager's answers, binds the cache service and asks for the saved playlist; a NOT_LOADED answer
 * builds a playlist from the bundled arrays instead. A tap on a track starts a TrackLookup through
 * the bound cache. Its result is read for tags on a worker thread, and then one of the nested
 * classes fills the track fields and shows the info dialog on the UI thread. The track fields are
 * shared by trackInfoText, the info view and dialog 2.
 */
package os.useful.jador.nou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's screen: the playlist's tracks in a grid, and a track's info on a tap.
 */
public class AudioplayerActivity extends Activity {
  // The playlist file in the app's private files.
  static final String PLAYLIST_FILE="playlist.json";
  static final int MENU_SETTINGS=1;
  /**
   * The lookup listener fills this for codes -3 and -1, and it is shown when the lookup ends
   * without a result.
   */
  String lookupErrorMessage="";
  String trackTitle="";
  String trackArtist="";
  String trackAlbum="";
  String trackYear="";
  String trackComment="";
  String trackDescription="";
  /**
   * While this is false, refreshControls hides the info view; it becomes true once a lookup has
   * filled the fields.
   */
  boolean trackInfoReady;
  private ProgressBar progress;
  private TextView trackInfo;
  private RecyclerView trackList;
  private final List<AudioItem> tracks=new ArrayList<>();
  /**
   * Null until the binding connects and again after it drops; showTrackInfo does nothing while it
   * is null.
   */
  private AudioCacheController cache;
  private TrackLookup lookup;
  private final BroadcastReceiver playlistReceiver=new BroadcastReceiver() {
    @Override
    public void onReceive(Context context,Intent intent) {
      String action=intent.getAction();
      // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to the last branch, which shows
      // the current playlist.
      if(action.endsWith(".PLAYLIST_NOT_LOADED")) {
        expandBundledPlaylist();
      }
      else if(action.endsWith(".ERROR")) {
        dismissProgress();
      }
      else {
        showPlaylist();
      }
    }
  };
  private final ServiceConnection cacheConnection=new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name,IBinder binder) {
      // This unchecked cast holds only if the cache service's binder is a ServiceBinder for
      // AudioCacheController.
      cache=((ServiceBinder<AudioCacheController>)binder).getService();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache=null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audioplayer);
    progress=findViewById(R.id.progress);
    trackInfo=findViewById(R.id.track_info);
    trackList=findViewById(R.id.tracks);
    trackList.setLayoutManager(new ColumnGridLayoutManager(this,2));
    trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        TextView title=new TextView(parent.getContext());
        title.setPadding(16,16,16,16);
        return(new RecyclerView.ViewHolder(title) {});
      }
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        AudioItem item=tracks.get(position);
        ((TextView)holder.itemView).setText(item.title);
        // The listener is set again on every bind, so a recycled view always opens the item it
        // currently shows.
        holder.itemView.setOnClickListener(view -> showTrackInfo(item));
      }
      @Override
      public int getItemCount() {
        return(tracks.size());
      }
    });
    IntentFilter filter=new IntentFilter();
    // There is one action for each answer name, built from the manager's prefix, so the filter
    // matches only that manager's broadcasts.
    for(String name : new String[] {"PLAYLIST_LOADED","PLAYLIST_EXPANDED","PLAYLIST_NOT_LOADED","ERROR"}) {
      filter.addAction(PlaylistManager.getActionPrefix()+"broadcast."+name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load request goes out, so no answer arrives unheard.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver,filter);
    bindService(new Intent(this,AudioCacheService.class),cacheConnection,BIND_AUTO_CREATE);
    startService(PlaylistManager.createLoadIntent(this,PLAYLIST_FILE));
  }
  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    if(lookup!=null) {
      lookup.stop();
    }
    unbindService(cacheConnection);
    super.onDestroy();
  }
  /**
   * No playlist was saved yet: a new one is made from the bundled arrays and saved to the file.
   */
  private void expandBundledPlaylist() {
    Playlist playlist=new Playlist();
    // The package name serves as the playlist's id, and the playlist is made current before the
    // expand request is sent.
    playlist.id=getPackageName();
    PlaylistManager.setCurrentPlaylist(playlist);
    Intent expand=new Intent(PlaylistManager.ACTION_EXPAND,null,this,PlaylistManager.class);
    expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID,R.array.playlist_files);
    expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID,R.array.playlist_titles);
    expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,R.array.playlist_descriptions);
    expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,R.array.playlist_track_types);
    expand.putExtra(PlaylistManager.EXTRA_FILENAME,PLAYLIST_FILE);
    // Together with the file name, this asks the manager to write the expanded playlist to
    // PLAYLIST_FILE.
    expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,true);
    startService(expand);
  }
  private void showPlaylist() {
    Playlist playlist=PlaylistManager.getCurrentPlaylist();
    // The list is rebuilt from scratch each time, and a null current playlist leaves it empty.
    tracks.clear();
    if(playlist!=null) {
      tracks.addAll(playlist.tracks);
    }
    trackList.getAdapter().notifyDataSetChanged();
    dismissProgress();
  }
  @SuppressWarnings("deprecation")
  private void showTrackInfo(AudioItem item) {
    // A tap before the cache service is bound is ignored.
    if(cache==null) {
      return;
    }
    // Clears the last error and hides the old info before the loading dialog and spinner appear.
    lookupErrorMessage="";
    trackInfoReady=false;
    refreshControls();
    showDialog(3);
    progress.setVisibility(View.VISIBLE);
    // The field is overwritten on each tap, so onDestroy stops only the newest lookup.
    lookup=new TrackLookup(this,cache,item.file,new TrackLookupListener(item));
    lookup.start();
  }
  /**
   * The tag is read off the UI thread; the dialogs and views change on it.
   */
  void onTrackLookupResult(AudioItem item,TrackLookupResult result) {
    if(result==null) {
      // Both posts run in order on the UI thread: first the error text replaces the info, then
      // TrackInfoUnavailable removes the loading dialog and shows a toast.
      runOnUiThread(() -> {
        dismissProgress();
        trackInfo.setText(lookupErrorMessage);
        trackInfo.setVisibility(View.VISIBLE);
      });
      runOnUiThread(new TrackInfoUnavailable());
      return;
    }
    // A file without tags goes to UntaggedTrackInfo. A read that fails with IOException carries on
    // with null info, which takes the null branch of TrackInfoDisplay.
    new Thread(() -> {
      TrackInfo info;
      try {
        info=TrackInfo.read(result.path);
        if(info==null) {
          runOnUiThread(new UntaggedTrackInfo(item));
          return;
        }
      }
      catch(IOException e) {
        info=null;
      }
      // A final copy is made because info is assigned in more than one branch and the lambda needs
      // an effectively final value.
      TrackInfo read=info;
      runOnUiThread(() -> new TrackInfoDisplay(item).onTrackInfo(read));
    }).start();
  }
  void dismissProgress() {
    progress.setVisibility(View.GONE);
  }
  private String trackInfoText() {
    StringBuilder text=new StringBuilder();
    // Empty or null fields are skipped and the rest are joined by newlines: title "Song", artist
    // "" and album "Live" give "Song\nLive".
    for(String field : new String[] {trackTitle,trackArtist,trackAlbum,trackYear,trackComment,trackDescription}) {
      if(field!=null && field.length()>0) {
        text.append(text.length()>0 ? "\n" : "").append(field);
      }
    }
    return(text.toString());
  }
  void updateTrackInfo() {
    trackInfo.setText(trackInfoText());
  }
  /**
   * The track's info shows only once it is ready.
   */
  void refreshControls() {
    trackInfo.setVisibility(trackInfoReady ? View.VISIBLE : View.GONE);
  }
  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    if(id==2) {
      // Removed once dismissed, so the next showDialog(2) prepares it with the current track.
      return(new AlertDialog.Builder(this).setMessage("").setPositiveButton(android.R.string.ok,null)
        .setOnDismissListener(dialog -> removeDialog(2)).create());
    }
    if(id==3) {
      ProgressDialog dialog=new ProgressDialog(this);
      dialog.setMessage(getString(R.string.loading_track_info));
      return(dialog);
    }
    return(super.onCreateDialog(id));
  }
  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(int id,Dialog dialog) {
    super.onPrepareDialog(id,dialog);
    // The message is the same text as the info view, built from the track fields as they stand
    // when the dialog shows.
    if(id==2) {
      ((AlertDialog)dialog).setMessage(trackInfoText());
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE,MENU_SETTINGS,Menu.NONE,R.string.settings);
    return(true);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId()==MENU_SETTINGS) {
      startActivity(new Intent(this,SettingsActivity.class));
      return(true);
    }
    return(super.onOptionsItemSelected(item));
  }
  private final class TrackLookupListener implements TrackLookup.Listener {
    final AudioItem item;

    TrackLookupListener(AudioItem item) {
      this.item=item;
    }
    @Override
    public void onStatus(String message,int code) {
      // Only codes -3 and -1 keep the text in lookupErrorMessage; every other code is ignored.
      switch(code) {
        case -3:
        case -1:
          lookupErrorMessage=message;
          break;
      }
    }
    @Override
    public void onResult(TrackLookupResult result) {
      // onTrackLookupResult posts all of its view work through runOnUiThread, so this may be
      // called on any thread.
      onTrackLookupResult(item,result);
    }
  }
  private final class TrackInfoDisplay implements TrackInfoListener {
    final AudioItem item;

    TrackInfoDisplay(AudioItem item) {
      this.item=item;
    }
    @Override
    @SuppressWarnings("deprecation")
    public void onTrackInfo(TrackInfo info) {
      // The dialog is removed rather than dismissed, so dialog 3 is built fresh on the next tap.
      removeDialog(3);
      dismissProgress();
      trackTitle=item.title;
      // With null info, artist, album and year become empty strings. Title and description
      // always come from item, and the comment is always cleared.
      if(info!=null) {
        trackArtist=info.artist;
        trackAlbum=info.album;
        trackYear=info.year;
      }
      else {
        trackArtist="";
        trackAlbum="";
        trackYear="";
      }
      trackComment="";
      trackDescription=item.description;
      updateTrackInfo();
      trackInfoReady=true;
      refreshControls();
      // Shown only after every track field is assigned and trackInfoReady is set.
      showDialog(2);
    }
  }
  private final class UntaggedTrackInfo implements Runnable {
    final AudioItem item;

    UntaggedTrackInfo(AudioItem item) {
      this.item=item;
    }
    @Override
    @SuppressWarnings("deprecation")
    public void run() {
      // Sets the same fields as the null-info path of TrackInfoDisplay, except that
      // refreshControls runs before trackInfoReady becomes true.
      removeDialog(3);
      dismissProgress();
      refreshControls();
      trackTitle=item.title;
      trackArtist="";
      trackAlbum="";
      trackYear="";
      trackComment="";
      trackDescription=item.description;
      updateTrackInfo();
      trackInfoReady=true;
      showDialog(2);
    }
  }
  private final class TrackInfoUnavailable implements Runnable {
    @Override
    @SuppressWarnings("deprecation")
    public void run() {
      // Only dialog 3 is removed, and the track fields are left unchanged.
      removeDialog(3);
      Toast.makeText(AudioplayerActivity.this,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
  }
}
