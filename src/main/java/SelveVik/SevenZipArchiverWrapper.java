/*
 * Facade over a SevenZipArchiver that the constructor creates with this object as its result
 * marker and sets up with defaults; config passes property access through, and the marker
 * callbacks are relayed to an optional listener under the listener's own method names.
 */
package SelveVik;

public class SevenZipArchiverWrapper implements ResultMarker {
   private SevenZipArchiver archiveWriter = null;
   private ArchiveEntryWriter listener = null;

   public SevenZipArchiverWrapper() {
      this(null);
   }

   public SevenZipArchiverWrapper(ArchiveEntryWriter listener) {
      this(listener, null);
   }

   public SevenZipArchiverWrapper(ArchiveEntryWriter listener, Object objectLock) {
      this.listener = listener;

      try {
         // Without a lock argument the wrapper itself serves as the lock.
         this.archiveWriter = new SevenZipArchiver(this, objectLock == null ? this : objectLock);
         // initializing stays true while the defaults are applied and is cleared after the catch,
         // so it ends false even when a setter fails; a failing setter skips the ones after it.
         this.archiveWriter.initializing = true;
         this.archiveWriter.onStatus(false);
         this.archiveWriter.setArchiveName("");
         this.archiveWriter.setCompressionLevel(3);
         this.archiveWriter.setExcludedAttributes(0);
         this.archiveWriter.setRootPath("");
         this.archiveWriter.setCanonicalPaths("");
         this.archiveWriter.setRecurse(true);
         this.archiveWriter.makeDirectories("");
         this.archiveWriter.setOverwrite(true);
      } catch (ProviderException ex) {
      }

      this.archiveWriter.initializing = false;
   }

   public String config(String config) {
      try {
         return this.archiveWriter.getConfigValueByName(config);
      } catch (ProviderException ex) {
         // Converts the checked ProviderException into an unchecked ErrorCodeException, so callers
         // need no throws clause.
         throw new ErrorCodeException(ex);
      }
   }

   /**
    * The write methods forward to the listener and do nothing when none was given.
    */
   @Override
   public void writeFlags(int rowCount, boolean[] meta) {
      if (this.listener != null) {
         // Relayed as writeAttributes; writeCell and writeRow likewise map to writeEntry and
         // writeNames.
         this.listener.writeAttributes(rowCount, meta);
      }

   }

   @Override
   public void writeCount(int rowCount) {
      if (this.listener != null) {
         this.listener.writeCount(rowCount);
      }

   }

   @Override
   public void writeCell(String sql, int rowsAffected, int errorCode, String sqlState, boolean[] meta) {
      if (this.listener != null) {
         this.listener.writeEntry(sql, rowsAffected, errorCode, sqlState, meta);
      }

   }

   @Override
   public void writeRow(String[] auxData, boolean[] meta) {
      if (this.listener != null) {
         this.listener.writeNames(auxData, meta);
      }

   }

   @Override
   public void writeData(byte[] auxData, String meta, long varName, int varValue) {
      if (this.listener != null) {
         this.listener.writeData(auxData, meta, varName, varValue);
      }

   }
}
