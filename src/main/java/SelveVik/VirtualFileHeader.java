/*
 * Holds the fields of a virtual file header record and converts them to and from a fixed-width
 * layout. parseHeader resets the object and then reads fields at fixed offsets from a byte buffer,
 * using a longer layout for version 3 and narrower date fields below version 2. writeHeader emits
 * the same fields in the same order through an OftpMessageBuffer. expandTokens fills name
 * templates from the header fields. initCipher, updateCipher and finishCipher must be called in
 * that order, and they leave a digest in contentBytes. A static lock and last timestamp are shared
 * by every instance.
 */
package SelveVik;

/**
 * Fields of a virtual file header, with reading and writing of the header record.
 */
class VirtualFileHeader
{
  
  /**
   * Guards lastTimeStamp, which every instance shares, so that concurrent expandTokens calls never
   * produce equal %CurrentTime% values.
   */
  private static Object lock = new Object();
  private static String lastTimeStamp = "";
  
  private String virtualFileName;
  private String fileDate;
  private String fileTime;
  private String formattedDate;
  private String dateFormat;
  private String userData;
  private String originator;
  private String destination;
  private String fileFormat;
  private String fileDescription; // version 3 only
  /**
   * Holds the digest after finishCipher; reset sets it to an empty array, so getContent and
   * getContentText never see null from reset.
   */
  private byte[] contentBytes;
  private String signedRequest; // version 3 only
  
  private int maxRecordSize;
  
  /**
   * Sizes and the restart position travel as zero-padded decimal fields: 7 and 9 digits below
   * version 3, and 13, 13 and 17 digits in the version 3 layout.
   */
  private int fileSize;
  private int originalFileSize;
  private int restartPosition;
  private int securityLevel;
  private int cipherSuite;
  private int compressionAlgorithm;
  private int envelopingFormat;
  
  /**
   * Null until initCipher runs; updateCipher and finishCipher use it without checking.
   */
  private CryptoFacade cipher;
  
  public VirtualFileHeader(){
    reset();
  }
  
  /**
   * Leaves maxRecordSize, the sizes, restartPosition, securityLevel, compressionAlgorithm,
   * envelopingFormat and fileDescription untouched; parseHeader sets maxRecordSize, fileSize and
   * restartPosition itself and sets the rest only for version 3.
   */
  public void reset() {
    virtualFileName = "";
    fileDate = "";
    fileTime = "";
    formattedDate = "";
    dateFormat = "MM/dd/yyyy HH:mm:ss";
    userData = "";
    originator = "";
    destination = "";
    fileFormat = "U";
    contentBytes = new byte[0];
    cipher = null;
    signedRequest = "";
    cipherSuite = 0;
  }
  
  public String getVirtualFileName() {
    return virtualFileName;
  }
  
  public String getFileDate() {
    return fileDate;
  }
  
  public String getFileTime() {
    return fileTime;
  }
  
  public String getUserData() {
    return userData;
  }
  
  public String getOriginator() {
    return originator;
  }
  
  public String getDestination() {
    return destination;
  }
  
  public String getFileDescription() {
    return fileDescription;
  }
  
  public String getSignedRequest() {
    return signedRequest;
  }
  
  public byte[] getContent() {
    return contentBytes;
  }
  
  /**
   * Empty content returns an empty string without calling encodeBytes.
   */
  public String getContentText() {
    if (contentBytes.length == 0) {
      return "";
    } else {
      return StringUtil.encodeBytes(contentBytes);
    }
  }

  /**
   * Maps the one-letter format to its code: U gives 0, T 1, F 2 and V 3; any other letter also
   * gives 0.
   */
  public int getFileFormatCode() {
    if (fileFormat.equals("U")) {
      return 0;
    } else if (fileFormat.equals("T")) {
      return 1;
    } else if (fileFormat.equals("V")) {
      return 3;
    } else if (fileFormat.equals("F")) {
      return 2;
    }
    return 0;
  }
  
  public int getMaxRecordSize() {
    return maxRecordSize;
  }

  public int getRestartPosition() {
    return restartPosition;
  }
  
  public int getSecurityLevel() {
    return securityLevel;
  }
  
  public int getCipherSuite() {
    return cipherSuite;
  }
  
