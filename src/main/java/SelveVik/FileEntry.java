/*
 * Holds the metadata of one file entry and converts it to and from a versioned binary record in a
 * BinaryPacketBuffer. A leading int of flags says which optional fields follow, and the version
 * decides which flags count and how some fields are encoded, so the constructor and writeTo must
 * handle fields in the same order. Times are multiplied by TIME_SCALE when read and divided by it
 * when written. getPermissionString renders mode and type as an ls-style string.
 */
package SelveVik;

public class FileEntry implements Cloneable {
  /**
   * Factor between time units in the record and the in-memory mtime, atime and ctime: a stored
   * 1700 becomes 1700000 with the default 1000.
   */
  public static long TIME_SCALE = 1000L;
  
  int flags = 0;
  
  /**
   * Read from the record from version 4 on; 2 marks a directory and 3 a link, as both the
   * constructor and getPermissionString use it.
   */
  int format = 1;
  
  boolean isDirectory = false;
  
  boolean isLink = false;
  
  long size = 0L;
  
  long checksum = 0L;
  
  String owner = "";
  
  String group = "";
  
  int mode = 0;
  
  long mtime = 0L;
  
  /**
   * Read and written only when flag 0x100 accompanies the matching time flag, from version 4 on.
   */
  int mtimeExtra = 0;
  
  long atime = 0L;
  
  int atimeExtra = 0;
  
  long ctime = 0L;
  
  int ctimeExtra = 0;
  
  String linkTarget = "";
  
  int majorDev = 0;
  
  int minorDev = 0;
  
  int checksumType = 0;
  
  String tag = "";
  
  int fileIndex = 0;
  
  String label = "";
  
  FileEntry() {}
  
  /**
   * Reads fields strictly in record order; each is read only if its flag bit is set and the
   * version carries it, otherwise the field keeps its default.
   */
  FileEntry(BinaryPacketBuffer reader, int version) {
    flags = reader.readInt();
    if (version >= 4) {
      format = reader.readShort();
      isDirectory = (format == 2);
      isLink = (format == 3);
    } 
    if ((flags & 0x1) == 1)
      size = reader.readLong(); 
    if (version >= 6) {
      if ((flags & 0x400) == 1024)
        checksum = reader.readLong(); 
    }
    // Before version 4, flag 0x2 carries owner and group as ints, kept here as decimal strings;
    // from version 4, flag 0x80 carries them as strings.
    if (version < 4) {
      if ((flags & 0x2) == 2) {
        owner = "" + reader.readInt();
        group = "" + reader.readInt();
      } 
    } else if ((flags & 0x80) == 128) {
      owner = reader.readString();
      group = reader.readString();
    } 
    if ((flags & 0x4) == 4) {
      mode = reader.readInt();
      // Old records have no format field, so the type comes from the file-type bits of mode:
      // 0x4000 under mask 0xF000 is a directory, 0xA000 a link.
      if (version < 4) {
        isDirectory = ((mode & 0xF000) == 16384);
        isLink = ((mode & 0xF000) == 40960);
      } 
    } 
    // Versions below 4 store mtime and ctime together as ints under one flag; later versions store
    // each time as a long under its own flag.
    if (version < 4) {
      if ((flags & 0x8) == 8) {
        mtime = (reader.readInt() * TIME_SCALE);
        ctime = (reader.readInt() * TIME_SCALE);
      } 
    } else {
      if ((flags & 0x8) == 8) {
        mtime = (reader.readLong() * TIME_SCALE);
        if ((flags & 0x100) == 256)
          mtimeExtra = reader.readInt(); 
      } 
      if ((flags & 0x10) == 16) {
        atime = (reader.readLong() * TIME_SCALE);
        if ((flags & 0x100) == 256)
          atimeExtra = reader.readInt(); 
      } 
      if ((flags & 0x20) == 32) {
        ctime = (reader.readLong() * TIME_SCALE);
        // The ctime extra int is read past but not kept, and flag 0x8000 adds a long (plus an int
        // with 0x100) that is skipped the same way, so reading stays aligned with the next field.
        if ((flags & 0x100) == 256)
          reader.readInt(); 
      } 
      if ((flags & 0x8000) == 32768) {
        reader.readLong();
        if ((flags & 0x100) == 256)
          reader.readInt(); 
      } 
    } 
    if (version >= 4 && (flags & 0x40) == 64)
      linkTarget = reader.readString(); 
    if (version >= 5 && (flags & 0x200) == 512) {
      majorDev = reader.readInt();
      if (version >= 6)
        minorDev = reader.readInt(); 
    } 
    if (version >= 6) {
      if ((flags & 0x800) == 2048)
        checksumType = reader.readShort(); 
      if ((flags & 0x1000) == 4096)
        tag = reader.readString(); 
      if ((flags & 0x2000) == 8192)
        fileIndex = reader.readInt(); 
      if ((flags & 0x4000) == 16384)
        label = reader.readString(); 
    } 
    // The sign bit announces a count followed by that many pairs of strings, which are read and
    // discarded.
    if ((flags & 0x80000000) == Integer.MIN_VALUE) {
      int size = reader.readInt();
      for (int i = 0; i < size; i++) {
        reader.readString();
        reader.readString();
      } 
    } 
  }
  
