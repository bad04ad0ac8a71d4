/*
 * Reads the final 128 bytes of a file and, when they start with TAG, decodes three fixed-width
 * fields into strings.
 */
package os.useful.jador.nou;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's artist, album and year, from its file's ID3v1 tag: the last 128 bytes, "TAG", then
 * title 30, artist 30, album 30, year 4 and comment 30 bytes.
 */
public class TrackInfo {
  public final String artist;
  public final String album;
  public final String year;

  private TrackInfo(byte[] tag) {
    // Offsets count from the start of the tag: 3 bytes of TAG plus 30 of title put the artist at
    // 33, the album at 63 (33+30) and the year at 93 (63+30).
    artist=field(tag,33,30);
    album=field(tag,63,30);
    year=field(tag,93,4);
  }
  // ISO-8859-1, padded with zeros or spaces.
  private static String field(byte[] tag,int offset,int length) {
    // Stops at the first zero byte inside the field, then trims the spaces, which handles both
    // kinds of padding.
    int end=offset;
    while(end<offset+length && tag[end]!=0) {
      end++;
    }
    return(new String(tag,offset,end-offset,StandardCharsets.ISO_8859_1).trim());
  }
  /**
   * The info of the file at path, or null when it has no tag.
   */
  static TrackInfo read(String path) throws IOException {
    try(RandomAccessFile file=new RandomAccessFile(path,"r")) {
      // A file shorter than 128 bytes has no room for a tag.
      if(file.length()<128) {
        return(null);
      }
      byte[] tag=new byte[128];
      file.seek(file.length()-128);
      file.readFully(tag);
      if(tag[0]!='T' || tag[1]!='A' || tag[2]!='G') {
        return(null);
      }
      return(new TrackInfo(tag));
    }
  }
}