  /**
   * Suites 1 and 2 give sha1, 3 and 4 give sha256, 5 and 6 give sha512; any other value, including
   * the 0 set by reset, gives an empty name, which initCipher passes on to initDigest.
   */
  public String getHashAlgorithm() {
    String hashAlgorithm = "";    
    if (cipherSuite == 1 || 
        cipherSuite == 2) { 
      hashAlgorithm = "sha1";
    } else if (cipherSuite == 3 ||
                cipherSuite == 4) {  
      hashAlgorithm = "sha256";
    } else if (cipherSuite == 5 ||
                cipherSuite == 6) {   
      hashAlgorithm = "sha512";
    }           
    return hashAlgorithm;
  }
  
  public int getCompressionAlgorithm() {
    return compressionAlgorithm;
  }
        
  public void setVirtualFileName(String f) {
    virtualFileName = f;
  }
  
  public void setOriginator(String o) {
    originator = o;
  }
  
  public void setDestination(String d) {
    destination = d;
  }

  public void setFileDescription(String fd) {
    fileDescription = fd;
  }
        
  public void setSignedRequest(String s) {
    signedRequest = s;
  }
        
  /**
   * Values outside 0 to 3 match no case and leave fileFormat unchanged.
   */
  public void setFileFormat(int ff) {
    switch(ff){
      case 0:
        fileFormat = "U";
        break;
      case 1:
        fileFormat = "T";
        break;
      case 2:
        fileFormat = "F";
        break;
      case 3:
        fileFormat = "V";
        break;
    }
  }
  
  public void setMaxRecordSize(int mrs) {
    maxRecordSize = mrs;
  }
  
  public void setFileSize(int f) {
    fileSize = f;
  }
  
  public void setOriginalFileSize(int f) {
    originalFileSize = f;
  }
        
  public void setRestartPosition(int r) {
    restartPosition = r;
  }
  
  public void setSecurityLevel(int l) {
    securityLevel = l;
  }
  
  public void setCipherSuite(int cs) {
    cipherSuite = cs;
  }
  
  public void setCompressionAlgorithm(int c) {
    compressionAlgorithm = c;
  }
  
  public void setEnvelopingFormat(int e) {
    envelopingFormat = e;
  }
  
  /**
   * Recomputes through parseDate when the cached string is empty or format differs from
   * dateFormat, which only reset assigns; the result is kept in formattedDate.
   */
  public String getFormattedDate(String format) {  
    // The formatted date is only good for a certain format
    if (!format.equals(dateFormat)) {
      formattedDate = "";
    }
    if (formattedDate.length() == 0) {
      formattedDate = parseDate(fileDate, fileTime, format);      
    }
    
    return formattedDate;
  }
  
  // Keeps letters, digits and a fixed set of punctuation characters of the
  // virtual file name and drops all other characters.
  public String getSafeVirtualFileName() {
    String safeFileName = "";
    // Dropped characters simply vanish, so "A/B:c.txt" becomes "ABc.txt";
    // Character.isLetterOrDigit also keeps non-ASCII letters and digits.
    for (int i = 0; i < virtualFileName.length(); i++) {
      char ch = virtualFileName.charAt(i);
      
      // Allow some special filesystem characters
      if (ch == '.' || ch == '_' || ch == '-' || ch == '%' || ch == '$' 
         || ch == '#' || ch == '@' || ch == ',' || ch == ';' || ch == ' '
         || ch == '!' || ch == '^' || ch == '&' || ch == '(' || ch == ')'
         || ch == '+' || ch == '=' || ch == '`' || ch == '~' 
         || ch == '[' || ch == ']'|| ch == '{' || ch == '}' || ch == '\'' ) {
        safeFileName += ch;
      // Allow letters and digits
      } else if (Character.isLetterOrDigit(ch)) {
        safeFileName += ch;
      }
    
    }
    return safeFileName;
  }
  
