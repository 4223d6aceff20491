package SelveVik;

public class ConfigWrapper implements ResultMarker {
   private ArchiveWriter2 archiveWriter = null;
   private ArchiveEventListener listener = null;

   public ConfigWrapper() {
      this(null);
   }

   public ConfigWrapper(ArchiveEventListener listener) {
      this(listener, null);
   }

   /**
    * With no lock given, this wrapper itself is the writer's lock.
    */
   public ConfigWrapper(ArchiveEventListener listener, Object objectLock) {
      this.listener = listener;

      // Defaults are applied with initializing set; a ProviderException here is ignored, leaving
      // later defaults unapplied.
      try {
         this.archiveWriter = new ArchiveWriter2(this, objectLock == null ? this : objectLock);
         this.archiveWriter.initializing = true;
         this.archiveWriter.onStatus(false);
         this.archiveWriter.setArchiveFile("");
         this.archiveWriter.setCompressionLevel(3);
         this.archiveWriter.setOptions(0);
         this.archiveWriter.setTargetPath("");
         this.archiveWriter.setPassword("");
         this.archiveWriter.setRecurse(true);
         this.archiveWriter.setExcludedFiles("");
         this.archiveWriter.setOverwrite(true);
      } catch (ProviderException ex) {
      }

      // Outside the try so the flag is cleared even if a setter failed.
      this.archiveWriter.initializing = false;
   }

   public String config(String config) {
      try {
         return this.archiveWriter.getConfigValueByName(config);
      } catch (ProviderException ex) {
         // Turns the checked exception into an unchecked ErrorCodeException.
         throw new ErrorCodeException(ex);
      }
   }

   /**
    * The notify methods forward to the listener and do nothing when none was given.
    */
   @Override
   public void notifyStatus(int rowCount, boolean[] meta) {
      if (this.listener != null) {
         this.listener.notifyStatus(rowCount, meta);
      }

   }

   @Override
   public void notifyCount(int rowCount) {
      if (this.listener != null) {
         this.listener.notifyCount(rowCount);
      }

   }

   @Override
   public void notifyEntry(String sql, int rowsAffected, int errorCode, String sqlState, boolean[] meta) {
      if (this.listener != null) {
         this.listener.notifyEntry(sql, rowsAffected, errorCode, sqlState, meta);
      }

   }

   @Override
   public void notifyNames(String[] auxData, boolean[] meta) {
      if (this.listener != null) {
         this.listener.notifyNames(auxData, meta);
      }

   }

   @Override
   public void notifyData(byte[] auxData, String meta, long varName, int varValue) {
      if (this.listener != null) {
         this.listener.notifyData(auxData, meta, varName, varValue);
      }

   }
}
