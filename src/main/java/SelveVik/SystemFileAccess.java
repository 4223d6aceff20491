package SelveVik;

import java.net.DatagramSocket;

/**
 * Platform access that uses the standard Java API for sockets and files.
 */
public class SystemFileAccess extends DefaultPlatformIo implements FileSocketFactory {
  /**
   * Tells whether address reuse is enabled on the given socket; false if
   * it cannot be read.
   */
  @Override
  public boolean isOpen(DatagramSocket socket) {
    // Any failure, including a null socket, is reported as false.
    try {return socket.getReuseAddress();}
    catch (Throwable t) {}
    
    return false;
  }

  /**
   * Creates a UDP socket bound to the given address, setting SO_REUSEADDR
   * before binding. If that fails, a plain socket bound to the same address
   * is created instead.
   *
   * @param bindAddress The local address to bind to.
   * @param port The local port to bind to.
   * @param reuseConnect Whether the address may be reused.
   * @return The bound socket.
   */
  @Override
  public DatagramSocket createDatagramSocket(java.net.InetAddress bindAddress, int port, boolean reuseConnect)
      throws java.io.IOException {
    try {
      // Created unbound so the reuse option can be set before bind takes effect.
      java.net.DatagramSocket socket = new java.net.DatagramSocket(null);
      socket.setReuseAddress(reuseConnect);

      socket.bind(new java.net.InetSocketAddress(bindAddress, port));
      return socket;
    }
    catch (Throwable t) {
      // Fallback binds directly, so the reuse option is not applied on this path.
      java.net.DatagramSocket socket = new java.net.DatagramSocket(port, bindAddress);
      return socket;
    }
  }

  /**
   * Gets the list of root directories offered in the file system.
   *
   * @return the array containing all directories being located at the top level.
   */
  @Override
  public java.io.File[] listFiles() {return java.io.File.listRoots();}

  /**
   * Opens a random access file for reading and writing, moves the file pointer
   * to the given position and sets the file length to that position.
   *
   * @param fileName Name of the file.
   * @param position Position in bytes, also used as the new file length.
   * 
   * @return The random access file object pointing to the given position.
   */
  @Override
  public java.io.RandomAccessFile openRandomAccessFile(String fileName, long position) throws java.io.IOException {
    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(fileName, "rw");

    // Seeking first and then truncating leaves the pointer at the new end, ready to append.
    raf.seek(position);
    raf.setLength(position);

    return raf;
  }
}