  // Replaces these tokens (case-insensitive) in str:
  // %VirtualFileName%, %VirtualFileDate%, %Originator%, %Destination%,
  // %UserData%, %CurrentTime%, %GUID% and %VirtualFileDate:<format>%
  public String expandTokens(String str) {
    str = replaceIgnoreCase(str, "%VirtualFileName%", getSafeVirtualFileName());
    // Inserts the raw date and time fields joined together, 8 plus 10 digits from version 2 on,
    // with no formatting applied.
    str = replaceIgnoreCase(str, "%VirtualFileDate%", fileDate + fileTime);
    str = replaceIgnoreCase(str, "%Originator%", originator);
    str = replaceIgnoreCase(str, "%Destination%", destination);
    str = replaceIgnoreCase(str, "%UserData%", userData);
    
    // A timestamp is generated only when the token occurs, so templates without it never touch the
    // shared lock.
    if (containsIgnoreCase(str, "%CurrentTime%")) {
      String currentTimeStamp = "";
      // Holding the static lock makes the compare and store of lastTimeStamp atomic across
      // threads; the loop keeps reading the clock until its formatted value differs from the last
      // one handed out.
      synchronized (lock) {
        currentTimeStamp = currentTimeStamp();
        // Never hand out the same timestamp twice
        while (currentTimeStamp.equals(lastTimeStamp)) {
          currentTimeStamp = currentTimeStamp();
        }
        lastTimeStamp = currentTimeStamp;
      }
      
      // Every occurrence in the string gets the same timestamp.
      str = replaceIgnoreCase(str, "%CurrentTime%", currentTimeStamp);
     }
        
    if (containsIgnoreCase(str, "%GUID%")) {
      // A single GUID, with its dashes removed and upper-cased, replaces every %GUID% occurrence.
      str = replaceIgnoreCase(str, "%GUID%",
          StringUtil.newGuid().replace("-", "").toUpperCase());
    }
    
    // Only the first %VirtualFileDate:<format>% is expanded. For %VirtualFileDate:yyyyMMdd%, the
    // text between the colon and the next % becomes the format passed to parseDate.
    String pattern = "%VirtualFileDate:";
    if (containsIgnoreCase(str, pattern)) {
      int start = str.toLowerCase().indexOf(pattern.toLowerCase());
      int end = start + pattern.length(),
      close = str.indexOf("%", end);
      // A missing closing % (close is -1) or an empty format (close equals end) leaves the text
      // unchanged.
      if (close > end && start >= 0) {
        String formattedWith = str.substring(end, close),
        formattedDate = parseDate(fileDate, fileTime, formattedWith);

        str = str.substring(0, start)
            + formattedDate +
            str.substring(close + 1);
      }
    }
    
    return str;
  }

  /**
   * Uses the 18-character yyyyMMddHHmmssSSSS pattern, one of the two that isTimestampFormat
   * accepts.
   */
  private static String currentTimeStamp() {
    DateUtil current = new DateUtil();
    return current.format("yyyyMMddHHmmssSSSS");
  }
  
  private static boolean containsIgnoreCase( String str, String searchStr )
  {
    if ( str == null || searchStr == null ) return false;
    return str.toLowerCase().contains( searchStr.toLowerCase() );
  }

  /**
   * Finds matches in a lower-cased copy but copies the text between them from the original, so
   * unmatched text keeps its case. Replacing "%a%" with "X" in "1%A%2" appends "1", then "X", then
   * the tail "2", giving "1X2".
   */
  private static String replaceIgnoreCase(String str, String search, String replace) {
    if (str == null || str.length() == 0 || search == null || search.length() == 0 || replace == null) {
      return str;
    }
    String lowerStr = str.toLowerCase(),
    lowerSearch = search.toLowerCase();
    int cur = lowerStr.indexOf(lowerSearch);
    if(cur < 0) {
      return str;
    }
    StringBuilder sb = new StringBuilder();
    int offset = 0;
    while(cur >= 0) {
      if(cur > offset) {
        sb.append(str.substring(offset, cur));
      }
      sb.append(replace);
      offset = cur + search.length();
      cur = lowerStr.indexOf(lowerSearch, offset);
    }
    // Appends any text after the last match; when the last match ends the string, nothing more is
    // added.
    if (offset > 0 && offset < str.length()) {
      sb.append(str.substring(offset));
    }
    return sb.toString();
  }
  
  /**
   * From version 2, the 18-digit stamp splits into 8 date digits and 10 time digits; below version
   * 2, a 12-digit stamp splits into 6 and 6.
   */
  public void setDateFromTimestamp(DateUtil timestamp, int version) {
    if(version >= 2) {
      String s = timestamp.format("yyyyMMddHHmmssSSSS");
      fileDate = s.substring(0, 8);
      fileTime = s.substring(8);
    }
    else {
      String s = timestamp.format("yyMMddHHmmss");
      fileDate = s.substring(0, 6);
      fileTime = s.substring(6);
    }
  }

  /**
   * The string must be at least 8 characters long (6 below version 2), or substring throws
   * StringIndexOutOfBoundsException; the time keeps the whole remainder.
   */
  public void setDateFromString(String timestamp, int version) {
    if(version >= 2) {
      fileDate = timestamp.substring(0, 8);
      fileTime = timestamp.substring(8);
    }
    else {
      fileDate = timestamp.substring(0, 6);
      fileTime = timestamp.substring(6);
    }
  }

