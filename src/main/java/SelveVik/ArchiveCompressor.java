/*
 * Extraction runs as a pass: prepare opens the archive source on demand and initializes it, then
 * runCompression derives an output name from the folder prefix, entry name and archive name, lets
 * beginEntry or extractEntry consume the data, and reads off whatever is left. checkBusy chains
 * the two and sets state from whether data remains. Setting a new archive name or input stream
 * closes the current stream, so the next pass reopens from the new source. passCount numbers the
 * passes over one stream.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/** Extracts the data of an archive file or stream into an output file. */
public class ArchiveCompressor extends AbstractArchiver implements ByteWriter {
  /**
   * Counts passes run over the current archive stream; openArchive resets it to 0 when it creates
   * a new stream, and buildOutputName and the merge choice read it.
   */
  private int passCount = 0;
  private int blockSize = 9;

  /**
   * True once prepare has opened and initialized the stream; cleared after every pass and whenever
   * a new stream is created, so the next prepare initializes again.
   */
  private boolean opened = false;

  /**
   * Passed to extractEntry only on passes after the first, and stops buildOutputName adding a
   * numbered prefix.
   */
  private boolean mergeExtractedData = false;

  private String entryName = "";
  private String folderPrefix = "";

  private InputStream sourceStream = null;
  private ArchiveInputStream archiveStream = null;

  private byte[] buffer = new byte[bufferSize];

  public ArchiveCompressor(Object listener, Object parent) {
    super(parent);
    if (listener instanceof LoadFolderSpec) {
      this.listener = (LoadFolderSpec) listener;
    }
  }

  @Override
  protected String getConfigValue(ConfigSetting p) throws ProviderException {
    // A bare setting reads the current value back as a string; otherwise the value is stored and
    // an empty string returned. Unknown names go to the base class.
    if (p.matchesName("writetoprogressevent")) {
      if (p.isBare())
        return "" + isStreaming();

      setStreaming(p.getBoolean());
      return "";
    } else if (p.matchesName("BlockSize")) {
      if (p.isBare())
        return "" + blockSize;

      blockSize = p.getInt();
      return "";
    } else if (p.matchesName("MergeExtractedData")) {
      if (p.isBare())
        return "" + mergeExtractedData;

      mergeExtractedData = p.getBoolean();
      return "";
    } else
      return super.getConfigValue(p);
  }

  /**
   * Only stores the path as the entry name, converted to platform separators; it is refused while
   * state is 2.
   */
  public void makeDirectories(String dir) throws ProviderException {
    if (state == 2)
      raiseError(125, "Component is busy.");
    entryName = toPlatformSeparators(dir);
  }

  @Override
  public void setArchiveName(String archiveName) throws ProviderException {
    super.setArchiveName(archiveName);
    // Drops the open stream so the next pass opens the new archive.
    flushAndClose();
  }

  @Override
  public void setInputStream(InputStream inStream) {
    inputStream = inStream;
    flushAndClose();
  }

  public void setFolderPrefix(String prefix) throws ProviderException {
    folderPrefix = toPlatformSeparators(prefix);

    // The check uses the caller's prefix; for example "out" becomes "out" plus the file separator,
    // while "out/" is kept as is.
    if (!prefix.equals("") && !endsWithSeparator(prefix))
      folderPrefix += fileSeparator;
  }

  /**
   * Runs a whole pass: prepare, then runCompression. Afterwards state is 0 if the stream still has
   * data, otherwise 1 and the stream is closed.
   */
  public void checkBusy() throws ProviderException {
    if (isBusy())
      raiseError(125, "Component is busy.");

    // Cleared before the pass so an earlier abort does not suppress this pass's listener event.
    aborted = false;

    prepare();
    runCompression();

    if (isReady())
      state = 0;
    else {
      state = 1;
      if (archiveStream != null)
        archiveStream.close();
    }
  }

  @Override
  protected void flushAndClose() {
    // The field is nulled in finally, so a failing close still leaves no stale stream; the close
    // error is rethrown wrapped.
    if (archiveStream != null) {
      try {
        archiveStream.close();
      } catch (Exception e1) {
        throw new ProviderException(e1);
      } finally {
        archiveStream = null;
      }
    }
  }

  /**
   * Opens the source on demand, ignoring open errors, and reports whether the stream has data;
   * false when no stream could be opened.
   */
  public boolean isReady() {
    try {
      openArchive();
    } catch (ProviderException pe) {
    }

    return (archiveStream != null) ? archiveStream.hasData() : false;
  }

  public void prepare() throws ProviderException {
    if (isBusy())
      raiseError(125, "Component is busy.");

    if (inputStream == null && archiveName.equals(""))
      raiseError(119, "A valid archive filename must be specified.");

    if (!opened) {
      try {
        openArchive();
        if (isReady())
          archiveStream.initialize();
        opened = true;
      } catch (ProviderException pe) {
        // On failure a stream built from a file name is closed, while a caller-supplied stream is
        // left open; the reference is dropped either way.
        if (archiveStream != null) {
          if (inputStream == null)
            archiveStream.close();

          archiveStream = null;
        }
        throw pe;
      }
    }
  }

