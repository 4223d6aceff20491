/*
 * Reads an existing zip archive and extracts or verifies its entries through the inherited
 * extraction framework. initialize opens a ZipArchive from an input stream, a byte array or a file
 * name, copies each entry's metadata into the inherited entry list at the same index, and then
 * suspends the reader. startOperation reopens the reader and finishOperation suspends it again, so
 * every operation runs between that pair. Passwords move from the component to each entry, and
 * onEntry copies an entry's password into the reader before that entry is read. getConfigValue
 * exposes most settings through string keys.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ZipArchiver extends ArchiveWriterBase implements ByteWriter {

   /**
    * Open archive reader; it is null until initialize succeeds, and all later entry operations use
    * it.
    */
   protected ZipArchive archiveReader;
   /**
    * Archive contents held in memory; setArchiveName clears it so that a later initialize opens
    * the named file instead.
    */
   private byte[] archiveBytes = null;
   protected String comment = "";

   boolean markAsText = false;
   boolean streamingEncryption = false;
   boolean aesGenerateUniqueKeys = false;
   private boolean ignoreVersion = false;
   private boolean useFileModifiedByte = false;
   private boolean inheritPermissions = false;
   private String password = "";
   private int mode = 0;
   private long startingOffset = 0;
   private int compressionMethod = 0;
   private int subAllocSize = 64;
   private int maximumModelOrder = 16;
   private int blockSize = 9;
   private boolean closeArchiveAfterCompress = true;
   private int counter = 0;
   private boolean forceZip64Format = false;
   private boolean useIbm437AsDefaultEncoding = true;
   /**
    * Set once loadEntries finishes; verifyPassword calls initialize first when this is false.
    */
   private boolean loaded = false;
   private boolean enableDeleteFileEvents = false;
   /**
    * Whether the reader uses the native inflater; the default and the value after reset both come
    * from isDalvik().
    */
   private boolean usePlatformCompressionApi = isDalvik();
   private String tempPath = null;
   TypeMarker listener9 = null;

   @Override
   public void writeSlice(byte[] data, int offset, int count) {
      // When offset is 0 the caller's array is passed as is, together with count; otherwise only
      // the range from offset to offset + count is copied out.
      this.writeChunk(offset == 0 ? data : java.util.Arrays.copyOfRange(data, offset, offset + count), count, super.archiveName, super.bytesProcessed);
   }

   public void withSeparator(String path) {
      // Stores the path that the TempPath key reads back; reset sets it to an empty string.
      this.tempPath = path;
   }

   public void setStartingOffset(long offset) throws ProviderException {
      this.startingOffset = offset;
   }

   public long getStartingOffset() {
      return this.startingOffset;
   }

   public void setPassword(String value) throws ProviderException {
      // Null is stored as an empty string, and the value is pushed into every entry already
      // listed; loadEntries gives later entries the same password.
      this.password = value == null ? "" : value;

      for(int i = 0; i < super.entries.size(); ++i) {
         ((FileSystemEntry)super.entries.get(i)).setPassword(this.password);
      }

   }

   public boolean getCloseArchiveAfterCompress() {
      return this.closeArchiveAfterCompress;
   }

   public void processAllEntries(boolean value) {
      this.closeArchiveAfterCompress = value;
   }

   public int getCompressionMethod() {
      return this.compressionMethod;
   }

   public void setCompressionMethod(int value) {
      this.compressionMethod = value;
   }

   public int getSubAllocSize() {
      return this.subAllocSize;
   }

   public void isInsideRoot(int value) {
      this.subAllocSize = value;
   }

   public int getMaximumModelOrder() {
      return this.maximumModelOrder;
   }

   public void setMaximumModelOrder(int value) {
      this.maximumModelOrder = value;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void setComment(String value) throws ProviderException {
      if(value == null) {
         value = "";
      }

      this.comment = value;
   }

   @Override
   public Vector getEntries() {
      return super.entries;
   }

   @Override
   protected void addEntry() {
      super.entries.add(new ZipArchiverEntry());
   }

   /**
    * Turns a password string into the bytes given to the reader: an empty string gives an empty
    * array, and otherwise the configured encoding is used, or StringUtil.encodeString when no
    * encoding is set.
    */
   private byte[] parseFlags(String value) throws ProviderException {
      if(value.equals("")) {
         return new byte[0];
      } else {
         return super.encoding.equals("")?StringUtil.encodeString(value):StringUtil.getBytes(value, super.encoding);
      }
   }

   public void setMarkAsText(boolean value) {
      this.markAsText = value;
   }

   public boolean getMarkAsText() {
      return this.markAsText;
   }

   public void setStreamingEncryption(boolean value) {
      this.streamingEncryption = value;
   }

   public boolean getStreamingEncryption() {
      return this.streamingEncryption;
   }

   public void setAesGenerateUniqueKeys(boolean value) {
      this.aesGenerateUniqueKeys = value;

      // Like the password, this flag is copied into every entry currently in the list.
      for(int i = 0; i < super.entries.size(); ++i) {
         ((FileSystemEntry)super.entries.get(i)).setAesGenerateUniqueKeys(value);
      }

   }

   public boolean getAesGenerateUniqueKeys() {
      return this.aesGenerateUniqueKeys;
   }

   @Override
   public void setArchiveName(String name) throws ProviderException {
      super.setArchiveName(name);
      this.archiveBytes = null;
   }

   @Override
   protected String getConfigValue(PropertyAccessor accessor) throws ProviderException {
      if(accessor.matches("StartingOffset")) {
         if(accessor.isQuery()) {
            return "" + this.getStartingOffset();
         }

         this.setStartingOffset(accessor.getLong());
      } else if(accessor.matches("markastext")) {
         if(accessor.isQuery()) {
            return "" + this.getMarkAsText();
         }

         this.setMarkAsText(accessor.getBoolean());
      } else if(accessor.matches("writetoprogressevent")) {
         if(accessor.isQuery()) {
            return "" + this.isStreaming();
         }

         this.setStreaming(accessor.getBoolean());
      } else if(accessor.matches("enablestreamingencryption")) {
         if(accessor.isQuery()) {
            return "" + this.getStreamingEncryption();
         }

         this.setStreamingEncryption(accessor.getBoolean());
      } else if(accessor.matches("aesgenerateuniquekeys")) {
         if(accessor.isQuery()) {
            return "" + this.getAesGenerateUniqueKeys();
         }

         this.setAesGenerateUniqueKeys(accessor.getBoolean());
      } else if(accessor.matches("ignoreversion")) {
         if(accessor.isQuery()) {
            return "" + this.ignoreVersion;
         }

         this.ignoreVersion = accessor.getBoolean();
      } else if(accessor.matches("Files.CompressionLevel")) {
         if(accessor.isQuery() && accessor.getIndex() < super.entries.size()) {
            return "" + ((ZipArchiverEntry)super.entries.get(accessor.getIndex())).getCompressionLevel();
         }

         ((ZipArchiverEntry)super.entries.get(accessor.getIndex())).setCompressionLevel(accessor.getInt());
      } else if(accessor.matches("Files.Salt")) {
         if(accessor.isQuery() && accessor.getIndex() < super.entries.size()) {
            // The query returns at most the first 8 salt bytes as hex, and a set parses hex and
            // fits the result to 8 bytes before storing it.
            return StringUtil.toHex(StringUtil.truncateBytes(8, ((ZipArchiverEntry)super.entries.get(accessor.getIndex())).getSalt()));
         }

         byte[] salt = StringUtil.fitBytes(8, StringUtil.fromHex(accessor.getString()));
         ((ZipArchiverEntry)super.entries.get(accessor.getIndex())).setSalt(salt);
      } else if(accessor.matches("UseFileModifiedByte")) {
         if(accessor.isQuery()) {
            return "" + this.useFileModifiedByte;
         }

         this.useFileModifiedByte = accessor.getBoolean();
      } else if(accessor.matches("InheritPermissions")) {
         if(accessor.isQuery()) {
            return "" + this.inheritPermissions;
         }

         this.inheritPermissions = accessor.getBoolean();
      } else if(accessor.matches("CompressionMethod")) {
         if(accessor.isQuery()) {
            return "" + this.getCompressionMethod();
         }

         this.setCompressionMethod(accessor.getInt());
      } else if(accessor.matches("SubAllocSize")) {
         if(accessor.isQuery()) {
            return "" + this.getSubAllocSize();
         }

         this.isInsideRoot(accessor.getInt());
      } else if(accessor.matches("MaximumModelOrder")) {
         if(accessor.isQuery()) {
            return "" + this.getMaximumModelOrder();
         }

         this.setMaximumModelOrder(accessor.getInt());
      } else if(accessor.matches("BlockSize")) {
         if(accessor.isQuery()) {
            return "" + this.blockSize;
         }

         this.blockSize = accessor.getInt();
      } else if(accessor.matches("CloseArchiveAfterCompress")) {
         if(accessor.isQuery()) {
            return "" + this.getCloseArchiveAfterCompress();
         }

         this.processAllEntries(accessor.getBoolean());
      } else if(accessor.matches("Files.FileHash")) {
         // FileHash is query-only; setting it changes nothing and returns "".
         if(accessor.isQuery() && accessor.getIndex() < super.entries.size()) {
            return ((ZipArchiverEntry)super.entries.get(accessor.getIndex())).getFileHash();
         }
      } else if(accessor.matches("forceZip64Format")) {
         if(accessor.isQuery()) {
            return "" + this.forceZip64Format;
         }

         this.forceZip64Format = accessor.getBoolean();
      } else if(accessor.matches("usePlatformCompressionApi")) {
         if(accessor.isQuery()) {
            return "" + this.usePlatformCompressionApi;
         }

         this.usePlatformCompressionApi = accessor.getBoolean();
      } else if(accessor.matches("EnableDeleteFileEvents")) {
         if(accessor.isQuery()) {
            return "" + this.enableDeleteFileEvents;
         }

         this.enableDeleteFileEvents = accessor.getBoolean();
      } else if(accessor.matches("VerifyPassword")) {
         // Query-only; a negative index makes verifyPassword check every entry, not just one.
         if(accessor.isQuery()) {
            int index = accessor.getIndex();
            return "" + this.verifyPassword(index);
         }
      } else if(accessor.matches("UseIBM437AsDefaultEncoding")) {
         if(accessor.isQuery()) {
            return "" + this.useIbm437AsDefaultEncoding;
         }

         this.useIbm437AsDefaultEncoding = accessor.getBoolean();
      } else {
         if(!accessor.matches("TempPath")) {
            return super.getConfigValue(accessor);
         }

         if(accessor.isQuery()) {
            // String concatenation renders an unset path as the text "null".
            return "" + this.tempPath;
         }

         this.tempPath = accessor.getString();
      }

      return "";
   }

   public ZipArchiver(Object listener, Object owner) {
      super(owner);
      // The listener is kept only if it is a PasswordRequestListener; any other object leaves the
      // inherited listener unchanged.
      if(listener instanceof PasswordRequestListener) {
         // The listener is later used by ZipArchive for passwords and by requestPassword.
         super.listener = (PasswordRequestListener)listener;
      }

   }

   private String getCanonicalPaths() {
      // An explicit encoding always wins; only when it is empty does the IBM437 flag choose
      // "IBM437", else the empty encoding is returned as is.
      if(!StringUtil.isEmpty(super.encoding)) {
         return super.encoding;
      } else {
         return this.useIbm437AsDefaultEncoding?"IBM437":super.encoding;
      }
   }

   private void loadEntries(ZipArchive archive) throws IOException {
      // The list is rebuilt so that entry i matches archive entry i, which onEntry, isSimulable
      // and verifyPassword rely on when they index both.
      super.entries.clear();

      for(int i = 0; i < archive.entryCount; ++i) {
         ZipEntryInfo info = archive.getEntry(i);
         this.addEntry();
         ((FileSystemEntry)super.entries.elementAt(i)).setLastModified(info.getLastModified());
         ((FileSystemEntry)super.entries.elementAt(i)).setArchivePath(this.toArchiveSeparators(info.getPath()).replace('\u00a0', '\u00e1'));
         ((FileSystemEntry)super.entries.elementAt(i)).setLocalPath(this.toPlatformSeparators(info.getPath()).replace('\u00a0', '\u00e1'));
         ((FileSystemEntry)super.entries.elementAt(i)).setSize(info.getUncompressedSize());
         ((FileSystemEntry)super.entries.elementAt(i)).setCompressedSize(info.getCompressedSize());
         ((FileSystemEntry)super.entries.elementAt(i)).setAttributes(info.getInternalAttributes());
         ((FileSystemEntry)super.entries.elementAt(i)).setEncryption(info.getPassword());
         ((FileSystemEntry)super.entries.elementAt(i)).setPassword(this.password);
         ((FileSystemEntry)super.entries.elementAt(i)).setDataDescriptor(info.isDataDescriptor());
         ((FileSystemEntry)super.entries.elementAt(i)).setCrc(info.getCrc());
         ((FileSystemEntry)super.entries.elementAt(i)).setAesStrength(info.isEncryptedAny()?info.getAesStrength():0);
         ((FileSystemEntry)super.entries.elementAt(i)).setInArchive(true);
      }

      this.comment = archive.comment;
      this.loaded = true;
   }

   @Override
   public void initialize() throws ProviderException {
      if(this.isBusy()) {
         // Error 125 is raised when a previous operation is still running.
         this.throwError(125, "Component is busy.");
      }

      this.state = 1;

      try {
         if(this.archiveReader != null) {
            this.releaseReader();
         }

         // Source order: an input stream first, then a non-empty byte array, then the archive
         // name, which must not be empty (error 119).
         if(super.inputStream != null) {
            this.archiveReader = new ZipArchive(super.inputStream, this.getCanonicalPaths(), super.listener, this.ignoreVersion);
         } else if(this.archiveBytes != null && this.archiveBytes.length != 0) {
            this.archiveReader = new ZipArchive(this.archiveBytes, this.getCanonicalPaths(), super.listener, this.ignoreVersion);
         } else {
            if(super.archiveName.equals("")) {
               this.throwError(119, "A valid archive filename must be specified.");
            }

            this.archiveReader = new ZipArchive(super.archiveName, this.getCanonicalPaths(), super.listener, this.ignoreVersion);
         }

         this.archiveReader.setUseNativeInflater(this.usePlatformCompressionApi);
         this.loadEntries(this.archiveReader);
         // The reader stays suspended between operations; startOperation reopens it.
         this.archiveReader.suspend();
      } catch (Exception e) {
         // On any failure the entry list is emptied and the state reset before the error is
         // handled, so no partial entry list is left.
         super.entries.clear();
         this.resetState();
         this.handleError(e);
      }

   }

   @Override
   protected void onEntry(int index) throws ProviderException {
      String entryPassword = ((FileSystemEntry)super.entries.get(index)).getPassword();
      // An empty entry password leaves the reader holding whatever password it was given last.
      if(!entryPassword.equals("")) {
         this.archiveReader.setPassword(this.parseFlags(entryPassword));
      }

   }

   @Override
   protected void startOperation() throws IOException, ProviderException {
      this.archiveReader.reopenIfModified();
   }

   @Override
   protected void finishOperation() throws IOException {
      this.archiveReader.suspend();
   }

   protected void releaseReader() throws IOException {
      if(this.archiveReader != null) {
         this.archiveReader.resume();
      }

   }

   @Override
   protected void isSimulable(int index) throws ProviderException {
      try {
         // When writing to disk without a target object, a target path containing a ".." segment
         // is refused with error 113.
         if(super.writeToFile && ((FileSystemEntry)super.entries.elementAt(index)).getTarget() == null && hasParentReference(((FileSystemEntry)super.entries.elementAt(index)).getTargetPath())) {
            this.throwError(113, "Entry path is outside the extraction directory: " + ((FileSystemEntry)super.entries.elementAt(index)).getTargetPath());
         }

         // directory entry: only create the directory
         if((this.archiveReader.getEntry(index).getInternalAttributes() & 16) != 0) {
            if(((FileSystemEntry)super.entries.elementAt(index)).getTargetPath().length() > 0 && super.writeToFile && ((FileSystemEntry)super.entries.elementAt(index)).getTarget() == null) {
               String dirPath = super.rootPath + ((FileSystemEntry)super.entries.elementAt(index)).getTargetPath();
               if(!(new File(dirPath)).exists() && !(new File(dirPath)).mkdirs()) {
                  this.throwError(113, "Failed to create necessary directories.");
               }
            }
         } else {
            boolean written = this.writeEntry(((FileSystemEntry)super.entries.elementAt(index)).getTargetPath(), ((FileSystemEntry)super.entries.elementAt(index)).getEntryName(), this.archiveReader.getInputStream(index), this.archiveReader.getEntry(index).getLastModified(), index, ((FileSystemEntry)super.entries.elementAt(index)).getTarget());
            // The entry's modified time is applied only if data was written to a real file, with
            // no target object, no abort and a non-empty path.
            if(((FileSystemEntry)super.entries.elementAt(index)).getTarget() == null && written && !super.aborted && super.writeToFile && !((FileSystemEntry)super.entries.elementAt(index)).getTargetPath().equals("")) {
               this.applyFileTime(new File(super.rootPath + ((FileSystemEntry)super.entries.elementAt(index)).getTargetPath()), ((FileSystemEntry)super.entries.elementAt(index)).getLastModified());
            }
         }
      } catch (IOException e) {
         this.handleError(e);
      } catch (ProviderException ex) {
         // Only error 105 leads to a password prompt; every other provider error is rethrown
         // unchanged.
         if(ex.getErrorCode() != 105) {
            throw ex;
         }

         // ask the listener for a password and retry the entry
         String[] newPassword = new String[]{""};
         this.requestPassword(index, newPassword);
         // An empty reply from the listener, including when no listener is set, gives up and
         // rethrows the original error.
         if(newPassword[0].length() == 0) {
            throw ex;
         }

         ((FileSystemEntry)super.entries.get(index)).setPassword(newPassword[0]);
         this.onEntry(index);
         // The retry recurses, so each further 105 prompts again until the listener returns an
         // empty password or the entry succeeds.
         this.isSimulable(index);
      }

   }

   private static boolean hasParentReference(String path) {
      if(path == null) {
         return false;
      }

      // Splits on both slash kinds, so "a/../b" and "a\..\b" are true while "a..b" is false
      // because the whole segment must be "..".
      for(String part : path.split("[/\\\\]")) {
         if(part.equals("..")) {
            return true;
         }
      }

      return false;
   }

   @Override
   protected void flushAndClose() throws IOException {
      if(this.archiveReader != null) {
         this.releaseReader();
      }

   }

   @Override
   public void reset() throws ProviderException {
      // Restores a subset of settings; compression, version and encoding options keep their values
      // across reset.
      super.reset();
      this.setPassword("");
      this.setComment("");
      this.setMarkAsText(false);
      this.withSeparator("");
      this.startingOffset = 0;
      this.loaded = false;
      this.usePlatformCompressionApi = isDalvik();
      this.forceZip64Format = false;
      this.enableDeleteFileEvents = false;
      this.counter = 0;
   }

   public boolean verifyPassword(int index) {
      boolean success = true;
      // An archive that has never been loaded is opened first, which also fills the entry list
      // that the loop below indexes.
      if(!this.loaded) {
         this.initialize();
      }

      try {
         this.archiveReader.reopenIfModified();

         for(int i = 0; i < this.archiveReader.entries.length; ++i) {
            if(index < 0 || index == i) {
               ZipEntryInfo info = this.archiveReader.entries[i];
               this.onEntry(i);
               // Only entries with a data descriptor are probed by opening their stream; the
               // others are never opened and leave the result true.
               if(info.isDataDescriptor()) {
                  int failed = 0;

                  InputStream stream = null;
                  try {
                     stream = this.archiveReader.getInputStream(i);
                  } catch (Exception e) {
                     // The first entry whose stream cannot be opened makes the result false and
                     // ends the loop.
                     success = false;
                     failed = 1;
                  } finally {
                     if(stream != null) {
                        try {
                           stream.close();
                        } catch (Exception ignored) {
                           ;
                        }
                     }

                  }

                  if(failed != 0) {
                     break;
                  }
               }
            }
         }

      } catch (Exception e) {
         // An exception outside the per-entry probe returns false. The
         // reader is suspended in every case.
         return false;
      } finally {
         try {
            this.archiveReader.suspend();
         } catch (Exception ignored) {
            ;
         }

      }

      return success;
   }

   public void requestPassword(int index, String[] result) {
      // result is an out parameter: the listener writes the new password into result[0], and
      // without a listener the caller's initial value is left in place.
      if(super.listener != null && super.listener instanceof PasswordRequestListener) {
         ((PasswordRequestListener)super.listener).onStatus(index, result);
      }

   }
}
