package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Most socket hooks here do nothing; only datagram creation and the file helpers act.
 */
public class NetworkFileFactory
  implements FileSocketFactory {
  
  public NetworkFileFactory() {
    
  }
  public boolean isOpen(DatagramSocket live_sock) {
    return false;
  }
  public void setSocketReceiveBuffer(Socket sock,int obuf_size)
                                     throws SocketException {
    
  }
  public void setSocketSendBuffer(Socket sock,int obuf_size)
                                     throws SocketException {
  }
  public DatagramSocket createDatagramSocket(InetAddress ip,int port,
                                             boolean reuse_port)
                              throws IOException {
    // reuse_port is ignored.
    return new DatagramSocket(port,ip);
  }
  public void connectDatagramSocket(DatagramSocket dsock,
                                       InetAddress ipaddr,int port)
                                       throws IllegalArgumentException,
                       SecurityException {
  }
  public void setDatagramReceiveBuffer(DatagramSocket dsock,int ibuf_size)
                                       throws SocketException {
    
  }
  public void setDatagramSendBuffer(DatagramSocket dsock,int obuf_size)
                                    throws SocketException {
  }
  public void setPacketData(DatagramPacket packet,byte[] data,int offset,int length) {
    // Copy the requested slice into a buffer of its own
    byte[] new_data = new byte[length];
    // Throws if offset plus length runs past the end of data.
    System.arraycopy(data,offset,new_data,0,length);
    packet.setData(new_data);
    
    // The packet always gets a buffer of exactly length bytes.
    packet.setLength(length);
  }
  static int tempCounter = 0;
  /**
   * Returns a temporary file in the working directory whose name is not
   * yet taken.
   * <p>
   * @throws ProviderException if no free name is found
   */
  public File getTempDirectory() throws ProviderException {
    // Names are ipw + thread hash code + counter + .tmp
    int threadID = Thread.currentThread().hashCode();
    
    // The name only changes while a file of that name exists, so two callers can still be handed
    // the same name before either creates it.
    File ret = new File(
        "ipw" + threadID + "0.tmp");

    int fileID = 1;
    // Try the next counter while the name is taken
    while (ret.exists()) {
      // At most 10000 names are tried per thread hash code before giving up.
      if (fileID == 10000) {
        throw new ProviderException(285,
            "Could not create temporary file.");
      }
      ret = new File(
          "ipw" + threadID + fileID + ".tmp" );
      
      fileID++;
    }
    
    return ret;
  }
  /**
   * Returns a temporary file whose name is not yet taken, placed in the
   * given directory if it exists, otherwise in the working directory.
   * The caller deletes the file when done with it.
   * <p>
   * @throws ProviderException if no free name is found
   */
  public File getFile(String absolute_temp_dir) throws ProviderException {
    int threadID = Thread.currentThread().hashCode();
    
    // Yields an empty prefix, that is the working directory, when the directory is null, empty or
    // absent.
    absolute_temp_dir = normalizeDirectory(absolute_temp_dir);
    
    File ret = new File(absolute_temp_dir +
        "ipw" + threadID + "0.tmp");

    int fileID = 1;
    // Try the next counter while the name is taken
    while (ret.exists()) {
      if (fileID == 10000) {
        throw new ProviderException(285,
            "Could not create temporary file.");
      }
      ret = new File(absolute_temp_dir +
          "ipw" + threadID + fileID + ".tmp" );
      
      fileID++;
    }
    
    return ret;
  }
  private String normalizeDirectory(String absolute_dir) throws ProviderException {
    if (absolute_dir == null || absolute_dir.length() <= 0) {
      return "";
    }
    
    // Only a forward slash is appended as separator.
    if (!absolute_dir.endsWith("/")) {
      absolute_dir += "/";
    }
    
    if (!(new File(absolute_dir).exists())) {
      return "";
    }
    
    return absolute_dir;
  }
  public File[] listFiles() {
    return new File[0];
  }
  public RandomAccessFile openRandomAccessFile(String filename,long offset) throws IOException {
    File f = new File(filename);
    // Offset 0 starts a fresh, empty file.
    if (offset == 0) {
      if (f.exists()) {
        f.delete();
      }
      return new RandomAccessFile(filename,"rw");
    }
    else {
      if (f.exists()) {
        // Move the current file to filename + counter
        File old_f = new File(filename + tempCounter++);
        
        // Copy the first offset bytes back under the original name
        f.renameTo(old_f);
        FileInputStream fis = new FileInputStream(old_f);
        FileOutputStream fos = new FileOutputStream(filename);

        byte[] buf = new byte[4096];
        int n_read;
        boolean last_read = false;
        long total = 0;
        while ((n_read = fis.read(buf)) != -1) {
          // For example, with offset 5000 and reads of 4096, the second read writes 904 bytes and
          // stops.
          if (total + n_read >= offset) {
            last_read = true;
          }
          
          fos.write(
              buf,
              0,
              (last_read) ? (int) (offset - total) : n_read
          );
          
          // The bytes up to offset have been written
          if (last_read)
            break;
          total += n_read;
        }
        fos.close();
        fis.close();
        
        // Remove old file
        old_f.delete();
      }
        
      // Open the file and position it at offset
      RandomAccessFile ret = new RandomAccessFile(filename,"rw");
      // If offset lies past the end of the kept bytes, the file is positioned beyond its end.
      ret.seek(offset);
      return ret;
    }
  }
}
