/*
 * Holds a playlist's descriptive fields, four string-to-long cache maps and its track list, and
 * moves that data in and out of a JSON file in the app's files directory. PlaylistFile and
 * PlaylistBuilder share Task's volatile state, which starts PENDING, goes RUNNING while work is
 * under way and ends DONE, CANCELLED or FAILED, so another thread can poll progress. A file is
 * loaded first and then turned into a Playlist by toPlaylist, while save writes the playlist given
 * to the constructor. PlaylistBuilder gathers tracks from parallel arrays and copies its own
 * fields into a new Playlist when build is called.
 */
package os.useful.jador.nou;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: what it is, the cache settings of its tags and track types, and its tracks.
 */
public class Playlist {
  /**
   * A Task's life: PENDING until work begins, RUNNING during it, then one of the three end states;
   * only PlaylistFile ever sets FAILED.
   */
  private enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

  public String id;
  public String name;
  public int version;
  public String description;
  public String album;
  public String artist;
  public String artwork;
  /**
   * Any of the four maps may be null: save then leaves its key out, because org.json's put removes
   * a key given a null value, and toPlaylist reads the absent key back as null.
   */
  public Map<String,Long> tagCacheValidities;
  public Map<String,Long> trackTypeCacheValidities;
  public Map<String,Long> tagCacheSizes;
  public Map<String,Long> trackTypeCacheSizes;
  /**
   * Final and filled in place: toPlaylist and build add to this list rather than replacing it.
   */
  public final List<AudioItem> tracks=new ArrayList<>();

  /**
   * The state that the managers read of a playlist file or builder.
   */
  abstract static class Task {
    /**
     * Volatile so that a manager on another thread sees each change without locking.
     */
    volatile State state=State.PENDING;

    public boolean isPending() {
      return(state==State.PENDING);
    }
    public boolean isRunning() {
      return(state==State.RUNNING);
    }
    public boolean isCancelled() {
      return(state==State.CANCELLED);
    }
  }

  /**
   * Reads and writes a playlist file, as JSON, in the app's private files. A read or write whose
   * cancelReason is set stops and reports itself cancelled.
   */
  public static class PlaylistFile extends Task {
    public enum CancelReason { STOPPED }

    /**
     * Once set it is never cleared, so every later load or save ends CANCELLED. It is checked only
     * at the start of each call and once more in load after the bytes are read, so a write already
     * running is not stopped.
     */
    public volatile CancelReason cancelReason;
    // When the file was saved, in milliseconds.
    public long timestamp;
    /**
     * The playlist to write; toPlaylist replaces it with the one it builds.
     */
    private Playlist playlist;
    /**
     * Set only by a load that passed its second cancellation check; toPlaylist reads every field
     * from it.
     */
    private JSONObject json;

