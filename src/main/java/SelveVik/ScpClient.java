/*
 * Copies files to and from a remote host by running an "scp -t" (upload) or "scp -f" (download)
 * command on an SSH session channel and exchanging SCP protocol records over it. runAction lets
 * only one action run at a time under syncObject, connects first when needed, then dispatches to
 * download or upload; interrupt sets a cancelled flag that the transfer loops poll.
 * onChannelMessage routes incoming bytes: while a download waits for file contents they go to the
 * output stream, otherwise they are appended to inputBuffer, which readResponse splits into
 * acknowledgements, error records and header lines. Progress, listings and errors go to the
 * EventLogger owner when one is set, and resetState restores defaults and closes held streams.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScpClient extends SshClientBase {
   /**
    * A single zero byte is the SCP acknowledgement, sent after each accepted header and after a
    * file's contents.
    */
   private static final byte[] NULL_BYTE = new byte[] { 0 };
   /**
    * Uploads read and send file contents in blocks of this size; events are pumped whenever the
    * running total is a multiple of 256 blocks (262144 bytes).
    */
   private static final int SCP_CHUNK_SIZE = 1024;
   private static char fileSeparator = File.separatorChar;
   /**
    * Zero when idle, otherwise the type given to runAction: 1 resets the connection, 3 downloads,
    * 4 uploads; isBusy and onChannelMessage test it.
    */
   private int action = 0;
   private SshChannel session = null;
   private OutputStream downloadStream = null;
   private OutputStream outputStream = null;
   private InputStream uploadStream = null;
   private EventLogger listener = null;
   private String remotePath = "";
   private String remoteFile = "";
   private String localFile = "";
   private boolean cancelled = false;
   /**
    * -1 until a C header is parsed during a download; then it holds the announced length that
    * bytesTransferred is compared against.
    */
   private long fileSize = -1;
   private String currentLocalPath = "";
   private String currentFileName = "";
   private String currentRemotePath = "";
   /**
    * Counts file bytes written for the current download; reaching fileSize ends the wait for data.
    */
   private long bytesTransferred = 0;
   /**
    * Mode sent in each upload's C header; during a download it is overwritten with the mode of
    * each received file.
    */
   private String filePermissions = "0600";
   /**
    * Mode sent in D headers for recursive uploads; during a download it is overwritten by each
    * received D header.
    */
   private String directoryPermissions = "0700";
   private boolean overwrite = false;
   /**
    * True from the acknowledgement of a C header until fileSize bytes arrive or a write fails; it
    * switches onChannelMessage from buffering to writing file data.
    */
   private boolean waitingForData = false;
   // The error a download or upload ran into while data arrived, checked by the transfer loops.
   private ProviderException pendingError = null;
   // SCP protocol lines (control messages and headers) end in a line feed.
   private static final byte[] lineTerminator = {10};
   /**
    * Holds channel bytes that are not file contents; readResponse and clearPendingInput consume
    * records from its front.
    */
   private ByteBuilder inputBuffer = new ByteBuilder();
   private boolean recursiveMode = false;
   /**
    * Set when the scp command starts and cleared on channel EOF or close; it ends readResponse
    * waits and the download loop.
    */
   private boolean scpActive = false;
   /**
    * When true, a warning record (code 1104) in a wildcard or recursive download is reported and
    * skipped instead of thrown.
    */
   private boolean ignoreWarning = true;
   /**
    * waitForResponses pumps events serverResponseWindow / 20 times, so the default of 20 gives one
    * pass and values below 20 give none.
    */
   private int serverResponseWindow = 4 * 5;
   /**
    * Seconds since the epoch, taken from the local file for an upload's T header or parsed from a
    * download's T header.
    */
   private int lastModifiedTime = 0;
   private int lastAccessedTime = 0;
   /**
    * When true, the scp command gets the "p" flag and uploads send a T header before each file.
    */
   private boolean preserveFileTime = true;

   /**
    * Events reach a listener only when the handler is an EventLogger; any other handler leaves
    * listener null and the report methods do nothing.
    */
   public ScpClient(Object eventHandler, Object properties) {
      super(eventHandler, properties);
      if (eventHandler instanceof EventLogger)
         this.listener = (EventLogger) eventHandler;
      this.resetState();
   }

   private void resetState() {
      this.action = 0;
      this.session = null;
      this.remotePath = "";
      this.remoteFile = "";
      this.localFile = "";
      this.cancelled = false;
      this.fileSize = -1;
      this.currentLocalPath = "";
      this.currentFileName = "";
      this.currentRemotePath = "";
      this.bytesTransferred = 0;
      this.filePermissions = "0600";
      this.directoryPermissions = "0700";
      this.overwrite = false;
      this.waitingForData = false;
      this.inputBuffer = new ByteBuilder();
      this.recursiveMode = false;
      this.scpActive = false;
      this.ignoreWarning = true;
      this.serverResponseWindow = 4 * 5;
      this.lastModifiedTime = 0;
      this.lastAccessedTime = 0;
      this.preserveFileTime = true;
      // Close failures are swallowed so the reset always completes and each stream field ends
      // null.
      if (this.downloadStream != null) {
         try {
            this.downloadStream.close();
         } catch (IOException ioe) {}
         this.downloadStream = null;
      }
      if (this.outputStream != null) {
         try {
            this.outputStream.close();
         } catch (IOException ioe) {}
         this.outputStream = null;
      }
      if (this.uploadStream != null) {
         try {
            this.uploadStream.close();
         } catch (IOException ioe) {}
         this.uploadStream = null;
      }
      setCharset("UTF8");
   }

   @Override
   public void setOwner(Object instance) {
      if (instance instanceof EventLogger)
         this.listener = (EventLogger) instance;
      super.setOwner(instance);
   }

   /**
    * Type codes are those of runAction: 0 interrupts, 1 resets the connection, 3 downloads, 4
    * uploads.
    */
   public void performAction(int type) {
      runAction(type);
   }

   public void setLocalFile(String path) {
      this.localFile = path;
   }

   public void setRemotePath(String path) {
      this.remotePath = path;
   }

   public void setRemoteFile(String path) {
      this.remoteFile = path;
   }

   public void setOverwrite(boolean value) {
      this.overwrite = value;
   }

   public void setFilePermissions(String value) {
      // A null value is stored as an empty mode so the C header never contains the text "null".
      this.filePermissions = value != null ? value : "";
   }

   @Override
   public void reset() {
      super.reset();
      this.resetState();
   }

   @Override
   public void interrupt() throws ProviderException {
      runAction(0);
   }

   /**
    * Running action 1 closes the SCP channel before the base class resets the connection.
    */
   @Override
   protected void resetConnection() {
      runAction(1);
   }

   /**
    * Serves as both getter and setter: a bare setting returns the current value as text, a setting
    * with a value stores it and returns "". LastModifiedTime and LastAccessedTime only answer bare
    * requests; with a value they fall through to the base class.
    */
   @Override
   protected String getConfigValue(ConfigSetting attribute) {
      if (attribute.matchesName("RecursiveMode")) {
         if (attribute.isBare())
            return "" + this.recursiveMode;
         else {
            this.recursiveMode = attribute.getBoolean();
         }
      } else if (attribute.matchesName("DirectoryPermissions")) {
         if (attribute.isBare())
            return this.directoryPermissions;
         else {
            this.directoryPermissions = attribute.getValue();
         }
      } else if (attribute.matchesName("IgnoreWarning")) {
         if (attribute.isBare())
            return "" + this.ignoreWarning;
         else {
            this.ignoreWarning = attribute.getBoolean();
         }
      } else if (attribute.matchesName("ServerResponseWindow")) {
         if (attribute.isBare())
            return this.serverResponseWindow + "";
         else {
            this.serverResponseWindow = attribute.getInt();
         }
      } else if (attribute.matchesName("LastModifiedTime") && attribute.isBare()) {
         return formatTime(lastModifiedTime);
      } else if (attribute.matchesName("LastAccessedTime") && attribute.isBare()) {
         return formatTime(lastAccessedTime);
      } else if (attribute.matchesName("PreserveFileTime")) {
         if (attribute.isBare())
            return "" + this.preserveFileTime;
         else {
            this.preserveFileTime = attribute.getBoolean();
         }
      } else
         return super.getConfigValue(attribute);
      return "";
   }

   /**
    * Only the first call after an action starts has effect. On the master thread it only sets the
    * flag, because the busy loop below waits for that same thread to finish the action and would
    * never end.
    */
   void interruptInternal() {
      synchronized (this.syncObject) {
         if (this.cancelled)
            return;
         this.cancelled = true;

         boolean undetermined = getMasterThread() == HashtableUtil.currentThread();
         if (undetermined)
            return;
         HashtableUtil.notifyLock(this.syncObject);
      }
      while (isBusy())
         doEvents();
   }

   private boolean isBusy() {
      synchronized (this.syncObject) {
         return this.action == 3 || this.action == 4;
      }
   }

   /**
    * Turns the cancelled flag into error 301; the transfer loops call it once per chunk, per
    * directory entry and per received file.
    */
   private void checkInterrupted() {
      synchronized (this.syncObject) {
         if (this.cancelled)
            throw new ProviderException(301, "Interrupted.");
      }
   }

   private void waitForResponses() {
      for (int i = 0; i < serverResponseWindow / 20; i++)
         doEvents();
   }

   /**
    * Types other than 1 and 2 connect first by calling action 1; that nested call runs while
    * action is still 0, so it passes the busy check, and its finally restores 0 before this call
    * claims the action.
    */
   private void runAction(int type) {
      int prevAction = this.action;
      synchronized (this.syncObject) {
         if (type == 0) {
            interruptInternal();
            return;
         } else if (this.action != 0) {
            throw new ProviderException(143, "Busy performing current action.");
         }
         switch (type) {
         case 1:
         case 2:
            break;
         default:
            if (!isConnected())
               performAction(1);
         }
         this.action = type;
         this.cancelled = false;
      }
      resetMasterThread();
      try {
         switch (type) {
         case 1:
            closeSessionQuietly();
            super.resetConnection();
            resetMasterThread();
            break;
         case 3:
            download();
            break;
         case 4:
            upload();
            break;
         }
      } catch (ProviderException e) {
         reportError(e);
      } finally {
         popMasterThread();
         // Restoring prevAction and signalling lets threads waiting on syncObject, such as
         // interruptInternal's busy loop, see that the action ended.
         synchronized (this.syncObject) {
            this.action = prevAction;
            HashtableUtil.signal(syncObject);
         }
      }
   }

   /**
    * Each command gets a fresh session channel; for example arguments "-tp /home/u/a.txt" run "scp
    * -tp /home/u/a.txt". scpActive must be true before readResponse will wait for replies.
    */
   private void executeScpCommand(String arguments) throws ProviderException {
      closeSessionQuietly();
      session = openChannel("session");
      String command = "scp " + arguments;
      logMessage("SCP command: " + command);
      startService(session, "exec", command);
      scpActive = true;
   }

   private void endTransfer() {
      closeSessionQuietly();
   }

   /**
    * Sends each entry of localPath: subdirectories only in recursive mode, as a D header, their
    * contents and an E record, and files only when their name matches pattern. Per-entry errors
    * are reported and the loop goes on, except code 1001 (server disconnected), which ends the
    * whole upload.
    */
   private void uploadDirectory(String pattern, String localPath, String remotePath) {
      if (localPath.equals(""))
         localPath = ".";
      File localDir = null;
      try {
         localDir = new File(localPath).getCanonicalFile();
      } catch (IOException ioe) {
         reportDetail(303, "Cannot open LocalFile: " + ProviderException.describe(ioe), localPath, "", remotePath);
      }
      String[] files = localDir.list();
      // list returns null when the path is not a readable directory, in which case nothing is
      // sent.
      if (files == null)
         return;
      for (int i = 0; i < files.length; i++) {
         String fileName = files[i];
         checkInterrupted();
         updateTimestamp();
         String sourcePath = appendSeparator(localPath, fileSeparator) + fileName;
         String destinationPath = appendSeparator(remotePath, '/') + fileName;
         try {
            if (new File(sourcePath).isDirectory()) {
               if (recursiveMode) {
                  // The one-element array lets the listener replace the mode before the header is
                  // built.
                  String[] cacheInfo = new String[] { directoryPermissions };
                  reportFileList(0, sourcePath, "", destinationPath, cacheInfo);
                  // For example directory "docs" with mode 0700 gives "D0700 0 docs\n".
                  String header = "D" + cacheInfo[0] + " 0 " + fileName + "\n";
                  sendAllChannelData(session, StringUtil.toBytes(header));
                  uploadDirectory(pattern, sourcePath, destinationPath);
                  // "E\n" closes the directory just sent so later entries land back in its parent
                  // remotely.
                  sendAllChannelData(session, StringUtil.toBytes("E\n"));
                  reportProgress(0, sourcePath, "", destinationPath);
               }
            } else {
               // Name matching ignores case when the local separator is not '/', as with backslash
               // paths.
               boolean caseInsensitive = '/' != fileSeparator;
               if (!WildcardMatcher.matchesIgnoreCase(fileName, pattern, caseInsensitive))
                  continue;
               uploadFile(sourcePath, destinationPath);
            }
         } catch (ProviderException e) {
            if (e.getErrorCode() == 1001)
               throw e;
            reportDetail(e.getErrorCode(), e.getMessage(), sourcePath, fileName, remotePath);
         }
      }
   }

   /**
    * Fails with 305 if the file is absent or 303 if it cannot be opened; the input stream is
    * closed in the finally whether or not the send succeeds.
    */
   private void uploadFile(String localPath, String remotePath) {
      File localFile = new File(localPath);
      if (!localFile.exists()) {
         throw new ProviderException(305, "Could not open file \"" + localPath + "\".");
      }
      InputStream fileInputStream = null;
      try {
         fileInputStream = new FileInputStream(localPath);
      } catch (IOException ioe) {
         String message = "Cannot open LocalFile: " + ProviderException.describe(ioe);
         throw new ProviderException(303, message);
      }
      try {
         preserveTimestamp(localPath, true);
         // For example "/home/u/a.txt" is sent as name "a.txt" in "/home/u".
         sendStream(fileInputStream, localPath, baseName(remotePath), parentPath(remotePath), localFile.length());
      } finally {
         try {
            fileInputStream.close();
         } catch (IOException ignore) {
         }
      }
   }

   /**
    * Sends one file: an optional T header, then a C header, each of which must be answered by a
    * bare acknowledgement, then the contents, a trailing zero byte, and a read of the remote's
    * final acknowledgement.
    */
   private void sendStream(InputStream inputStream, String sourcePath, String name, String remotePath, long size) {
      String[] cacheInfo = new String[] { filePermissions };
      reportFileList(0, sourcePath, name, remotePath, cacheInfo);
      if (preserveFileTime) {
         // The header is "T", the modification seconds, " 0 ", the access seconds and " 0"; the
         // zero fields are the sub-second parts.
         String header = new StringBuilder().append("T").append(lastModifiedTime).append(" 0 ").append(lastAccessedTime).append(" 0")
               .append('\n').toString();
         sendAllChannelData(session, StringUtil.toBytes(header));
         String response = readLine();
         // readLine returns "" for a lone zero byte, so any text reply is protocol error 1103;
         // error records with lead byte 1 or 2 are thrown inside readLine.
         if (!isEmpty(response))
            throw new ProviderException(1103, "SCP protocol error. " + response + ".");
      }
      // For example mode "0600", size 5 and name "a.txt" give "C0600 5 a.txt\n".
      String header = "C" + cacheInfo[0] + " " + size + " " + name + "\n";
      sendAllChannelData(session, StringUtil.toBytes(header));
      String response = readLine();
      if (!isEmpty(response))
         throw new ProviderException(1103, "SCP protocol error. " + response + ".");
      try {
         long totalBytesRead = 0;
         waitForResponses();
         updateSyncStamp();
         // The loop ends once the total reaches size or the stream reports its end.
         while (totalBytesRead < size) {
            if (!isConnected()) {
               throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
            }
            // Discards any acknowledgement or line already received and throws if the remote sent
            // an error record, so a remote failure stops the upload mid-file.
            clearPendingInput();
            checkInterrupted();
            HashtableUtil.signal(syncObject);
            byte[] chunk = new byte[SCP_CHUNK_SIZE];
            int bytesReadOnce = inputStream.read(chunk, 0, chunk.length);
            if (bytesReadOnce < 0)
               break;
            sendChannelDataWindowed(session, chunk, 0, bytesReadOnce);
            updateSyncStamp();
            totalBytesRead += bytesReadOnce;
            if (totalBytesRead % (256 * SCP_CHUNK_SIZE) == 0) {
               doEvents();
            }
            // Percent is computed from the running total, for example 512 of 2048 bytes gives 25.
            reportTransfer(0, sourcePath, name, remotePath, totalBytesRead,
                  size != 0 ? (int) ((double) totalBytesRead / size * 100.0) : -1, StringUtil.subBytes(chunk, 0, bytesReadOnce));
         }
         reportProgress(0, sourcePath, name, remotePath);
         // The zero byte marks the end of the contents; the following readLine consumes the
         // remote's acknowledgement.
         sendAllChannelData(session, NULL_BYTE);
         readLine();
      } catch (IOException e) {
         String message = "Cannot read file: " + ProviderException.describe(e);
         throw new ProviderException(305, message);
      } catch (ProviderException e) {
         // One drain pass pulls in any pending remote error before the original error is rethrown.
         readResponse(true);
         throw e;
      }
   }

   /**
    * Holds syncObject for the whole upload. The remote target is RemotePath joined with
    * RemoteFile; an UploadStream takes priority over LocalFile, and a LocalFile with wildcards or
    * naming a directory uploads the entries of that directory.
    */
   private void upload() {
      synchronized (this.syncObject) {
         if (isEmpty(remoteFile) && isEmpty(remotePath)) {
            throw new ProviderException(1101, "You must set RemoteFile or RemotePath before attempting a download or upload.");
         }
         if (this.uploadStream == null && isEmpty(localFile)) {
            throw new ProviderException(1101, "You must set LocalFile or UploadStream before attempting to upload.");
         }
         String remotePath = appendSeparator(this.remotePath, '/') + remoteFile;
         boolean isDir = false;
         String path = "";
         String pattern = "*";
         // For example preserve on and recursive off give "-tp ", both on give "-tpr ".
         String scpFlags = "-t" + (preserveFileTime ? "p" : "") + (recursiveMode ? "r " : " ");
         try {
            if (this.uploadStream != null) {
               executeScpCommand(scpFlags + quoteIfNeeded(remotePath));
               long streamSize = 0;
               try {
                  try {
                     // available() supplies the announced size; if it throws, the size stays 0 and
                     // no contents are sent.
                     streamSize = this.uploadStream.available();
                  } catch (IOException ioe) {
                  }
                  // An empty path names no existing file, so the current time is used for the T
                  // header.
                  preserveTimestamp("", true);
                  sendStream(this.uploadStream, "", baseName(remotePath), parentPath(remotePath), streamSize);
               } finally {
                  if (closeStreamAfterTransfer)
                     try {
                        this.uploadStream.close();
                     } catch (IOException ioe) {
                     }
               }
            } else {
               // For example "C:\data\*.txt" gives directory "C:\data" and pattern "*.txt".
               if (hasWildcards(this.localFile)) {
                  isDir = true;
                  path = parentPath(this.localFile);
                  pattern = baseName(this.localFile);
               } else if (new File(this.localFile).isDirectory()) {
                  isDir = true;
                  path = this.localFile;
               }
               if (isDir) {
                  // Directory uploads target the parent of the joined path, so RemotePath
                  // "/home/u" with empty RemoteFile becomes "/home/u/" and then "/home/u".
                  remotePath = parentPath(remotePath);
                  executeScpCommand(scpFlags + quoteIfNeeded(appendSeparator(remotePath, '/')));
                  uploadDirectory(pattern, path, remotePath);
               } else {
                  executeScpCommand(scpFlags + quoteIfNeeded(remotePath));
                  uploadFile(this.localFile, remotePath);
               }
            }
         } finally {
            // The channel is closed whatever the outcome.
            endTransfer();
         }
      }
   }

   /**
    * Holds syncObject for the whole download. The remote source sends T, D, C and E records, and
    * each must be acknowledged with a zero byte before the next arrives; the list vector tracks
    * the directory names opened by D records so local and remote paths can be rebuilt.
    */
   private void download() {
      synchronized (this.syncObject) {
         if (downloadStream == null && isEmpty(localFile))
            throw new ProviderException(1101, "You must set LocalFile or DownloadStream before attempting to download.");
         else if (isEmpty(remoteFile) && isEmpty(remotePath))
            throw new ProviderException(1101, "You must set RemoteFile or RemotePath before attempting a download or upload.");
         String path = appendSeparator(remotePath, '/') + remoteFile;
         String scpFlags = "-f" + (preserveFileTime ? "p" : "") + (recursiveMode ? "r " : " ");
         // In wildcard mode several files are expected: they are placed under LocalFile, and
         // per-file errors may be reported and skipped.
         boolean wildcard = recursiveMode || hasWildcards(path);
         this.pendingError = null;
         executeScpCommand(scpFlags + quoteIfNeeded(path));
         // A null pendingError passes; a recorded one is thrown.
         handleException(this.pendingError, "", "", "", false);
         // Send confirmation.
         sendAllChannelData(this.session, NULL_BYTE);
         try {
            // Loop through list of files.
            Vector list = new Vector();
            loop: while (isConnected() && scpActive) {
               currentLocalPath = "";
               currentFileName = "";
               currentRemotePath = "";
               fileSize = -1;
               waitingForData = false;
               bytesTransferred = 0;
               pendingError = null;
               String headers = "";
               // A lone zero byte reads as "", so blank replies repeat the read; ignorable
               // warnings are reported and reading continues, other errors are thrown.
               while (isEmpty(headers) && scpActive) {
                  try {
                     headers = readLine();
                  } catch (ProviderException e) {
                     handleException(e, "", "", "", ignoreWarning && wildcard && e.getErrorCode() == 1104);
                  }
               }
               if (scpActive) {
                  handleException(pendingError, "", "", "", false);
                  // time (optional).
                  if (headers.startsWith("T")) {
                     // For example "T100 0 200 0": 100 fills the modification time, the "0" leaves
                     // the access slot at zero so 200 fills it, and the last "0" reaches break.
                     StringTokenizer st = new StringTokenizer(headers.substring(1), " ", false);
                     lastModifiedTime = 0;
                     lastAccessedTime = 0;
                     while (st.hasMoreTokens()) {
                        String time = st.nextToken();
                        if (time.trim().length() == 0) {
                           continue;
                        }
                        try {
                           if (lastModifiedTime == 0) {
                              lastModifiedTime = Integer.parseInt(time);
                              continue;
                           } else if (lastAccessedTime == 0) {
                              lastAccessedTime = Integer.parseInt(time);
                              continue;
                           }
                        } catch (Exception e) {
                           continue;
                        }
                        break;
                     }
                     // Send confirmation.
                     sendAllChannelData(this.session, NULL_BYTE);
                     continue;
                  } else if (headers.startsWith("E")) {
                     // Paths are reported before the closed directory's name is popped, so they
                     // still include it.
                     currentRemotePath = joinPath(parentPath(path), list, '/');
                     currentLocalPath = joinPath(localFile, list, fileSeparator);
                     reportProgress(1, currentLocalPath, "", currentRemotePath);
                     list.removeElementAt(list.size() - 1);
                     // Send confirmation.
                     sendAllChannelData(this.session, NULL_BYTE);
                     continue;
                  }
                  // {C|D} permission length filename
                  String header = headers.trim();
                  int ios = header.indexOf(' ');
                  String permissionstr = header.substring(1, ios);
                  String rest = header.substring(ios + 1);
                  ios = rest.indexOf(' ');
                  long ilength = StringUtil.parseLong(rest.substring(0, ios), 10);
                  String filename = rest.substring(ios + 1);
                  // Empty, "." and ".." names and names containing '/' or the local separator
                  // always throw 1103, which keeps each entry a single path component under the
                  // local target.
                  if (!isValidEntryName(filename)) {
                     handleException(new ProviderException(1103, "SCP protocol error. Invalid file name: " + filename + "."), "", "", "",
                           false);
                  }
                  // A D record pushes its name, creates the matching local directory and is
                  // acknowledged.
                  if (headers.startsWith("D")) {
                     list.add(filename);
                     currentRemotePath = joinPath(parentPath(path), list, '/');
                     currentLocalPath = joinPath(localFile, list, fileSeparator);
                     directoryPermissions = permissionstr;
                     reportFileList(1, currentLocalPath, "", currentRemotePath, new String[] { permissionstr });
                     (new File(currentLocalPath)).mkdirs();
                     // Send confirmation.
                     sendAllChannelData(this.session, NULL_BYTE);
                     continue loop;
                  } else if (headers.startsWith("C")) {
                     currentRemotePath = joinPath(parentPath(path), list, '/');
                     currentFileName = filename;
                     boolean destIsDir = false;
                     // For a single file LocalFile is the target itself, unless it is an existing
                     // directory; for example directory "out" and name "a.txt" give "out" +
                     // separator + "a.txt".
                     if (!wildcard) {
                        currentLocalPath = localFile;
                        destIsDir = (new File(currentLocalPath)).isDirectory();
                     }
                     if (wildcard || destIsDir)
                        currentLocalPath = joinPath(localFile, list, fileSeparator) + currentFileName;
                     // Report file details.
                     reportFileList(1, currentLocalPath, currentFileName, currentRemotePath, new String[] { permissionstr });
                     fileSize = ilength;
                     filePermissions = permissionstr;
                     checkInterrupted();
                     // Prepare the stream.
                     boolean closeStream = false;
                     outputStream = downloadStream;
                     if (outputStream == null) {
                        File f = new File(currentLocalPath);
                        // The refusal is reported and skipped in wildcard mode and thrown
                        // otherwise; sendError tells the remote to skip this file.
                        if (!overwrite && f.exists()) {
                           String message = "Cannot download file: LocalFile exists and Overwrite is set to false.";
                           handleException(new ProviderException(1102, message), currentLocalPath, currentFileName, currentRemotePath,
                                 wildcard);
                           sendError(message);
                           continue loop;
                        }
                        try {
                           // With Overwrite false the file was just found absent, so append mode
                           // starts an empty file; with Overwrite true an existing file is
                           // truncated.
                           outputStream = new FileOutputStream(currentLocalPath, !overwrite);
                           closeStream = true;
                        } catch (IOException ioe) {
                           String message = "Cannot create file: " + ProviderException.describe(ioe);
                           handleException(new ProviderException(306, message), "", "", "", wildcard);
                           sendError(message);
                           continue loop;
                        }
                     }
                     // Receive contents of file.
                     try {
                        // The flag is set before the acknowledgement so bytes arriving after it go
                        // to outputStream through onChannelMessage.
                        waitingForData = true;
                        sendAllChannelData(this.session, NULL_BYTE);
                        // Now wait for the bytes to be ready.
                        while (waitingForData && pendingError == null) {
                           doEvents();
                           if (!isConnected()) {
                              throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
                           }
                           checkInterrupted();
                           if (handleException(pendingError, currentLocalPath, currentFileName, currentRemotePath, wildcard)) {
                              break;
                           }
                        }
                        // Send confirmation.
                        sendAllChannelData(this.session, NULL_BYTE);
                        reportProgress(1, currentLocalPath, currentFileName, currentRemotePath);
                     } catch (ProviderException e) {
                        pendingError = e;
                     } finally {
                        waitingForData = false;
                        if (outputStream != null) {
                           try {
                              outputStream.flush();
                           } catch (IOException ioe) {
                           }
                           if (closeStream) {
                              try {
                                 outputStream.close();
                              } catch (IOException ioe) {
                              }
                           }
                           outputStream = null;
                        }
                     }
                     // Sets the local modification time from the last T header, but only for files
                     // written to disk.
                     preserveTimestamp(currentLocalPath, false);
                     // A failure with code 201, or any failure when a single file is expected, ends
                     // the download. Any other pendingError is cleared at the start of the next loop
                     // iteration.
                     if (pendingError != null && (!wildcard || pendingError.getErrorCode() == 201)) {
                        throw pendingError;
                     }
                     continue;
                  }
                  // Any record other than T, E, D or C is protocol error 1103.
                  String message = "SCP protocol error. " + headers.substring(1);
                  handleException(new ProviderException(1103, message), "", "", "", false);
               } else {
                  try {
                     // After the channel ends, one drain pass surfaces a last error record;
                     // warnings are ignored only in wildcard mode with ignoreWarning.
                     readResponse(true);
                  } catch (ProviderException e) {
                     handleException(e, "", "", "", ignoreWarning && wildcard && e.getErrorCode() == 1104);
                  }
                  break loop;
               }
            }
            // closeStreamAfterTransfer decides whether a caller-supplied DownloadStream is closed
            // here.
            if (downloadStream != null && closeStreamAfterTransfer)
               try {
                  downloadStream.close();
               } catch (IOException ioe) {
               }
         } finally {
            endTransfer();
         }
      }
   }

   /**
    * Close errors are ignored and session is null afterwards in every case.
    */
   private void closeSessionQuietly() {
      try {
         if (session != null) {
            closeChannel(session);
         }
      } catch (Exception e) {
         // ignore
      } finally {
         session = null;
      }
   }

   /**
    * An SCP error record is byte 1, the message text and a line feed; the remote treats it as a
    * refusal of the current file.
    */
   private void sendError(String message) {
      ByteBuilder data = new ByteBuilder();
      data.appendByte((byte) 0x01);
      data.append(message);
      data.append(lineTerminator);
      sendAllChannelData(session, data.toBytes());
   }

   private String readLine() {
      return readResponse(false);
   }

   /**
    * The first buffered byte decides: 0 is an acknowledgement and returns "" or the text so far, 1
    * throws a warning (1104), 2 throws a fatal error (1103), anything else is a text line returned
    * without its line feed. An incomplete record waits for more data; with drain set, one pass is
    * made and "" returned if nothing is complete.
    */
   private String readResponse(boolean drain) {
      String message = "";
      while (scpActive || drain) {
         synchronized (syncObject) {
            doEvents();
            if (inputBuffer.length() > 0) {
               int crlf = -1;
               if (inputBuffer.byteAt(0) == 0) {
                  inputBuffer.removeRange(0, 1);
                  return message;
               } else if (inputBuffer.byteAt(0) == 1 || inputBuffer.byteAt(0) == 2) {
                  crlf = inputBuffer.indexOf(lineTerminator);
                  if (crlf > 0) {
                     String errorMessage = StringUtil.fromBytes(inputBuffer.copyRange(1, crlf));
                     int errorCode = inputBuffer.byteAt(0) == 1 ? 1104 : 1103;
                     inputBuffer.removeRange(0, crlf + 1);
                     throw new ProviderException(errorCode, errorMessage);
                  }
               } else {
                  crlf = inputBuffer.indexOf(lineTerminator);
                  if (crlf > 0) {
                     message = StringUtil.fromBytes(inputBuffer.copyRange(0, crlf));
                     inputBuffer.removeRange(0, crlf + 1);
                     return message;
                  }
               }
            }
         }
         if (drain)
            return message;
         // A disconnect while waiting throws 1001 instead of looping forever.
         if (!isConnected()) {
            throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
         }
      }
      return message;
   }

   /**
    * Same record parsing as readResponse but without waiting: one acknowledgement or text line is
    * discarded per call, and error records are thrown.
    */
   private void clearPendingInput() {
      if (inputBuffer.length() > 0) {
         int crlf = -1;
         if (inputBuffer.byteAt(0) == 0) {
            inputBuffer.removeRange(0, 1);
         } else if (inputBuffer.byteAt(0) == 1 || inputBuffer.byteAt(0) == 2) {
            crlf = inputBuffer.indexOf(lineTerminator);
            if (crlf > 0) {
               String errorMessage = StringUtil.fromBytes(inputBuffer.copyRange(1, crlf));
               int errorCode = inputBuffer.byteAt(0) == 1 ? 1104 : 1103;
               inputBuffer.removeRange(0, crlf + 1);
               throw new ProviderException(errorCode, errorMessage);
            }
         } else {
            crlf = inputBuffer.indexOf(lineTerminator);
            if (crlf > 0) {
               inputBuffer.removeRange(0, crlf + 1);
            }
         }
      }
   }

   /**
    * Returns false for null; with ignoreError the error is reported and true tells the caller to
    * skip; otherwise it is thrown.
    */
   private boolean handleException(ProviderException e, String localFile, String fileName, String remoteFile, boolean ignoreError) {
      if (e != null) {
         if (ignoreError) {
            reportDetail(e.getErrorCode(), e.getMessage(), localFile, fileName, remoteFile);
            return true;
         }
         throw e;
      }
      return false;
   }

   /**
    * Seconds are converted to milliseconds and formatted in GMT as month/day/year and 24-hour
    * time.
    */
   private String formatTime(int time) {
      DateUtil dt = new DateUtil(time * 1000L);
      return dt.formatGmt("MM/dd/yyyy HH:mm:ss");
   }

   /**
    * With read set, captures the local file's modification time in seconds for the T header, using
    * it for both times, or the current time if the file does not exist; otherwise applies the
    * downloaded modification time to the local file.
    */
   private void preserveTimestamp(String path, boolean read) {
      if (read) {
         lastAccessedTime = 0;
         lastModifiedTime = 0;
         if (preserveFileTime) {
            if ((new File(path)).exists()) {
               // Milliseconds are truncated to whole seconds, for example 1500 ms gives 1.
               lastModifiedTime = (int) ((new File(path)).lastModified() / 1000);
               lastAccessedTime = lastModifiedTime;
            } else {
               lastModifiedTime = (int) ((new DateUtil()).getUtcMillis() / 1000);
               lastAccessedTime = lastModifiedTime;
            }
         }
      } else {
         try {
            if (preserveFileTime && downloadStream == null) {
               long time = 1000L * lastModifiedTime;
               (new File(path)).setLastModified(time);
            }
         } catch (Exception e) {
            // A failure is reported as 1105 and not thrown, so the download goes on.
            reportError(1105, "Failed to set the file time.(file:" + path + ")");
         }
      }
   }

   /**
    * For example fileSize 10, bytesTransferred 8 and a 5-byte packet write 2 bytes, reach 10 and
    * stop the wait; the other 3 bytes, such as the trailing zero byte, are dropped rather than
    * buffered.
    */
   @Override
   protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer packet) {
      byte[] data = packet.readBytes();
      if (action == 3 && waitingForData) {
         try {
            int size = (int) Math.min(fileSize - bytesTransferred, (long) data.length);
            bytesTransferred += size;
            if (outputStream != null) {
               outputStream.write(data, 0, size);
            }
            byte[] buffer = StringUtil.subBytes(data, 0, size);
            int progress = fileSize != 0 ? (int) ((double) bytesTransferred / fileSize * 100.0) : -1;
            reportTransfer(1, currentLocalPath, currentFileName, currentRemotePath, bytesTransferred, progress, buffer);
            if (bytesTransferred >= fileSize)
               waitingForData = false;
         } catch (IOException ioe) {
            String message = "Cannot write LocalFile: " + ProviderException.describe(ioe);
            // The write error is stored so the waiting loop in download raises it.
            pendingError = new ProviderException(304, message);
            waitingForData = false;
         }
      } else {
         if (data.length > 0)
            inputBuffer.append(data);
      }
   }

   private static boolean isEmpty(String path) {
      return path == null || path.length() <= 0;
   }

   /**
    * Rejects names that could step out of or into another directory: empty, ".", "..", or
    * containing '/' or the local separator.
    */
   private static boolean isValidEntryName(String name) {
      if (isEmpty(name) || name.equals(".") || name.equals(".."))
         return false;
      return name.indexOf('/') < 0 && name.indexOf(fileSeparator) < 0;
   }

   /**
    * For example "/data" with ["a", "b"] and '/' gives "/data/a/b/"; an empty base gives the
    * relative "a/b/".
    */
   private static String joinPath(String base, Vector pathVector, char sep) {
      String tmpPath = appendSeparator(base, sep);
      for (int i = 0; i < pathVector.size(); i++)
         tmpPath += ((String) pathVector.get(i)) + sep;
      return tmpPath;
   }

   /**
    * An empty path stays "" instead of becoming a lone separator; a path ending in either
    * separator is left as is.
    */
   private static String appendSeparator(String path, char sep) {
      if (isEmpty(path))
         return "";
      char lastChar = path.charAt(path.length() - 1);
      return (lastChar == fileSeparator || lastChar == '/') ? path : (path + sep);
   }

   /**
    * Only paths with a space or backslash are wrapped, for example my file becomes "my file";
    * paths already in quotes are unchanged.
    */
   private static String quoteIfNeeded(String path) {
      if (isEmpty(path))
         return path;
      else if (path.charAt(0) == '"' && path.charAt(path.length() - 1) == '"')
         return path;
      else if (path.indexOf(' ') < 0 && path.indexOf('\\') < 0) {
         return path;
      }
      return '"' + path + '"';
   }

   /**
    * The characters '?', '*' and '<' count as wildcards.
    */
   public static boolean hasWildcards(String path) {
      for (int i = 0; i < path.length(); i++) {
         char schar = path.charAt(i);
         if (schar == '?' || schar == '*' || schar == '<')
            return true;
      }
      return false;
   }

   /**
    * Takes the later of the last '\' and last '/', whatever the local platform.
    */
   private static int lastSeparatorIndex(String path) {
      int ios = path.lastIndexOf('\\');
      int ios1 = path.lastIndexOf('/');
      if (ios > ios1)
         ios1 = ios;
      return ios1;
   }

   /**
    * For example "/x" gives "/", "a.txt" gives "", "C:\a" keeps its drive root as "C:\", and
    * "/home/u/a.txt" gives "/home/u".
    */
   private static String parentPath(String path) {
      int lastSep = lastSeparatorIndex(path);
      if (lastSep == 0)
         return path.substring(0, 1);
      else if (lastSep == -1)
         return "";
      else if (lastSep > 1 && path.charAt(lastSep - 1) == ':')
         return path.substring(0, lastSep + 1);
      else
         return path.substring(0, lastSep);
   }

   /**
    * For example "dir/" gives "" and "a.txt" is returned whole.
    */
   private static String baseName(String path) {
      int lastSep = lastSeparatorIndex(path);
      if (lastSep == -1)
         return path;
      else
         return path.substring(lastSep + 1);
   }

   /**
    * Clearing scpActive ends readResponse waits and the download loop.
    */
   @Override
   protected void onChannelEof(SshChannel channel) {
      scpActive = false;
   }

   @Override
   protected void onChannelClose(SshChannel channel) {
      scpActive = false;
   }

   /**
    * This and the following report methods do nothing when no EventLogger owner is set.
    */
   @Override
   public void fireConnectionEvent(int type, String response) {
      if (listener != null)
         listener.log(type, response);
   }

   @Override
   public void fireStatusEvent(String file, int action, String cacheInfo, String response) {
      if (listener != null)
         listener.logNamed(file, action, cacheInfo);
   }

   @Override
   public void fireProtocolEvent(int type, String data) {
      if (listener != null)
         listener.logWarning(type, data);
   }

   /**
    * Callers pass action 0 for uploads and 1 for downloads.
    */
   public void reportProgress(int action, String localFile, String fileName, String remoteFile) {
      if (listener != null)
         listener.logDetail(action, localFile, fileName, remoteFile);
   }

   @Override
   public void reportError(int state, String name) {
      reportDetail(state, name, "", "", "");
   }

   public void reportDetail(int state, String detail, String localFile, String fileName, String remoteFile) {
      if (listener != null)
         listener.logEntry(state, detail, localFile, fileName, remoteFile);
   }

   public void reportFileList(int action, String localFile, String fileName, String remoteFile, String[] cacheInfo) {
      if (listener != null)
         listener.logEntryList(action, localFile, fileName, remoteFile, cacheInfo);
   }

   public void reportTransfer(int action, String localFile, String fileName, String remoteFile, long bytesTransferred, int percentDone, byte[] buffer) {
      if (listener != null)
         listener.logData(action, localFile, fileName, remoteFile, bytesTransferred, percentDone, buffer);
   }
}