  /**
   * Must be called before updateCipher and finishCipher; any exception from creating or
   * initializing the digest becomes ProviderException 10220.
   */
  public void initCipher() throws ProviderException {
    try {
      cipher = new CryptoFacade();
      cipher.initDigest(getHashAlgorithm());
    } catch (Exception e) {
      throw new ProviderException(10220, "Unknown crypto error: " + ProviderException.describe(e));
    }
  }
  
  /**
   * Adds bytes to the running digest, with the false flag marking the chunk as not final.
   */
  public void updateCipher(byte[] bytes) throws ProviderException {
    try {
      cipher.updateDigest(bytes, false);
    } catch (ProtocolException e) {
      throw new ProviderException(e);
    }
  }
  
  /**
   * Ends the digest with an empty final chunk and stores the result as the content; a null digest
   * is replaced by an empty array.
   */
  public void finishCipher() throws ProviderException {
    try {
      cipher.updateDigest(new byte[0], true);
    } catch (ProtocolException e) {
      throw new ProviderException(e);
    }
    contentBytes = cipher.getDigestValue();
    if (contentBytes == null) {
      contentBytes = new byte[0];
    }
  }
  
  /**
   * True exactly when ReasonCodes.certificateOperationCode does not return -1 for the name;
   * indexOfVirtualFileName returns that same code.
   */
  public boolean isValidVirtualFileName() {
    return ReasonCodes.certificateOperationCode(virtualFileName) != -1;
  }
  
  public int indexOfVirtualFileName() {
    return ReasonCodes.certificateOperationCode(virtualFileName);
  }

  /**
   * A 12-character input (6 date plus 6 time digits) is widened to 18 by prefixing "20" and
   * appending "0000". The two timestamp formats get this digit string back unchanged, and any
   * other format is parsed and reformatted. Any failure becomes ProviderException 680.
   */
  public static String parseDate(String fileDate, String fileTime, String format) {
    try {
      String input = fileDate + fileTime;
      if(input.length() == 12) {
        input = "20" + input + "0000";
      }
      return isTimestampFormat(format)
        ? input
        : new DateUtil(DateUtil.parseAgainstFormats(input, false)).format(format);
    } catch(Exception e) {
      throw new ProviderException(680, "Invalid date timestamp.");
    }
  }

  /**
   * Trims the input, then returns false for anything that is not exactly 18 digits before any
   * parsing happens.
   */
  public static boolean isValidTimestamp(String timestamp) {
    //yyyyMMddHHmmssSSSS
    timestamp = timestamp.trim();
    if(timestamp.length() != 18) return false;
    for(int i = 0; i < timestamp.length(); i++)
      if(!Character.isDigit(timestamp.charAt(i)))
        return false;
    String checkedTimestamp = new DateUtil( DateUtil.parseAgainstFormats(timestamp, false) ).format("yyyyMMddHHmmssSSSS");
    return !checkedTimestamp.equals(timestamp);
  }

  /**
   * Ignores surrounding whitespace; for these two patterns parseDate skips reformatting.
   */
  public static boolean isTimestampFormat(String format) {
    format = format.trim();
    return format.equals("yyyyMMddHHmmssSSSS") || format.equals("yyyyMMddHHmmssffff");
  }

  /**
   * Below version 2, only the first 12 characters are used, split 6 and 6; from version 2,
   * everything after the first 8 characters is the time.
   */
  public void setDateFromLegacyString(String s, int version) {
    if(version >= 2) {
      fileDate = s.substring(0, 8);
      fileTime = s.substring(8);
    }
    else {
      s = s.substring(0, 12);
      fileDate = s.substring(0, 6);
      fileTime = s.substring(6);
    }
  }

