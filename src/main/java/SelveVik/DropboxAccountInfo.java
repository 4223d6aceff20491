/*
 * Keeps twelve PacketBuffer values, of which the home namespace, home path and root namespace can
 * be read through getters, plus timing and count fields that reset sets to zero. The constructor
 * creates every buffer before calling reset, because reset calls clear on each of them.
 */
package SelveVik;

/**
 * <p>Title: DropboxAccountInfo</p>
 *
 * <p>
 * Description: Holds the Dropbox account's home and root namespace and home path. Supports cloning.
 * </p>
 *
 */
public class DropboxAccountInfo implements Cloneable {

  private PacketBuffer openTimer;
  private PacketBuffer closeTimer;
  private PacketBuffer readTimer;
  private PacketBuffer writeTimer;
  private PacketBuffer homeNamespace;
  private PacketBuffer homePath;
  private PacketBuffer lockTimer;
  private PacketBuffer sleepTimer;
  private PacketBuffer rootNamespace;
  private PacketBuffer cursorTimer;
  private PacketBuffer fetchTimer;
  private PacketBuffer commitTimer;

  private long startTime;
  private long endTime;
  private long elapsed;
  private int count;
  private long totalTime;

  public DropboxAccountInfo() {
    openTimer = new PacketBuffer();
    closeTimer = new PacketBuffer();
    readTimer = new PacketBuffer();
    writeTimer = new PacketBuffer();
    homeNamespace = new PacketBuffer();
    homePath = new PacketBuffer();
    lockTimer = new PacketBuffer();
    sleepTimer = new PacketBuffer();
    rootNamespace = new PacketBuffer();
    cursorTimer = new PacketBuffer();
    fetchTimer = new PacketBuffer();
    commitTimer = new PacketBuffer();
    reset();
  }

  /**
   * Clears the existing buffers instead of replacing them, so any object sharing these buffer
   * instances sees the cleared state.
   */
  public void reset() {
    startTime = 0;
    endTime = 0;
    elapsed = 0;
    count = 0;
    totalTime = 0;

    openTimer.clear();
    closeTimer.clear();
    readTimer.clear();
    writeTimer.clear();
    homeNamespace.clear();
    homePath.clear();
    lockTimer.clear();
    sleepTimer.clear();
    rootNamespace.clear();
    cursorTimer.clear();
    fetchTimer.clear();
    commitTimer.clear();
  }

  public String getHomeNamespace() {
    return homeNamespace.getValue();
  }

  public String getHomePath() {
    return homePath.getValue();
  }

  public String getRootNamespace() {
    return rootNamespace.getValue();
  }

  /**
   * Creates a clone of the account info object
   * 
   * @return Object
   * 
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies fields shallowly, so the clone shares the same PacketBuffer instances as
    // the original; calling reset on either copy clears the values that both return.
    return super.clone();
  }
}
