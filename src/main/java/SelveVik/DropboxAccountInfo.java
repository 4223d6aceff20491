package SelveVik;

/**
 * <p>Title: DropboxAccountInfo</p>
 *
 * <p>
 * Description: Represents query execution statistics. Supports cloning.
 * </p>
 *
 */
public class DropboxAccountInfo implements Cloneable {

  private PacketBuffer openTimer;
  private PacketBuffer closeTimer;
  private PacketBuffer readTimer;
  private PacketBuffer writeTimer;
  private PacketBuffer columnNameCounter;
  private PacketBuffer tableNameCounter;
  private PacketBuffer lockTimer;
  private PacketBuffer sleepTimer;
  private PacketBuffer schemaNameCounter;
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
    columnNameCounter = new PacketBuffer();
    tableNameCounter = new PacketBuffer();
    lockTimer = new PacketBuffer();
    sleepTimer = new PacketBuffer();
    schemaNameCounter = new PacketBuffer();
    cursorTimer = new PacketBuffer();
    fetchTimer = new PacketBuffer();
    commitTimer = new PacketBuffer();
    // Sets every time, count and buffer to its empty state.
    reset();
  }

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
    columnNameCounter.clear();
    tableNameCounter.clear();
    lockTimer.clear();
    sleepTimer.clear();
    schemaNameCounter.clear();
    cursorTimer.clear();
    fetchTimer.clear();
    commitTimer.clear();
  }

  public String getColumnName() {
    return columnNameCounter.getValue();
  }

  public String getTableName() {
    return tableNameCounter.getValue();
  }

  public String getSchemaName() {
    return schemaNameCounter.getValue();
  }

  /**
   * Creates a clone of the query stats object
   * 
   * @return Object
   * 
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