    public PlaylistFile() {
    }
    public PlaylistFile(Playlist playlist) {
      this.playlist=playlist;
    }
    public boolean hasFailed() {
      return(state==State.FAILED);
    }
    /**
     * Moves to next and returns true unless cancelReason is set. In that case the state becomes
     * CANCELLED and the caller must stop, so a cancellation always wins over the requested state.
     */
    private boolean goOn(State next) {
      if(cancelReason!=null) {
        state=State.CANCELLED;
        return(false);
      }
      state=next;
      return(true);
    }
    /**
     * Reads the file: a missing one throws FileNotFoundException, an unreadable one IOException.
     */
    public void load(Context ctx,String name) throws IOException {
      if(!goOn(State.RUNNING)) {
        return;
      }
      // The name is resolved inside getFilesDir. Try-with-resources closes the stream on every
      // path, including the cancelled one.
      try(InputStream in=new FileInputStream(new File(ctx.getFilesDir(),name))) {
        String text=new String(in.readAllBytes(),StandardCharsets.UTF_8);
        // A second check, because reading may take a while: a cancellation that arrives during the
        // read leaves json and timestamp untouched and the state CANCELLED.
        if(goOn(State.RUNNING)) {
          json=new JSONObject(text);
          // getLong throws when the key is missing, so a file without a timestamp ends FAILED.
          timestamp=json.getLong("timestamp");
          state=State.DONE;
        }
      }
      catch(IOException | JSONException e) {
        // Both kinds of failure leave FAILED and reach the caller as an IOException, with a
        // JSONException wrapped as its cause, so callers handle only one checked type.
        state=State.FAILED;
        throw e instanceof IOException ? (IOException)e : new IOException(e);
      }
    }
    /**
     * Same as load.
     */
    public void open(Context ctx,String name) throws IOException {
      load(ctx,name);
    }
    /**
     * The playlist that load read.
     */
    public Playlist toPlaylist(Context ctx) throws IOException {
      try {
        // A new Playlist on each call, so calling twice gives two separate objects rather than
        // doubling the tracks.
        playlist=new Playlist();
        // Only id and tracks are required: getString and getJSONArray throw when they are absent,
        // and that becomes an IOException. The other fields fall back to null strings, version 0
        // and null maps.
        playlist.id=json.getString("id");
        playlist.name=json.optString("name",null);
        playlist.version=json.optInt("version");
        playlist.description=json.optString("description",null);
        playlist.album=json.optString("album",null);
        playlist.artist=json.optString("artist",null);
        playlist.artwork=json.optString("artwork",null);
        playlist.tagCacheValidities=toMap(json.optJSONObject("tagCacheValidities"));
        playlist.trackTypeCacheValidities=toMap(json.optJSONObject("trackTypeCacheValidities"));
        playlist.tagCacheSizes=toMap(json.optJSONObject("tagCacheSizes"));
        playlist.trackTypeCacheSizes=toMap(json.optJSONObject("trackTypeCacheSizes"));
        JSONArray tracks=json.getJSONArray("tracks");
        for(int i=0;i<tracks.length();i++) {
          JSONObject track=tracks.getJSONObject(i);
          // A track's title, description and type fall back to the empty string, since optString
          // without a fallback returns "", unlike the playlist's own strings, which fall back to
          // null.
          playlist.tracks.add(new AudioItem(track.getString("file"),track.optString("title"),
            track.optString("description"),track.optString("trackType")));
        }
        return(playlist);
      }
      catch(JSONException e) {
        throw new IOException(e);
      }
    }
    /**
     * Same as toPlaylist.
     */
    public Playlist read(Context ctx) throws IOException {
      return(toPlaylist(ctx));
    }
    /**
     * Writes the playlist it was made with, stamped with the time now.
     */
    public void save(Context ctx,String name) throws IOException {
      if(!goOn(State.RUNNING)) {
        return;
      }
      try(OutputStream out=new FileOutputStream(new File(ctx.getFilesDir(),name))) {
        // The time is kept in the field as well, so after save returns the caller can read the
        // saved time from this PlaylistFile.
        timestamp=System.currentTimeMillis();
        JSONArray tracks=new JSONArray();
        for(AudioItem item : playlist.tracks) {
          // A null track field is dropped from its object by put; toPlaylist reads a missing
          // title, description or track type back as "".
          tracks.put(new JSONObject().put("file",item.file).put("title",item.title)
            .put("description",item.description).put("trackType",item.trackType));
        }
        JSONObject json=new JSONObject().put("timestamp",timestamp).put("id",playlist.id)
          .put("name",playlist.name).put("version",playlist.version)
          .put("description",playlist.description).put("album",playlist.album)
          .put("artist",playlist.artist).put("artwork",playlist.artwork)
          .put("tagCacheValidities",toJson(playlist.tagCacheValidities))
          .put("trackTypeCacheValidities",toJson(playlist.trackTypeCacheValidities))
          .put("tagCacheSizes",toJson(playlist.tagCacheSizes))
          .put("trackTypeCacheSizes",toJson(playlist.trackTypeCacheSizes))
          .put("tracks",tracks);
        // Written whole as UTF-8 in one call, matching the decoding in load.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        // DONE is set before try-with-resources closes the stream. If close throws, the catch
        // below still sets the state to FAILED.
        state=State.DONE;
      }
      catch(IOException | JSONException e) {
        state=State.FAILED;
        throw e instanceof IOException ? (IOException)e : new IOException(e);
      }
    }
    private static JSONObject toJson(Map<String,Long> map) {
      // Null stays null, so the caller's put drops the key instead of writing an empty object.
      return(map==null ? null : new JSONObject(map));
    }
    /**
     * The reverse of toJson. getLong throws for any value that can't be made a long, which fails
     * the whole read; for example {"rock":3600000} gives a map with rock→3600000.
     */
    private static Map<String,Long> toMap(JSONObject json) throws JSONException {
      if(json==null) {
        return(null);
      }
      Map<String,Long> map=new HashMap<>();
      for(Iterator<String> keys=json.keys();keys.hasNext();) {
        String key=keys.next();
        map.put(key,json.getLong(key));
      }
      return(map);
    }
  }

