/*
 * Keeps the entries in an access-ordered LinkedHashMap, so every get or put moves an entry to the
 * newest end and eviction takes the one used longest ago. Every reader and mutator locks the map,
 * and status listeners are called only after the lock is released. The saver, loader and updater
 * persist a map as text through write and read, which are each other's inverse.
 */
package os.useful.jador.nou;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by URI, at most size of them: past that the least recently used entry
 * goes and its cached file is deleted.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String uri,String path,boolean deleted);
  }

  /**
   * Its limit is 0, so any entry put into it is evicted as soon as it goes in and the map stays
   * empty.
   */
  public static final AudioCacheMap EMPTY=new AudioCacheMap(0,null);

  public volatile StatusListener statusListener;
  public volatile DeleteListener deleteListener;
  private final int size;
  private String directory;
  private final LinkedHashMap<String,CacheItem> items;

  public AudioCacheMap(int size,DeleteListener deleteListener) {
    this.size=size;
    this.deleteListener=deleteListener;
    // The third argument, true, orders entries by access rather than insertion, and that is what
    // makes eviction least recently used.
    items=new LinkedHashMap<String,CacheItem>(16,0.75f,true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
        // This runs after each insertion, so the map is one over its limit here: with size 2,
        // putting a third URI gives 3 > 2 and the eldest goes.
        boolean full=size()>AudioCacheMap.this.size;
        if(full) {
          deleteFile(eldest.getKey(),eldest.getValue());
        }
        return(full);
      }
    };
  }
  /**
   * An evicted entry's cached file is deleted, and the outcome handed to deleteListener.
   */
  private void deleteFile(String uri,CacheItem item) {
    String path=item.filePath;
    if(item.cached && path!=null && path.length()>0) {
      new FileDeleter(deleted -> {
        DeleteListener listener=deleteListener;
        if(listener!=null) {
          listener.onDeleted(uri,path,deleted);
        }
      }).execute(path);
    }
  }
  /**
   * An unknown URI gets an empty item inserted, which can evict another entry; every caller
   * already holds the lock.
   */
  private CacheItem item(String uri) {
    CacheItem item=items.get(uri);
    if(item==null) {
      item=CacheItem.empty();
      items.put(uri,item);
    }
    return(item);
  }
  private void statusChanged(String uri,CacheItem.Status status) {
    StatusListener listener=statusListener;
    if(listener!=null) {
      listener.onStatusChanged(uri,status);
    }
  }
  public synchronized boolean hasEntry(String uri) {
    return(items.containsKey(uri));
  }
  /**
   * Unlike item, this never adds an entry: an unknown URI gets a fresh empty item that is not
   * linked to the map. A hit still counts as a use and moves the entry to the newest end.
   */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item=items.get(uri);
    return(item!=null ? item : CacheItem.empty());
  }
  public CacheItem.Status getStatus(String uri) {
    return(getItem(uri).status);
  }
  public boolean isCached(String uri) {
    return(getItem(uri).cached);
  }
  public String getFilePath(String uri) {
    return(getItem(uri).filePath);
  }
  public String getTempPath(String uri) {
    return(FileDownloader.getTempPath(getFilePath(uri)));
  }
  public void setStatus(String uri,CacheItem.Status status) {
    synchronized(this) {
      item(uri).status=status;
    }
    // This is called after the lock is released, so a listener never runs while this map is
    // locked.
    statusChanged(uri,status);
  }
  public synchronized void setProgress(String uri,int progress) {
    item(uri).progress=progress;
  }
  public void setProgressAndStatus(String uri,int progress,CacheItem.Status status) {
    synchronized(this) {
      CacheItem item=item(uri);
      item.progress=progress;
      item.status=status;
    }
    statusChanged(uri,status);
  }
  public synchronized void setCached(String uri,boolean cached) {
    item(uri).cached=cached;
  }
  public synchronized void setFilePath(String uri,String path) {
    item(uri).filePath=path;
  }
  /**
   * The folder downloads go to: "audio" in the app's cache folder, unless a saved map named
   * another.
   */
  public synchronized String getDirectory() {
    if(directory==null) {
      directory=new File(AudioplayerApplication.getContext().getCacheDir(),"audio").getAbsolutePath();
    }
    return(directory);
  }
  /**
   * A file in the directory named after the URI's last segment, with a number in front when that
   * name is taken by a file or by another entry.
   */
  public synchronized String createFilePath(String uri) {
    String name=Uri.parse(uri).getLastPathSegment();
    if(name==null || name.length()==0) {
      name="audio";
    }
    List<String> taken=new ArrayList<>();
    for(CacheItem item : items.values()) {
      taken.add(item.filePath);
    }
    File file=new File(getDirectory(),name);
    // For example, with a URI ending in song.mp3, if song.mp3 exists the loop tries 1_song.mp3,
    // then 2_song.mp3, and so on until neither a file nor an entry's path matches.
    for(int n=1;file.exists() || taken.contains(file.getAbsolutePath());n++) {
      file=new File(getDirectory(),n+"_"+name);
    }
    return(file.getAbsolutePath());
  }
  /**
   * Takes in the other map's entries, which replace this map's entries for the same URIs.
   */
  public void merge(AudioCacheMap other) {
    Map<String,CacheItem> entries;
    // The other map is copied under its own lock first, so the two locks are never held together.
    synchronized(other) {
      entries=new LinkedHashMap<>(other.items);
    }
    synchronized(this) {
      // putAll puts one entry at a time, so merged entries become the newest and can evict this
      // map's older ones. The CacheItem objects are shared with the other map, not copied.
      items.putAll(entries);
    }
  }
  /**
   * One line for the directory, then one line an entry: URI, status, progress, cached flag and
   * path, separated by tabs.
   */
  public synchronized void write(Writer writer) throws IOException {
    writer.write(getDirectory()+"\n");
    for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
      CacheItem item=entry.getValue();
      writer.write(entry.getKey()+"\t"+item.status.name()+"\t"+item.progress+"\t"+item.cached+"\t"+item.filePath+"\n");
    }
  }
  public static AudioCacheMap read(BufferedReader reader) throws IOException {
    // The delete listener is left null, and the limit is the default one whatever size the saved
    // map had.
    AudioCacheMap map=new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
    map.directory=reader.readLine();
    if(map.directory==null) {
      throw new IOException("empty audio cache file");
    }
    String line;
    while((line=reader.readLine())!=null) {
      // The limit of -1 keeps trailing empty fields, so a line with four tabs always splits into
      // exactly five fields, even when the path is empty.
      String[] fields=line.split("\t",-1);
      if(fields.length!=5) {
        throw new IOException("bad audio cache line: "+line);
      }
      CacheItem item=CacheItem.empty();
      try {
        item.status=CacheItem.Status.valueOf(fields[1]);
        item.progress=Integer.parseInt(fields[2]);
      }
      catch(IllegalArgumentException e) {
        throw new IOException("bad audio cache line: "+line,e);
      }
      item.cached=Boolean.parseBoolean(fields[3]);
      item.filePath=fields[4];
      // These puts go through eviction too: with more lines than the limit, the earliest entries
      // drop out and their cached files are deleted.
      map.items.put(fields[0],item);
    }
    return(map);
  }
}
