/*
 * A RandomAccessFile that remembers the path it opened; range locking does nothing, isAppendable
 * returns false and seekTo just seeks.
 */
package SelveVik;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class PathRandomAccessFile extends RandomAccessFile
  {
    private String path;
    public PathRandomAccessFile(String path, String mode) throws FileNotFoundException
      {
        super(path, mode);
        this.path = path;
      }
    
    public PathRandomAccessFile(String path, CachedFile.CreateMode cm, CachedFile.AccessMode am, CachedFile.ShareMode sm)
        throws FileNotFoundException
      {
        // Only the access mode's string form becomes the file mode; the create and share modes are
        // not used.
        this(path, am.toString());
      }

    public String getPath() { return path; }
    public boolean isAppendable() { return false; }
    public void lockRange(long lockPosition, long lockSize) {}
    public void unlockRange(long lockPosition, long lockSize) {}
    public void seekTo(long position) throws IOException { this.seek(position); }
    
  }