  /**
   * Builds a playlist with the given id from arrays of track files, titles, descriptions and
   * types, with the fields set on it.
   */
  public static class PlaylistBuilder extends Task {
    /**
     * Set directly before build. build hands over these same map references, so the built playlist
     * shares them rather than copies of them.
     */
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public Map<String,Long> tagCacheValidities;
    public Map<String,Long> trackTypeCacheValidities;
    public Map<String,Long> tagCacheSizes;
    public Map<String,Long> trackTypeCacheSizes;
    private final String id;
    private String name;
    /**
     * Each constructor sets only one of name and version, so the other stays null or 0.
     */
    private int version;
    private final List<AudioItem> tracks=new ArrayList<>();

    public PlaylistBuilder(String id,int version) {
      this.id=id;
      this.version=version;
    }
    public PlaylistBuilder(String id,String name) {
      this.id=id;
      this.name=name;
    }
    /**
     * A DONE builder keeps that state. Any other state, PENDING included, becomes CANCELLED, after
     * which addTracks adds nothing and build returns null.
     */
    public void cancel() {
      if(state!=State.DONE) {
        state=State.CANCELLED;
      }
    }
    /**
     * The four arrays are read together by index and each must be at least as long as files; for
     * example, three files with two titles throws ArrayIndexOutOfBoundsException at i=2. Returns
     * this so that calls can be chained.
     */
    public PlaylistBuilder addTracks(String[] files,String[] titles,String[] descriptions,String[] types) {
      if(state==State.PENDING) {
        state=State.RUNNING;
      }
      // The state is tested on every step, so a cancellation from another thread stops the loop
      // between tracks and leaves the tracks already added. After build (DONE) or cancel, nothing
      // is added.
      for(int i=0;i<files.length && state==State.RUNNING;i++) {
        tracks.add(new AudioItem(files[i],titles[i],descriptions[i],types[i]));
      }
      return(this);
    }
    /**
     * The new playlist, or null once cancelled.
     */
    public Playlist build() {
      if(state==State.CANCELLED) {
        return(null);
      }
      // Any state except CANCELLED builds, PENDING included, which gives an empty track list;
      // after DONE, a later cancel or addTracks has no effect.
      state=State.DONE;
      Playlist playlist=new Playlist();
      playlist.id=id;
      playlist.name=name;
      playlist.version=version;
      playlist.description=description;
      playlist.album=album;
      playlist.artist=artist;
      playlist.artwork=artwork;
      playlist.tagCacheValidities=tagCacheValidities;
      playlist.trackTypeCacheValidities=trackTypeCacheValidities;
      playlist.tagCacheSizes=tagCacheSizes;
      playlist.trackTypeCacheSizes=trackTypeCacheSizes;
      // The tracks are copied into the playlist's own list, so later changes to the builder's list
      // don't reach it, but the AudioItem objects are shared.
      playlist.tracks.addAll(tracks);
      return(playlist);
    }
  }
}