  @Override
  public void writeSlice(byte[] bytes, int offset, int length) {
    // With offset 0 the whole array is passed along with the given length; otherwise only the
    // slice is copied, e.g. offset 4 and length 10 copy bytes 4 to 13.
    fireDataEvent(offset == 0 ? bytes : java.util.Arrays.copyOfRange(bytes, offset, offset + length), length, archiveName, bytesProcessed);
  }

  private void runCompression() {
    if (inputStream == null && archiveName.equals(""))
      raiseError(119, "A valid archive stream or filename must be specified.");

    // entryName is replaced by the computed output name for this pass and restored in finally.
    String oldEntryName = entryName, outputName;

    outputName = entryName = buildOutputName();

    try {
      bytesProcessed = 0;
      openArchive();
      // The expected total comes from the stream length, which for a file source is the file size.
      bytesExpected = archiveStream.getLength();
      if (isReady())
        archiveStream.reinitialize(false);
      state = 3;
      boolean[] didWrite = new boolean[] { false };

      String origOutput = entryName;
      // beginEntry may write the data itself (didWrite[0]) or change entryName; a changed name
      // makes the output name be computed again.
      beginEntry(passCount, didWrite);
      if (!entryName.equalsIgnoreCase(origOutput))
        outputName = buildOutputName();

      // Whatever the handler did not consume is read off, so the stream ends up past this entry.
      if (didWrite[0])
        drainStream();
      else {
        if (!extractEntry(outputName, outputName, archiveStream,
                        new Date().getTime(), 0, passCount != 0 ? mergeExtractedData : false, null))
          drainStream();
      }

      // The listener event and progress update fire only for a pass that was not aborted and whose
      // data beginEntry did not write.
      if (!aborted && !didWrite[0]) {
        setListenerEvent(passCount);

        updateProgress(0);
      }
      passCount++;
    } catch (Exception e) {
      // Close errors are swallowed so handleError sees the original exception.
      try {
        if (archiveStream != null)
          archiveStream.close();
        archiveStream = null;
      } catch (Exception e1) {
      }

      handleError(e);
    } finally {
      entryName = oldEntryName;
      // Every pass ends with state 1 and opened false, whatever happened.
      state = 1;
      opened = false;
    }
  }

  private boolean endsWithSeparator(String s) {
    if (s.length() == 0)
      return false;

    char chr = s.charAt(s.length() - 1);
    // Both separators count on every platform; an empty string has none.
    return (chr == '/' || chr == '\\');
  }

  private void drainStream() {
    if (archiveStream != null) {
      while (archiveStream.read() != -1)
        ;
    }
  }

  private void openArchive() {
    if (archiveStream == null) {
      try {
        // A caller's stream takes precedence over the archive name; with neither, the stream stays
        // null.
        if (inputStream != null) {
          archiveStream = new ArchiveInputStream(inputStream);
          archiveStream.setCloseOnEnd(closeStreamAfterExtract);
        } else if (archiveName.length() > 0) {
          File file = new File(archiveName);
          archiveStream = new ArchiveInputStream(new FileInputStream(archiveName),
                  file.length());
        }
      } catch (IOException e) {
        try {
          if (archiveStream != null)
            archiveStream.close();
        } catch (Exception e1) {
        }

        throw new ProviderException(e);
      }
      // Reached only when no stream existed, so a new source restarts pass numbering and
      // initialization.
      passCount = 0;
      opened = false;
    }
  }

  /**
   * Example: folder prefix "out/", an empty entry name, an archive whose file name part is
   * data.bz2, and pass 1 without merging give out/1_data.
   */
  private String buildOutputName() {
    if (folderPrefix.length() == 0 && entryName.length() == 0)
      return "";

    String result = "";

    if (folderPrefix.length() > 0) {
      // The folder's parent directories are created before the folder is used as the start of the
      // path.
      createParentDirectories(folderPrefix);
      result = folderPrefix;
    }

    String pathPart = getParentPath(entryName);

    // Without a folder the entry name is used unchanged. With a folder, an entry name with no
    // parent path supplies the file name; otherwise the archive's file name is used.
    if (folderPrefix.length() == 0 && (entryName.length() > 0))
      result += entryName;
    else {
      boolean entryNameOnly = (pathPart.length() == 0 && entryName.length() > 0);
      String fileName = getFileName(entryNameOnly ? entryName : archiveName);

      // The suffix test ignores case, so DATA.BZ2 also loses its last four characters.
      if (fileName.toLowerCase().endsWith(".bz2"))
        fileName = fileName.substring(0, fileName.length() - 4);

      // later passes get a numbered prefix unless the data is merged
      if (passCount > 0 && !entryNameOnly && !mergeExtractedData)
        result += "" + passCount + "_";

      result += fileName;
    }

    // Fallback when no usable file name was found.
    if (result.length() == 0)
      result = "noname";

    return result;
  }
}