  public void writeTo(BinaryPacketBuffer writer, int version) {
    int hiFlags = 0;
    int flags = 0;
    // Each version keeps only flags whose fields writeTo emits for it: version 6 uses 0x7BFD,
    // which drops 0x2, 0x400 (checksum) and every bit from 0x8000 up; version 5 keeps 0x3FD,
    // version 4 0x1FD, older ones only 0xF.
    if (version >= 6) {
      flags = this.flags & 0x7BFD;
    } else if (version >= 5) {
      flags = this.flags & 0x3FD;
    } else if (version >= 4) {
      flags = this.flags & 0x1FD;
    } else {
      flags = this.flags & 0xF;
    } 
    writer.writeInt(flags);
    if (version >= 4)
      writer.writeShort(this.format); 
    if ((flags & 0x1) == 1)
      writer.writeLong(this.size); 
    if (version < 4) {
      if ((flags & 0x2) == 2) {
        // An empty owner or group is set to "0" on this entry itself; a value that is not a
        // decimal int, such as "root", is written as 0.
        if (this.owner.length() == 0)
          this.owner = "0"; 
        if (this.group.length() == 0)
          this.group = "0"; 
        try {
          writer.writeInt(Integer.parseInt(this.owner));
        } catch (Exception e) {
          writer.writeInt(0);
        } 
        try {
          writer.writeInt(Integer.parseInt(this.group));
        } catch (Exception e) {
          writer.writeInt(0);
        } 
      } 
    } else if ((flags & 0x80) == 128) {
      writer.writeString(this.owner);
      writer.writeString(this.group);
    } 
    if ((flags & 0x4) == 4)
      writer.writeInt(this.mode); 
    // Division truncates, so an mtime of 1999 with TIME_SCALE 1000 is written as 1 and reads back
    // as 1000.
    if (version < 4) {
      if ((flags & 0x8) == 8) {
        writer.writeInt((int)(this.mtime / TIME_SCALE));
        writer.writeInt((int)(this.ctime / TIME_SCALE));
      } 
    } else {
      if ((flags & 0x8) == 8) {
        writer.writeLong(this.mtime / TIME_SCALE);
        if ((flags & 0x100) == 256)
          writer.writeInt(this.mtimeExtra); 
      } 
      if ((flags & 0x10) == 16) {
        writer.writeLong(this.atime / TIME_SCALE);
        if ((flags & 0x100) == 256)
          writer.writeInt(this.atimeExtra); 
      } 
      if ((flags & 0x20) == 32) {
        writer.writeLong(this.ctime / TIME_SCALE);
        if ((flags & 0x100) == 256)
          writer.writeInt(this.ctimeExtra); 
      } 
    } 
    if (version >= 4 && (flags & 0x40) == 64)
      writer.writeString(this.linkTarget); 
    if (version >= 5 && (flags & 0x200) == 512) {
      writer.writeInt(this.majorDev);
      if (version >= 6)
        writer.writeInt(this.minorDev); 
    } 
    if (version >= 6) {
      if ((flags & 0x800) == 2048)
        writer.writeShort(this.checksumType); 
      if ((flags & 0x1000) == 4096)
        writer.writeString(this.tag); 
      if ((flags & 0x2000) == 8192)
        writer.writeInt(this.fileIndex); 
      if ((flags & 0x4000) == 16384)
        writer.writeString(this.label); 
    } 
  }
  
