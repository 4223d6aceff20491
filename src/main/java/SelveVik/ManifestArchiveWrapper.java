/*
 * Wraps a ManifestArchive created with this object as its callback, gives it default settings, and
 * exposes a few of its operations, rethrowing each ProviderException as an ErrorCodeException. The
 * archive's SqlSource callbacks come back through this class and go to an optional ResultSink;
 * with no sink they are dropped.
 */
package SelveVik;

import java.io.InputStream;

public class ManifestArchiveWrapper implements SqlSource {
   private ManifestArchive session = null;
   private ResultSink listener = null;

   public ManifestArchiveWrapper() {
      this((ResultSink)null);
   }

   public ManifestArchiveWrapper(ResultSink listener) {
      this(listener, (Object)null);
   }

   public ManifestArchiveWrapper(ResultSink listener, Object owner) {
      this.listener = listener;

      try {
         // With no owner given, the wrapper itself is passed as the owner.
         this.session = new ManifestArchive(this, owner == null ? this : owner);
         // Defaults are applied while initializing is true; a ProviderException from any setter is
         // swallowed, and the flag is cleared afterwards either way.
         this.session.initializing = true;
         this.session.onStatus(false);
         this.session.setArchiveName("");
         this.session.setCompressionLevel(4);
         this.session.setComment("");
         ((ArchiveWriterBase)this.session).setRootPath("");
         this.session.makeDirectories("");
         this.session.setOverwrite(true);
         ((ArchiveWriterBase)this.session).setRecurse(true);
      } catch (ProviderException e) {
      }

      this.session.initializing = false;
   }

   public int getItemCount() {
      // Reads the size of the archive's current entry list.
      return this.session.getEntries().size();
   }

   public String getItemName(int index) {
      // Each entry is cast to ManifestArchiveEntry and its file name is returned.
      return ((ManifestArchiveEntry)this.session.getEntries().get(index)).getFileName();
   }

   public String getCurrentPath() {
      return this.session.getCanonicalPaths();
   }

   public String getRealPath(String name) {
      try {
         return this.session.getConfigValueByName(name);
      } catch (ProviderException e) {
         // ErrorCodeException is thrown from methods with no throws clause, so callers need not
         // declare the failure.
         throw new ErrorCodeException(e);
      }
   }

   public void setPath(String path) {
      try {
         ((ArchiveWriterBase)this.session).extractSelected(path);
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   public void connect() {
      try {
         this.session.initialize();
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   public void setIdentity(InputStream stream) {
      try {
         ((AbstractArchiver)this.session).setInputStream(stream);
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   public void disconnect() {
      try {
         // Does nothing when the archive was never created.
         if (this.session != null) {
            this.session.toggleClosed();
         }
      } catch (ProviderException e) {
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void writeFlags(int index, boolean[] flags) {
      // Every callback below is forwarded unchanged when a sink is set and ignored otherwise.
      if (this.listener != null) {
         this.listener.writeFlags(index, flags);
      }

   }

   @Override
   public void writeCount(int count) {
      if (this.listener != null) {
         this.listener.writeCount(count);
      }

   }

   @Override
   public void writeCell(String name, int row, int column, String value, boolean[] flags) {
      if (this.listener != null) {
         this.listener.writeCell(name, row, column, value, flags);
      }

   }

   @Override
   public void writeRow(String[] values, boolean[] flags) {
      if (this.listener != null) {
         this.listener.writeRow(values, flags);
      }

   }

   @Override
   public void writeData(byte[] data, String name, long offset, int length) {
      if (this.listener != null) {
         this.listener.writeData(data, name, offset, length);
      }

   }
}