  /**
   * Offsets count from offset, the first byte of the record. Byte 0, where writeHeader puts H, is
   * skipped, so the name occupies bytes 1 to 26. Numeric fields go through Integer.parseInt, so
   * non-numeric text there throws NumberFormatException.
   */
  public void parseHeader(byte[] buffer, int offset, int version) {
    reset();
    
    virtualFileName = StringUtil.readField(buffer,offset + 1,26).trim();
    // Below version 2, date and time are 6 bytes each at 36 and 42; otherwise they are 8 bytes at
    // 30 and 10 bytes at 38. In both layouts they end at 48, where user data begins.
    if(version < 2) {
      fileDate = StringUtil.readField(buffer,offset + 36,6);
      fileTime = StringUtil.readField(buffer,offset + 42,6);
    }
    else {
      fileDate = StringUtil.readField(buffer,offset + 30,8);
      fileTime = StringUtil.readField(buffer,offset + 38,10);
    }
    userData = StringUtil.readField(buffer,offset + 48,8).trim();
    destination = StringUtil.readField(buffer,offset + 56,25).trim();
    originator = StringUtil.readField(buffer,offset + 81,25).trim();
    fileFormat = StringUtil.readField(buffer,offset + 106,1);
    maxRecordSize = Integer.parseInt(StringUtil.readField(buffer,offset + 107,5));
    // Only version 3 itself reads the long layout; any other version, including those above 3,
    // reads the 7- and 9-digit size and restart fields.
    if(version == 3) {
      // 3.0 only
      fileSize = Integer.parseInt(StringUtil.readField(buffer,offset + 112,13));
      originalFileSize = Integer.parseInt(StringUtil.readField(buffer,offset + 125,13));
      restartPosition = Integer.parseInt(StringUtil.readField(buffer,offset + 138,17));
      securityLevel = Integer.parseInt(StringUtil.readField(buffer,offset + 155,2));
      cipherSuite = Integer.parseInt(StringUtil.readField(buffer,offset + 157,2));
      compressionAlgorithm = Integer.parseInt(StringUtil.readField(buffer,offset + 159,1));
      envelopingFormat = Integer.parseInt(StringUtil.readField(buffer,offset + 160,1));
      signedRequest = StringUtil.readField(buffer,offset + 161,1);
      // A 3-digit length at 162 puts the description text at 165; a length of zero gives an empty
      // description.
      int descriptionLength = Integer.parseInt(StringUtil.readField(buffer,offset + 162,3));
      fileDescription =  descriptionLength > 0 ? StringUtil.readText(buffer,offset + 165,descriptionLength) : "";
    }
    else {
      fileSize = Integer.parseInt(StringUtil.readField(buffer,offset + 112,7));
      restartPosition = Integer.parseInt(StringUtil.readField(buffer,offset + 119,9));
    }
  }

  /**
   * Writes the H marker, then the fields in the order and at the fixed widths that parseHeader
   * reads, so the date and time again end at position 48.
   */
  public void writeHeader(OftpMessageBuffer buffer, int version) {
    buffer.writeString("H");
    buffer.writeFixedString(virtualFileName,26,"Virtual Filename");
    if(version >= 2) {
      buffer.writeFixedString("",3,"Reserved");
      buffer.writeFixedString(fileDate,8,"Viatual File Date");
      buffer.writeFixedString(fileTime,10,"Viatual File Time");
    }
    else {
      buffer.writeFixedString("",9,"Reserved");
      buffer.writeFixedString(fileDate,6,"Viatual File Date");
      buffer.writeFixedString(fileTime,6,"Viatual File Time");
    }


    buffer.writeFixedString(userData,8,"User Data");
    buffer.writeFixedString(destination,25,"Destination");
    buffer.writeFixedString(originator,25,"Originator");
    buffer.writeFixedString(fileFormat,1,"File Format");
    buffer.writeZeroPaddedLong(maxRecordSize,5,"Maximum Record Size");

    // Below version 3, the size and restart position take 7 and 9 digits; otherwise the longer
    // fields follow, plus security, cipher, compression, enveloping and signed-request fields.
    if(version < 3) {
      buffer.writeZeroPaddedLong(fileSize,7,"File Size, 1K blocks");
      buffer.writeZeroPaddedLong(restartPosition,9,"Restart Position");
    }
    else {
      buffer.writeZeroPaddedLong(fileSize,13,"File Size, 1K blocks");
      buffer.writeZeroPaddedLong(originalFileSize,13,"Original File Size, 1K blocks");
      buffer.writeZeroPaddedLong(restartPosition,17,"Restart Position");
      buffer.writeZeroPaddedLong(securityLevel,2,"Security Level");
      buffer.writeZeroPaddedLong(cipherSuite,2,"Cipher Suite Selection");
      buffer.writeZeroPaddedLong(compressionAlgorithm,1,"File compression algorithm");
      buffer.writeZeroPaddedLong(envelopingFormat,1,"File enveloping format.");
      buffer.writeFixedString(signedRequest,1,"Signed EERP request.");
      // The length field holds the byte count of the StringUtil.toBytes output in three digits,
      // and those bytes follow directly.
      byte[] desc = StringUtil.toBytes(fileDescription);
      buffer.writeZeroPaddedLong(desc.length,3,"Virtual File Description Length");
      buffer.writeBytes(desc);
    }
  }

}