  /**
   * Starts from "-rwxrwxrwx", sets the type char to 'd' or 'l' (link wins if both apply), then
   * walks nine mode bits from octal 0400 down to 1, blanking each missing one with '-': mode 0755
   * gives "-rwxr-xr-x".
   */
  public String getPermissionString() {
    byte[] bytes = StringUtil.toBytes("-rwxrwxrwx");
    if (this.isDirectory || getFormat() == 2)
      bytes[0] = 100; 
    if (this.isLink || getFormat() == 3)
      bytes[0] = 108; 
    int mask = 256;
    int s = 1;
    while (mask > 0) {
      if ((mask & this.mode) != mask)
        bytes[s] = 45; 
      mask /= 2;
      s++;
    } 
    return StringUtil.fromBytes(bytes);
  }
  
  public void setFlags(int flags) {
    this.flags = flags;
  }
  
  public long getMtime() {
    return this.mtime;
  }
  
  public void setMtime(long mtime) {
    this.mtime = mtime;
  }
  
  public int getMtimeExtra() {
    return this.mtimeExtra;
  }
  
  public void setMtimeExtra(int mtimeExtra) {
    this.mtimeExtra = mtimeExtra;
  }
  
  public int getMajorDev() {
    return this.majorDev;
  }
  
  public void setMajorDev(int majorDev) {
    this.majorDev = majorDev;
  }
  
  public int getMinorDev() {
    return this.minorDev;
  }
  
  public void setMinorDev(int minorDev) {
    this.minorDev = minorDev;
  }
  
  public long getChecksum() {
    return this.checksum;
  }
  
  public void setChecksum(long checksum) {
    this.checksum = checksum;
  }
  
  public long getAtime() {
    return this.atime;
  }
  
  public void setAtime(long atime) {
    this.atime = atime;
  }
  
  public int getAtimeExtra() {
    return this.atimeExtra;
  }
  
  public void setAtimeExtra(int atimeExtra) {
    this.atimeExtra = atimeExtra;
  }
  
  public long getCtime() {
    return this.ctime;
  }
  
  public void setCtime(long ctime) {
    this.ctime = ctime;
  }
  
  public int getCtimeExtra() {
    return this.ctimeExtra;
  }
  
  public void setCtimeExtra(int ctimeExtra) {
    this.ctimeExtra = ctimeExtra;
  }
  
  public long getSize() {
    return this.size;
  }
  
  public void setSize(long size) {
    this.size = size;
  }
  
  public int getFormat() {
    return this.format;
  }
  
  public void setFormat(int format) {
    this.format = format;
  }
  
  public String getGroup() {
    return this.group;
  }
  
  public void setGroup(String group) {
    this.group = group;
  }
  
  public int getFileIndex() {
    return this.fileIndex;
  }
  
  public void setFileIndex(int fileIndex) {
    this.fileIndex = fileIndex;
  }
  
  public int getMode() {
    return this.mode;
  }
  
  public void setMode(int mode) {
    this.mode = mode;
  }
  
  public int getChecksumType() {
    return this.checksumType;
  }
  
  public void setChecksumType(int checksumType) {
    this.checksumType = checksumType;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getTag() {
    return this.tag;
  }
  
  public void setTag(String tag) {
    this.tag = tag;
  }
  
  public String getOwner() {
    return this.owner;
  }
  
  public void setOwner(String owner) {
    this.owner = owner;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
