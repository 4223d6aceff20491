/*
 * Builds an ArchiveCompressor, passing this wrapper as its first argument, and forwards each
 * LoadFolderSpec write callback to the matching method of an optional listener. With no listener,
 * those callbacks do nothing. The constructor runs the compressor's setup calls with empty names
 * while its initializing flag is raised. parseText, also reachable as config, looks a setting up
 * through getConfigValueByName.
 */
package SelveVik;

public class Bzip2ArchiverWrapper
implements LoadFolderSpec {
  private ArchiveCompressor parser = null;
  private Bzip2ArchiverWrapperListener callback = null;
  
  public Bzip2ArchiverWrapper() {
this(null);
}
			
  public Bzip2ArchiverWrapper(Bzip2ArchiverWrapperListener callback) {
    this(callback, null);
  }

  public Bzip2ArchiverWrapper(Bzip2ArchiverWrapperListener callback, Object context) {
    this.callback = callback;

    try {
      // When no context is given, the wrapper itself is passed as the context as well.
      parser = new ArchiveCompressor(this, (context == null ? this : context));
      // The flag is raised only around the setup calls. It is lowered after the try even when a
      // setup call throws ProviderException.
      parser.initializing = true;
      parser.onStatus(false);
      parser.setArchiveName("");
      parser.setFolderPrefix("");
      parser.makeDirectories("");
    }
    catch (ProviderException ex) {
    }
    parser.initializing = false;
  }
  /** Passes the text to the parser and returns the parser's result. */

  public String parseText(String source) {
    try {
      return parser.getConfigValueByName(source);
    }
    catch (ProviderException ex) {
      // ProviderException is checked, so it is rethrown wrapped in an unchecked exception and
      // parseText and config need no throws clause.
      throw new CryptoRuntimeException(ex);
    }
  }

  @Override
  public void writeCell(String archiveName, int iRow, int iCol, String archiveFolder,
                     boolean[] isFolder) {
    // The listener is optional. Each write callback checks it and drops the call when it is null.
    if (callback != null) {
      callback.setRow(archiveName, iRow, iCol, archiveFolder, isFolder);
    }
  }

  @Override
  public void writeRow(String[] names, boolean[] isPrefix) {
    if (callback != null) {
      callback.setNames(names, isPrefix);
    }
  }

  @Override
  public void writeFlags(int i, boolean[] isRoot) {
    if (callback != null) {
      callback.setNulls(i, isRoot);
    }
  }

  @Override
  public void writeData(byte[] blob, String descriptor, long position, int type) {
    if (callback != null) {
      callback.setBlob(blob, descriptor, position, type);
    }
  }

  @Override
  public void writeCount(int numCols) {
    if (callback != null) {
      callback.setColumnCount(numCols);
    }
  }

  // The names SslConfigHelper calls.
  public String config(String setting) { return parseText(setting); }
}
