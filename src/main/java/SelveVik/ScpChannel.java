/*
 * Transfers files by SCP, receiving from a remote scp started with -f or sending to one started
 * with -t. attach starts an exec service with the command buildCommand last composed, and pushData
 * then dispatches on rank to download or upload. Each direction is a state machine on sessionIndex
 * that trades SCP control lines and zero-byte acks. onEvent writes incoming file bytes to the
 * local output while a download is receiving, and otherwise appends them to the buffer the
 * protocol readers parse. With enabled set, each call makes one pass and reports completion
 * through owner callbacks; otherwise it loops to the end and throws any recorded error.
 */
package SelveVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class ScpChannel extends SessionItem {

    /**
     * A single zero byte is the SCP acknowledgement; it starts a download, answers accepted
     * control lines and ends each uploaded file's data.
     */
    private static final byte[] NUL_PACKET = new byte[]{0};

    /**
     * Platform separator for local paths; remote paths use '/', and appendSeparator and
     * isPlainName test both.
     */
    private static char fileSeparator = File.separatorChar;

    private boolean overwrite = false;
    private boolean recursive = false;
    private boolean continueOnError = true;
    private boolean preserveTimes = false;
    /**
     * True only when download opened localOutput itself, so the cleanup step closes it; a preset
     * outputStream is left open there.
     */
    private boolean ownsStream = false;
    /**
     * Set while a download is taking file bytes; onEvent clears it once fileSize bytes have
     * arrived or a write fails, which ends step 4.
     */
    private boolean receiving = false;
    /**
     * Upload pumps owner events keepAliveInterval / 20 times after each accepted C line.
     */
    private int keepAliveInterval = 20;
    /**
     * Seconds values: filled from a received T line on download, or by applyFileTime from the
     * local file on upload and then sent in the T line.
     */
    private int modTime = 0;
    private int accessTime = 0;
    /**
     * Declared byte count of the current file, -1 until one is known; bytesTransferred counts
     * toward it.
     */
    private long fileSize = -1;
    private long bytesTransferred = 0;
    /**
     * Remote command composed by buildCommand and handed to the exec service by attach.
     */
    private String command3 = "";
    private String remoteDir = "";
    private String remoteFile = "";
    private String localPath = "";
    /**
     * Octal permission strings sent in C and D lines on upload; a download overwrites them with
     * the modes it receives.
     */
    private String fileMode = "0600";
    private String dirMode = "0700";

    private String localFile = "";
    private String fileName = "";
    private String remoteName = "";
    /**
     * Last control line read in download step 1, kept so step 2 can parse it.
     */
    private String response = "";
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Where download writes file data: outputStream if one is set, else a FileOutputStream opened
     * for each file.
     */
    private OutputStream localOutput = null;
    /**
     * Protocol bytes received outside file data, consumed from the front as complete acks or lines
     * are parsed.
     */
    private ByteBuilder buffer = new ByteBuilder();
    /**
     * Names of directories entered by D lines and not yet closed by E lines; joined under
     * localPath and the remote parent to build paths.
     */
    private Vector dirStack = new Vector();

    /**
     * Upload queue of TransferEntry items; null tells upload to build the queue, and it is set
     * back to null when the channel closes.
     */
    private Vector pendingFiles = null;

    public ScpChannel(String name) {
        super(name);
    }

    public void setRecursive(boolean value) {
        recursive = value;
    }

    public void setContinueOnError(boolean value) {
        continueOnError = value;
    }

    public void setPreserveTimes(boolean value) {
        preserveTimes = value;
    }

    public void setKeepAliveInterval(int value) {
        keepAliveInterval = value;
    }

    public void setDirMode(String value) {
        dirMode = value;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public boolean isPreserveTimes() {
        return preserveTimes;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public String getScpCommand() {
        return command3;
    }

    public String getFormattedModTime() {
        return formatTime(modTime);
    }

    public String getFormattedAccessTime() {
        return formatTime(accessTime);
    }

    public String getRemoteDir() {
        return remoteDir;
    }

    public String getRemoteFile() {
        return remoteFile;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getDirMode() {
        return dirMode;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Example: remoteDir "up", remoteFile "a b.txt", download with preserveTimes gives scp -fp
     * "up/a b.txt", quoted because of the space.
     */
    public void buildCommand(boolean download) {
        String cmd3 = appendSeparator(remoteDir, '/') + remoteFile;
        // -f asks the remote scp to send and -t to receive; p adds time preservation, r recursion,
        // and the trailing space separates the target.
        String options = (download ? "-f" : "-t") + (preserveTimes ? "p" : "") + (recursive ? "r " : " ");
        // Only a file-system upload of a pattern or directory targets the parent, matching upload,
        // which queues names under parentPath of the same path.
        if (!download && inputStream == null) {
            if (containsWildcard(localPath) || new File(localPath).isDirectory()) {
                // Uploading a wildcard pattern or a directory: target the parent of the remote path
                cmd3 = appendSeparator(parentPath(cmd3), '/');
            }
        }
        // quoteIfNeeded wraps the path only when it holds a space or backslash and is not already
        // quoted.
        command3 = "scp " + options + quoteIfNeeded(cmd3);
    }

    /**
     * Restores the initialiser values of the settings, progress fields, streams, protocol buffer
     * and directory stack before a new start.
     */
    @Override
    public void beforeStart() {
        overwrite = false;
        recursive = false;
        continueOnError = true;
        preserveTimes = false;
        ownsStream = false;
        receiving = false;
        keepAliveInterval = 20;
        modTime = 0;
        accessTime = 0;
        fileSize = -1;
        bytesTransferred = 0;
        command3 = "";
        remoteDir = "";
        remoteFile = "";
        localPath = "";
        localFile = "";
        fileName = "";
        remoteName = "";
        response = "";
        fileMode = "0600";
        dirMode = "0700";
        outputStream = null;
        inputStream = null;
        localOutput = null;
        // New buffer and stack objects drop any bytes or directory names left from an earlier run.
        buffer = new ByteBuilder();
        dirStack = new Vector();
    }

    /**
     * Copies settings, paths, modes and streams from the given child, which must be a ScpChannel
     * or the cast throws ClassCastException; progress counters and the directory stack are not
     * copied.
     */
    public void onChildAdded(SessionItem child) {
        overwrite = ((ScpChannel) child).overwrite;
        recursive = ((ScpChannel) child).recursive;
        continueOnError = ((ScpChannel) child).continueOnError;
        preserveTimes = ((ScpChannel) child).preserveTimes;
        keepAliveInterval = ((ScpChannel) child).keepAliveInterval;
        command3 = ((ScpChannel) child).command3;
        remoteDir = ((ScpChannel) child).remoteDir;
        remoteFile = ((ScpChannel) child).remoteFile;
        localPath = ((ScpChannel) child).localPath;
        dirMode = ((ScpChannel) child).dirMode;
        fileMode = ((ScpChannel) child).fileMode;
        outputStream = ((ScpChannel) child).outputStream;
        inputStream = ((ScpChannel) child).inputStream;
        localOutput = ((ScpChannel) child).localOutput;
    }

    // The session drives its channels through pushData.
    @Override
    public void pushData() {
        continueTransfer();
    }

    /**
     * rank selects the direction: 1 continues a download, 2 an upload; rank 0 or enabled false
     * does nothing.
     */
    public void continueTransfer() {
        if (enabled) {
            if (rank == 1) {
                download();
            } else if (rank == 2) {
                upload();
            }
        }
    }

    /**
     * Logs and then starts the exec service with getScpCommand(), so buildCommand needs to run
     * first; after beforeStart the command is empty.
     */
    @Override
    public void attach(SftpSessionBase markerItem) {
        super.attach(markerItem);

        owner.logMessage("SCP command: " + getScpCommand());
        markerItem.startService(this, "exec", getScpCommand());
    }

    /**
     * Starts or continues the receive side. Step 0 resets per-file fields, 1 reads a control line,
     * 2 parses T, E, D or C lines, 3 opens the local output, 4 waits while onEvent stores data,
     * and 5, after the switch, flushes, closes and stamps the file. Returns the label set at
     * start.
     */
    public String download() {
        boolean shouldFinishNow = false;
        boolean completedLabelSet = false;
        ProviderException previousError = null;
        String cmd = appendSeparator(remoteDir, '/') + remoteFile;
        // Multi mode, a recursive or wildcard source, changes local naming and lets some per-file
        // errors be reported and skipped instead of ending the transfer.
        boolean multi = (recursive || containsWildcard(cmd));

        // rank 0 means a first call: clear the directory stack, mark the channel as downloading
        // and send the zero byte that lets the remote source begin.
        if (rank == 0) {
            dirStack.clear();
            rank = 1;
            errorDetail = null;
            if (enabled) {
                label = owner.getName();
            }
            sendData(NUL_PACKET);
        }

        // Runs while the owner stays connected, the channel is open and no close is requested;
        // with enabled set the bottom of the loop stops after one pass.
        while ((owner == null || owner.isConnected()) && !isClosed() && !owner.getClosing()) {
            // Once an error is recorded, by a step below or by onEvent, the next pass sends EOF,
            // pumps events until the channel closes and leaves the loop so the completion code
            // runs.
            if (errorDetail != null) {
                sendEof();
                while (!isClosed()) {
                    owner.doEvents();
                }
                break;
            }

            try {
                switch (sessionIndex) {
                    // Resets per-file fields and breaks, so a later pass reads a fresh line.
                    case 0: {
                        ownsStream = false;
                        receiving = false;
                        fileSize = -1;
                        bytesTransferred = 0;
                        localFile = "";
                        fileName = "";
                        remoteName = "";
                        response = "";
                        sessionIndex = 1;
                        break;
                    }
                    case 1: {
                        try {
                            // Waits for a line, an ack or a status line; an ack or a closed
                            // channel yields an empty string.
                            response = readResponse(false);
                        } catch (ProviderException ex) {
                            // A warning status (1104) is tolerated only in multi mode with
                            // continueOnError: it is reported, response stays empty and step 1
                            // repeats. Any other failure is rethrown to the outer catch.
                            if (!continueOnError || !multi || ex.getErrorCode() != 1104) {
                                throw new ProviderException(ex.getErrorCode(), ex.getMessage());
                            } else if (owner != null) {
                                owner.onError(label, ex.getErrorCode(), ex.getMessage());
                            }
                        }

                        // Empty means an ack or nothing read, so stay in step 1 and try again on
                        // the next pass.
                        if (StringUtil.isNullOrEmpty(response)) {
                            break;
                        }
                        // If the channel closed while the line was read, the line is not parsed;
                        // one non-waiting read drains any status left in the buffer, with the same
                        // warning tolerance.
                        if (isClosed()) {
                            try {
                                readResponse(true);
                            } catch (ProviderException ex) {
                                if (!continueOnError || !multi || ex.getErrorCode() != 1104) {
                                    throw new ProviderException(ex.getErrorCode(), ex.getMessage());
                                } else {
                                    owner.onError(label, ex.getErrorCode(), ex.getMessage());
                                }
                            }

                            break;
                        }

                        // No break: falls into case 2 with the line just read.
                        sessionIndex = 2;

                    }
                    case 2: {
                        // Example: "T1234 0 5678 0" gives modTime 1234 and accessTime 5678.
                        if (response.startsWith("T")) {
                            // Get the file times
                            StringTokenizer tok = new StringTokenizer(response.substring(1), " ", false);
                            modTime = 0;
                            accessTime = 0;
                            while (tok.hasMoreTokens()) {
                                String cur = tok.nextToken();
                                if (cur.trim().length() == 0) {
                                    continue;
                                }
                                try {
                                    // A slot counts as empty while it holds 0, so the zero tokens
                                    // change nothing and the next nonzero value fills accessTime;
                                    // a third value ends the loop, and unparsable tokens are
                                    // skipped.
                                    if (modTime == 0) {
                                        modTime = Integer.parseInt(cur);
                                    } else if (accessTime == 0) {
                                        accessTime = Integer.parseInt(cur);
                                    } else {
                                        break;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            sendData(NUL_PACKET);
                            // The time line is acked at once and the state goes back to 0 to await
                            // the matching C or D line; the branches below are skipped for this
                            // response.
                            sessionIndex = 0;
                        } else if (response.startsWith("E")) {
                            // End of a directory: the paths still include it, so the end event
                            // names the directory being left before it is popped.
                            remoteName = buildPath(parentPath(cmd), dirStack, '/');
                            localFile = buildPath(localPath, dirStack, fileSeparator);
                            owner.fireTransferEnd(label, 1, localFile, "", remoteName);
                            // Each E closes the innermost D, so the stack shrinks by one.
                            dirStack.removeElementAt(dirStack.size() - 1);
                            sendData(NUL_PACKET);
                            sessionIndex = 0;
                        } // D<mode> <length> <filename><lf>   Directory
                        // C<mode> <length> <filename><lf>   Copying
                        else {
                            // Parse packet format C<mode> <length> <filename>
                            String fileInfo = response.trim();
                            // Example: "C0644 1234 notes.txt" yields mode "0644", length 1234 and
                            // name "notes.txt"; the name keeps any further spaces.
                            int idx = fileInfo.indexOf(' ');
                            String fileMode = fileInfo.substring(1, idx);
                            fileInfo = fileInfo.substring(idx + 1);
                            idx = fileInfo.indexOf(' ');
                            long fileLength = StringUtil.parseLong(fileInfo.substring(0, idx), 10);
                            fileInfo = fileInfo.substring(idx + 1);
                            // Only one plain component is accepted, not empty, . or .., and
                            // without a separator, so paths built from D and C names stay under
                            // localPath.
                            if (!isPlainName(fileInfo)) {
                                throw new ProviderException(1103, "SCP protocol error. Invalid file name: " + fileInfo);
                            }
                            if (response.startsWith("D")) // New directory
                            {
                                // Pushed first so both built paths end with the new directory;
                                // with '/' as separator, localPath "out" and stack [a, b] give
                                // "out/a/b/".
                                dirStack.add(fileInfo);
                                remoteName = buildPath(parentPath(cmd), dirStack, '/');
                                localFile = buildPath(localPath, dirStack, fileSeparator);
                                dirMode = fileMode;
                                owner.fireTransferStart(label, 1, localFile, "", remoteName, new String[]{fileMode});
                                // Creates the local directory and any parent directories before
                                // acking, so later C lines can open files inside it.
                                new File(localFile).mkdirs();
                                sendData(NUL_PACKET);
                                sessionIndex = 0;
                            } else if (response.startsWith("C")) {
                                // New file being sent
                                remoteName = buildPath(parentPath(cmd), dirStack, '/');
                                fileName = fileInfo;
                                boolean isDirectory = false;
                                // A single-file download writes to localPath itself unless
                                // localPath names an existing directory.
                                localFile = localPath;
                                if (!multi) {
                                    isDirectory = new File(localFile).isDirectory();
                                }
                                // Example: localPath "out", stack [sub], name a.txt and '/' as
                                // separator give out/sub/a.txt.
                                if (multi || isDirectory) {
                                    localFile = buildPath(localPath, dirStack, fileSeparator) + fileName;
                                }
                                owner.fireTransferStart(label, 1, localFile, fileName, remoteName, new String[]{fileMode});
                                fileSize = fileLength;
                                // Keeps the received mode for the current file; for D lines the
                                // mode goes to dirMode instead.
                                this.fileMode = fileMode;
                            } else {
                                throw new ProviderException(1103, "SCP protocol error. " + response.substring(1));
                            }
                        }
                        // Closing requested, or a control line already handled: stop before opening
                        // the local output.
                        if (owner.getClosing() || sessionIndex == 0) {
                            break;
                        }
                        // Only a C line reaches here; falls into case 3.
                        sessionIndex = 3;
                    }
                    case 3: {
                        // A preset outputStream takes the data, and the exists check and file
                        // creation apply only without one.
                        localOutput = outputStream;
                        if (localOutput == null) {
                            File file = new File(localFile);
                            // An existing file is refused unless overwrite is set: a single
                            // download fails with 1102, while a multi download reports it, answers
                            // the remote side and moves to the next line.
                            if (overwrite || !file.exists()) {
                                // do nothing
                            } else {
                                String error3 = "Cannot download file: LocalFile exists and Overwrite is set to false.";
                                if (!multi) {
                                    throw new ProviderException(1102, error3);
                                } else {
                                    owner.onError(label, 1102, error3);
                                    // Answers the C line with a 0x01 warning line rather than the
                                    // zero-byte ack, then returns to step 0.
                                    sendLine(error3);
                                    sessionIndex = 0;
                                    break;
                                }
                            }
                            try {
                                // The append flag is !overwrite, but with overwrite false this is
                                // reached only when the file did not exist, so the file starts
                                // empty either way.
                                localOutput = new FileOutputStream(localFile, !overwrite);
                            } catch (java.io.IOException ex) {
                                String err = "Cannot create file: " + ProviderException.describe(ex);
                                if (!multi) {
                                    throw new ProviderException(306, err);
                                } else {
                                    owner.onError(label, 306, err);
                                    sendLine(err);
                                    sessionIndex = 0;
                                    break;
                                }
                            }
                            // Marks the stream as opened here, so step 5 closes it.
                            ownsStream = true;
                        }
                        receiving = true;
                        // Acks the C line so the remote source sends the data, which onEvent
                        // routes to localOutput while receiving is true.
                        sendData(NUL_PACKET);
                        sessionIndex = 4;
                    }
                    case 4: {
                        // Pumping events lets onEvent deliver data; a disconnect while waiting is
                        // a 1001 error.
                        owner.doEvents();
                        if (!owner.isConnected()) {
                            throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
                        }

                        // receiving turns false once all fileSize bytes are written or a write
                        // fails; then ack, report the end and go to cleanup.
                        if (!receiving || errorDetail != null) {
                            sendData(NUL_PACKET);
                            owner.fireTransferEnd(label, 1, localFile, fileName, remoteName);
                            sessionIndex = 5;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any step failure becomes errorDetail, is reported once and routes to step 5; the
                // next pass then takes the error branch at the top.
                if (ex instanceof ProviderException) {
                    errorDetail = (ProviderException) ex;
                } else {
                    errorDetail = new ProviderException(ex);
                }
                owner.onError(label, errorDetail.getErrorCode(), errorDetail.getMessage());
                sessionIndex = 5;
            }

            if (sessionIndex == 5) {
                // Held under bindingValue, the lock onEvent takes while writing, so a chunk is
                // written before localOutput is released or not at all.
                synchronized (bindingValue) {
                    if (localOutput != null) {
                        try {
                            localOutput.flush();
                        } catch (java.io.IOException ex) {
                            // do nothing.
                        }
                        if (ownsStream) {
                            try {
                                localOutput.close();
                            } catch (java.io.IOException ex) {
                                // do nothing.
                            }
                        }
                        localOutput = null;
                    }
                }
                // With preserveTimes, stamps localFile with modTime; an exception while doing so
                // is reported as 1105.
                applyFileTime(localFile, false);
                sessionIndex = 0;
            }
            // With enabled set, each call makes one pass.
            if (enabled) {
                break;
            }
        }
        // Completion handling runs only once the channel has closed; otherwise the call returns
        // mid-transfer.
        shouldFinishNow = enabled;
        previousError = errorDetail;
        completedLabelSet = isClosed();
        if (completedLabelSet) {
            // A preset outputStream is closed at the end only when owner.isOpen() is true; streams
            // opened here were already closed in step 5.
            if ((outputStream != null) && !(owner == null) && owner.isOpen()) {
                try {
                    outputStream.close();
                } catch (java.io.IOException ex) {
                    // do nothing.
                }
            }
            // rank goes back to 0 so the next download starts from the beginning; with enabled the
            // result goes to onDownloadComplete, code 0 and an empty message on success.
            rank = 0;
            if (shouldFinishNow) {
                int errorCode = (previousError != null) ? previousError.getErrorCode() : 0;
                String errorMessage = (previousError != null) ? previousError.getMessage() : "";
                owner.onDownloadComplete(label, errorCode, errorMessage, localPath, remoteFile, remoteDir);
            }
            pushData();
        }

        // Without enabled there is no completion callback, so a recorded error is thrown to the
        // caller instead.
        if (!shouldFinishNow && previousError != null) {
            throw previousError;
        }

        return label;
    }

    /**
     * Sends queued entries one at a time. Step 0 loads the entry size, 1 sends a D or E marker or
     * the T and C lines, 4 streams data in 1024-byte chunks ending with a zero byte, and 5, after
     * the switch, closes and dequeues the entry; EOF follows the last one.
     */
    public String upload() {
        boolean shouldFinishNow = false;
        boolean completedLabelSet = false;
        String cmd = "";
        TransferEntry pendingFile = null;
        ProviderException previousError = null;

        // Only the first call builds the queue; later calls resume the entry at its head.
        if (pendingFiles == null) {
            cmd = appendSeparator(remoteDir, '/') + remoteFile;
            boolean multi = false;

            rank = 2;
            errorDetail = null;
            if (enabled) {
                label = owner.getName();
            }

            // create list of files to transfer
            pendingFiles = new Vector();
            // A local input stream becomes a single entry named after the base name of the remote
            // path.
            if (inputStream != null) {
                TransferEntry file = new TransferEntry();
                file.stream = inputStream;
                try {
                    // Size is what available() reports now; if it throws, size keeps its initial
                    // value.
                    file.size = inputStream.available();
                } catch (java.io.IOException ex) {
                } // ignore exception.
                // With no local file, applyFileTime uses the current time when preserveTimes is
                // set.
                applyFileTime("", true);
                file.localPath = "";
                file.remoteName = baseName(cmd);
                file.remoteDir = parentPath(cmd);
                // This stream is closed after sending only when owner.isOpen() is true.
                file.closeStream = owner.isOpen();
                pendingFiles.add(file);
            } else {
                String localRoot = "";
                String filePattern = "*";
                if (containsWildcard(localPath)) {
                    multi = true;
                    localRoot = parentPath(localPath);
                    filePattern = baseName(localPath);
                } else if (new File(localPath).isDirectory()) {
                    multi = true;
                    localRoot = localPath;
                }
                // Pattern and directory uploads queue under parentPath(cmd), the same parent
                // buildCommand targeted; anything else is a single file.
                if (multi) {
                    queueDirectory(filePattern, localRoot, parentPath(cmd));
                } else {
                    queueFile(localPath, cmd);
                }
            }
        }

        // One entry step per pass, stopping early if a close is requested; an empty queue skips
        // the loop.
        while (pendingFiles.size() != 0 && !owner.getClosing()) {
            pendingFile = (TransferEntry) pendingFiles.get(0);

            try {
                // A recorded error is rethrown for each remaining entry, so each is reported,
                // closed and dropped until the queue empties and EOF is sent.
                if (errorDetail != null) {
                    throw errorDetail;
                }
                switch (sessionIndex) {
                    // Prepares progress for the entry and breaks, so its lines are sent on a later
                    // pass.
                    case 0: {
                        fileSize = pendingFile.size;
                        bytesTransferred = 0;
                        sessionIndex = 1;
                        break;
                    }
                    case 1: {
                        String localFile = pendingFile.localPath;
                        String remoteFile = pendingFile.remoteName;

                        // A directory marker: entering sends for example "D0700 0 sub", leaving
                        // sends "E"; neither carries data, so the entry goes straight to cleanup.
                        if (pendingFile.dirName.length() > 0) {
                            String[] permissions = new String[1];
                            String remoteSubPath = "";
                            if (pendingFile.enterDirectory) {
                                // Add directory
                                permissions[0] = dirMode;
                                owner.fireTransferStart(label, 0, localFile, "", remoteFile, permissions);
                                sendData(StringUtil.toBytes(new StringBuilder().append("D").append(permissions[0]).append(" 0 ").append(pendingFile.dirName).append('\n').toString()));
                            } else {
                                // Pop directory
                                sendData(StringUtil.toBytes("E" + '\n'));
                                owner.fireTransferEnd(label, 0, localFile, "", remoteFile);
                            }

                            sessionIndex = 5;
                            break;
                        }

                        // With preserveTimes, loads modTime and accessTime from the local file's
                        // modification time.
                        applyFileTime(localFile, true);
                        String[] permissions = new String[1];
                        permissions[0] = fileMode;
                        owner.fireTransferStart(label, 0, localFile, remoteFile, pendingFile.remoteDir, permissions);

                        // Example: modTime 1234 sends "T1234 0 1234 0", which must be acked before
                        // the C line.
                        if (preserveTimes) {
                            sendData(StringUtil.toBytes("T" + modTime + " 0 " + accessTime + " 0" + '\n'));
                            String ack = readResponse(false);
                            // An ack reads as empty; a text line is a protocol error, and a status
                            // line throws from readResponse itself.
                            if (!StringUtil.isNullOrEmpty(ack)) {
                                throw new ProviderException(1103, "SCP protocol error. " + ack + ".");
                            }
                        }

                        // send file
                        sendData(StringUtil.toBytes("C" + permissions[0] + " " + pendingFile.size + " " + remoteFile + '\n'));

                        // Wait for ack
                        String ack = readResponse(false);
                        // The C line, for example "C0600 2048 report.txt", carries only the base
                        // name; a text reply instead of the ack fails here.
                        if (!StringUtil.isNullOrEmpty(ack)) {
                            throw new ProviderException(1103, "SCP protocol error. " + ack + ".");
                        }
                        // Process events once per 20 units of the keep-alive interval
                        for (int ii = 0; ii < (keepAliveInterval / 20); ++ii) {
                            // Example: the default 20 gives one pump, 100 gives five, and anything
                            // below 20 gives none.
                            owner.doEvents();
                        }
                        owner.updateTimestamp();
                    }
                    // Reached only by falling through from a file in case 1; a resumed step 4
                    // jumps straight to its case label.
                    bytesTransferred = 0;
                    sessionIndex = 4;
                    case 4: {
                        if (!owner.isConnected()) {
                            throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
                        }

                        try {
                            // Consumes at most one pending ack or line without waiting, so a
                            // remote error status ends the upload mid-file.
                            consumeResponse();
                        } catch (ProviderException ex) {
                            throw new ProviderException(ex.getErrorCode(), ex.getMessage());
                        }

                        if (owner.getClosing()) {
                            break;
                        }
                        byte[] chunk = new byte[1024];
                        int read = 0;
                        try {
                            // A read exception is ignored and leaves read at 0.
                            read = pendingFile.stream.read(chunk, 0, chunk.length);
                        } catch (Exception ex) {
                        }

                        // End of stream finishes an entry whose bytes are all sent; ending before
                        // fileSize bytes is an error.
                        if (read < 0) {
                            if (bytesTransferred < fileSize) {
                                throw new ProviderException(1103, "SCP protocol error. Unexpected end of local data.");
                            }
                            read = 0;
                        }
                        // A zero count adds nothing to bytesTransferred, so the entry stays in
                        // step 4 until more data or end of stream.
                        writeData(chunk, 0, read);
                        owner.updateTimestamp();
                        bytesTransferred += read;

                        // With full 1024-byte reads this fires every 256 chunks, 262144 bytes, and
                        // runs a nested step through continueTransfer, which acts only when
                        // enabled is set.
                        if (read > 0 && bytesTransferred % 262144L == 0) {
                            continueTransfer();
                            // If that nested step moved the entry out of step 4, this pass returns
                            // rather than continue with the entry it started with.
                            if (sessionIndex != 4) {
                                return label;
                            }
                        }
                        byte[] chunkData = StringUtil.copyRange(chunk, 0, read);
                        // Example: 512 of 2048 bytes gives 25; a zero-size entry reports -1
                        // instead of dividing by zero.
                        int percent = (fileSize != 0) ? (int)(((double) bytesTransferred / (double) fileSize) * 100.0) : -1;
                        owner.onTransfer(label, 0, pendingFile.localPath, pendingFile.remoteName, pendingFile.remoteDir, bytesTransferred, percent, chunkData);

                        // When all declared bytes are sent: report the end, send the zero byte
                        // that closes the data, and wait for the remote ack, where an error status
                        // throws.
                        if (bytesTransferred >= fileSize) {
                            owner.fireTransferEnd(label, 0, pendingFile.localPath, pendingFile.remoteName, pendingFile.remoteDir);
                            // Send \0
                            sendData(NUL_PACKET);
                            // Read the response for each file
                            readResponse(false);
                            sessionIndex = 5;
                        }
                    }
                }
            } catch (Exception ex) {
                // Failures are recorded, reported once and send the entry to cleanup.
                if (ex instanceof ProviderException) {
                    errorDetail = (ProviderException) ex;
                } else {
                    errorDetail = new ProviderException(ex);
                }
                owner.onError(label, errorDetail.getErrorCode(), errorDetail.getMessage());
                sessionIndex = 5;
            }

            // Cleanup closes the entry's stream when closeStream is set and dequeues the entry.
            if (sessionIndex == 5) {
                if (pendingFile.closeStream) {
                    try {
                        pendingFile.stream.close();
                    } catch (java.io.IOException ex) {
                        // do nothing.
                    }
                }
                pendingFiles.removeElementAt(0);

                // After the last entry, EOF is sent and events are pumped until the channel
                // closes, so the completion code below runs in this same call.
                if (pendingFiles.size() == 0) {
                    // Send EOF
                    sendEof();
                    while (!isClosed()) {
                        owner.doEvents();
                    }
                }
                sessionIndex = 0;
            }
            // With enabled set, each call makes one pass.
            if (enabled) {
                break;
            }
        }
        // Only a closed channel completes the upload: rank and the queue are reset so the next
        // call starts fresh, and with enabled the result goes to onScpUploadComplete.
        shouldFinishNow = enabled;
        previousError = errorDetail;
        completedLabelSet = isClosed();
        if (completedLabelSet) {
            rank = 0;
            pendingFiles = null;
            if (shouldFinishNow) {
                int errorCode = (previousError != null) ? previousError.getErrorCode() : 0;
                String errorMessage = (previousError != null) ? previousError.getMessage() : "";
                owner.onScpUploadComplete(label, errorCode, errorMessage, localPath, remoteFile, remoteDir);
            }
            pushData();
        }
        // Without enabled, a recorded error is thrown to the caller.
        if (!shouldFinishNow && previousError != null) {
            throw previousError;
        }
        return label;
    }

    /**
     * Queues localRoot's contents under remoteRoot in listing order. Matching files become file
     * entries; with recursive, each subdirectory becomes an enter marker, its own contents, then a
     * leave marker, so the sent D and E lines bracket that directory's files.
     */
    private void queueDirectory(String filePattern, String localRoot, String remoteRoot) {
        // An empty root, as from a bare pattern like "*.txt", means the current directory.
        if (localRoot.equals("")) {
            localRoot = ".";
        }
        File dir = null;
        try {
            // The canonical form is used only to list the directory; queued paths keep localRoot
            // as given.
            dir = new File(localRoot).getCanonicalFile();
        } catch (java.io.IOException ex) {
            String err = "Cannot open LocalFile: " + ProviderException.describe(ex);
            owner.onError(label, 303, err);
            return;
        }

        // Process the directory
        String[] files = dir.list();
        // list() returns null when the path is not a directory or an I/O error occurs, and nothing
        // is queued then.
        if (files == null) {
            return;
        }

        for (int ii = 0; ii <  files.length; ii++) {
            String file = files[ii];
            // Example: root "src", entry "a.txt" and remote root "up" give src/a.txt locally with
            // '/' as separator and up/a.txt remotely.
            String localFile = appendSeparator(localRoot, fileSeparator) + file;
            String remoteFile = appendSeparator(remoteRoot, '/') + file;

            try {
                // Without recursive, subdirectories are skipped entirely; the pattern applies only
                // to file names.
                if (new File(localFile).isDirectory()) {
                    // Sub-directory
                    if (recursive) {
                        // Marker that creates the directory on the remote side
                        TransferEntry pendingDirectory = new TransferEntry();

                        pendingDirectory.localPath = localFile;
                        pendingDirectory.remoteName = remoteFile;
                        pendingDirectory.dirName = file;
                        pendingDirectory.enterDirectory = true;
                        pendingFiles.add(pendingDirectory);

                        // Recurses with the same pattern, so nested files must match it too.
                        queueDirectory(filePattern, localFile, remoteFile);

                        // Insert marker on the queue that indicates this directory has been processed
                        pendingDirectory = new TransferEntry();
                        pendingDirectory.localPath = localFile;
                        pendingDirectory.remoteName = remoteFile;
                        pendingDirectory.dirName = file;
                        pendingDirectory.enterDirectory = false;
                        pendingFiles.add(pendingDirectory);
                    }
                } else {
                    // Check the file name against the pattern
                    boolean fileMatch = WildcardMatcher.matchesIgnoreCase(file, filePattern, ('/' != fileSeparator));
                    // The third argument is whether the platform separator differs from '/'.
                    if (fileMatch) {
                        queueFile(localFile, remoteFile);
                    }
                }
            } catch (ProviderException ex) {
                // A 1001 connection error aborts queue building; other errors are reported and the
                // listing continues.
                if (ex.getErrorCode() == 1001) { // CONNECTION_ERROR
                    throw ex;
                } else {
                    owner.onError(label, ex.getErrorCode(), ex.getMessage());
                }
            }
        }
    }

    /**
     * Opens the file now and queues it with its length as the declared size; a file that does not
     * exist or cannot be opened is reported as 305 or 303 and skipped.
     */
    private void queueFile(String localFile, String remoteFile) {
        File file = new File(localFile);
        if (file.exists() == false) {
            owner.onError(label, 305, "Could not open file \"" + localFile + "\".");
            return;
        }
        java.io.FileInputStream inputStream = null;
        try {
            inputStream = new java.io.FileInputStream(localFile);
        } catch (java.io.IOException ex) {
            String err = "Cannot open LocalFile: " + ProviderException.describe(ex);
            owner.onError(label, 303, err);
            return;
        }

        TransferEntry entry = new TransferEntry();
        entry.stream = inputStream;
        entry.localPath = localFile;
        // The remote path splits into the base name for the C line and the parent for events.
        entry.remoteName = baseName(remoteFile);
        entry.remoteDir = parentPath(remoteFile);
        entry.size = file.length();
        // Streams opened here are closed by the cleanup step.
        entry.closeStream = true;
        pendingFiles.add(entry);
    }

    // SCP protocol lines end with a line feed.
    private static final byte[] LINE_END = { '\n' };

    // Sends 0x01 followed by the message and the line terminator
    private void sendLine(String expectValue) {
        // Example: the text "no" goes out as 0x01, 'n', 'o', 0x0A; readResponse maps the same lead
        // byte to 1104.
        ByteBuilder pl = new ByteBuilder();
        pl.appendByte((byte) 0x01);
        pl.append(expectValue);
        pl.append(LINE_END);
        sendData(pl.toBytes());
    }

    // <msgType><message><lf>
    private String readResponse(boolean firstOnly) {
        // Waits for one complete message at the front of buffer: a zero byte returns "", a text
        // line returns its text without the line feed, and a 0x01 or 0x02 line throws 1104 or
        // 1103. With firstOnly it makes one pass, even on a closed channel, and returns "" if
        // nothing is complete.
        String value = "";
        byte status = -1;

        for (; !isClosed() || firstOnly; ) {
            // Events are pumped and the buffer parsed while holding bindingValue, the lock the
            // download cleanup also takes.
            synchronized (bindingValue) {
                owner.doEvents();
                //Check to see if there's anything in the buffer
                if (buffer.length() > 0) {
                    // Check for ack/errors
                    if (buffer.byteAt(0) == (byte) 0x0) {
                        buffer.remove(0, 1);
                        break;
                    } else if (buffer.byteAt(0) == (byte) 0x01 || buffer.byteAt(0) == (byte) 0x02) {
                        int index = buffer.indexOf(LINE_END);
                        // A status line is taken only once its line feed has arrived; until then
                        // the loop pumps again.
                        if (index > 0) {
                            // Read error string
                            String msg = StringUtil.fromBytes(buffer.subBytes(1, index));
                            // The whole line including its line feed is removed before throwing,
                            // so the next read starts at the following message.
                            int errorCode = (buffer.byteAt(0) == (byte) 0x01) ? 1104 : 1103;
                            // REMOVE BYTES FROM BUFFER!!!
                            buffer.remove(0, index + 1);
                            throw new ProviderException(errorCode, msg);
                        }
                    } else {
                        // Scan for the line terminator
                        int index = buffer.indexOf(LINE_END);
                        if (index > 0) {
                            // Return string
                            value = StringUtil.fromBytes(buffer.subBytes(0, index));
                            // REMOVE BYTES FROM BUFFER!!!
                            buffer.remove(0, index + 1);
                            break;
                        }
                    }
                }
            }

            // firstOnly stops after one pass; otherwise a disconnect while waiting is a 1001
            // error.
            if (firstOnly) {
                break;
            } else if (owner != null && !owner.isConnected()) {
                throw new ProviderException(1001, "Encountered error while waiting for packet: server disconnected.");
            }
        }

        return value;
    }

    /**
     * Non-blocking form of readResponse for the upload data loop: consumes at most one complete
     * message, discards a text line and leaves an incomplete one.
     */
    private void consumeResponse() {
        byte status = -1;

        if (buffer.length() > 0) {
            // Check for ack/errors
            if (buffer.byteAt(0) == (byte) 0x0) {
                buffer.remove(0, 1);
            } else if (buffer.byteAt(0) == (byte) 0x01 || buffer.byteAt(0) == (byte) 0x02) {
                int index = buffer.indexOf(LINE_END);
                if (index > 0) {
                    // Read error string
                    String msg = StringUtil.fromBytes(buffer.subBytes(1, index));
                    int errorCode = (buffer.byteAt(0) == (byte) 0x01) ? 1104 : 1103;
                    // REMOVE BYTES FROM BUFFER!!!
                    buffer.remove(0, index + 1);
                    throw new ProviderException(errorCode, msg);
                }
            } else {
                // Scan for the line terminator
                int index = buffer.indexOf(LINE_END);
                if (index > 0) {
                    // REMOVE BYTES FROM BUFFER!!!
                    buffer.remove(0, index + 1);
                }
            }
        }
    }

    /**
     * multi true loads times to send: with preserveTimes both take the file's modification time in
     * seconds, or the current UTC time if the file does not exist, and without it both are 0.
     * multi false applies modTime to a received file.
     */
    private void applyFileTime(String file, boolean multi) {
        if (multi) {
            accessTime = 0;
            modTime = 0;
            if (preserveTimes) {
                if (new File(file).exists()) {
                    // Milliseconds to whole seconds, for example 5,250 ms gives 5.
                    modTime = (int) (new File(file).lastModified() / 1000);
                    accessTime = modTime;
                } else {
                    modTime = (int)(new DateUtil().getUtcMillis()/1000);
                    accessTime = modTime;
                }
            }
        } else {
            try {
                if (preserveTimes) {
                    // The long cast keeps the multiply out of int range: 2,000,000,000 seconds
                    // times 1000 would overflow an int.
                    long millis = (long) modTime * 1000;
                    new File(file).setLastModified(millis);
                }
            } catch (Exception ex) {
                owner.onError(label, 1105, "Failed to set the file time.(file:" + file + ")");
            }
        }
    }

    /**
     * Each incoming data block lands here. During a download's receiving phase it goes to
     * localOutput; otherwise it joins buffer for the protocol readers.
     */
    @Override
    public void onEvent(BinaryPacketBuffer args) {
        byte[] buffer;

        int len;

        buffer = args.readBlob();
        if (rank == 1 && receiving) {
            try {
                // Writes only the bytes still owed to the file: with fileSize 1000, 990 received
                // and a 64-byte block, len is 10 and receiving ends.
                len = (int)Math.min(fileSize - bytesTransferred, (long) buffer.length);
                bytesTransferred += len;
                // Write buffer to the local output
                synchronized (bindingValue) {
                    // Same lock as the cleanup step, so localOutput is not closed during the
                    // write.
                    if (localOutput != null) {
                        localOutput.write(buffer, 0, len);
                    }
                }
                // Notify
                byte[] chunkData = StringUtil.copyRange(buffer, 0, len);
                int percent = (fileSize != 0) ? (int)(((double) bytesTransferred / (double) fileSize) * 100.0) : -1;
                owner.onTransfer(label, 1, localFile, fileName, remoteName, bytesTransferred, percent, chunkData);
                // Check if file is done
                if (bytesTransferred >= fileSize) {
                    receiving = false;
                }
            } catch (java.io.IOException ex) {
                // A write failure is reported as 304, recorded so the download loop's error branch
                // ends the transfer, and stops receiving.
                String err = "Cannot write LocalFile: " + ProviderException.describe(ex);
                owner.onError(label, 304, err);
                errorDetail = new ProviderException(304, err);
                receiving = false;
            }
        } else {
            // Empty blocks are dropped.
            if (buffer.length > 0) {
                this.buffer.appendBytes(buffer);
            }
        }
    }

    /**
     * Seconds to a GMT string in MM/dd/yyyy HH:mm:ss; the long cast avoids int overflow when
     * scaling to milliseconds.
     */
    private String formatTime(int time) {
        DateUtil dt = new DateUtil((long) time * 1000);
        return dt.formatGmt("MM/dd/yyyy HH:mm:ss");
    }

    /**
     * Joins root and components with a trailing separator: "out", [a, b] and '/' give "out/a/b/";
     * an empty root with no components gives "".
     */
    private static String buildPath(String root, Vector pathComponents, char separator) {
        String path = appendSeparator(root, separator);
        for (int ii = 0; ii < pathComponents.size(); ++ii) {
            String component = (String) pathComponents.get(ii);
            path += component + separator;
        }

        return path;
    }

    /**
     * Adds separator unless path already ends in the platform separator or '/': "dir" with '/'
     * gives "dir/", "dir/" stays, and null or empty gives "".
     */
    private static String appendSeparator(String path, char separator) {
        String value = "";
        if (StringUtil.isNullOrEmpty(path)) {
            value = "";
        } else {
            char lastChar = path.charAt(path.length() - 1);
            if ((lastChar == fileSeparator) || (lastChar == '/')) {
                value = path;
            } else {
                value = path + separator;
            }
        }

        return value;
    }

    /**
     * Wraps the value in double quotes when it holds a space or backslash, unless it already
     * starts and ends with one: my dir/a becomes "my dir/a".
     */
    private static String quoteIfNeeded(String value) {
        String result = value;
        if (!StringUtil.isNullOrEmpty(value)) {
            if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                result = value;
            } else if (value.indexOf(' ') >= 0 || value.indexOf('\\') >= 0) {
                result = '"' + value + '"';
            }
        }
        return result;
    }

    /**
     * True only for a non-empty name other than . or .. with neither '/' nor the platform
     * separator.
     */
    private static boolean isPlainName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(fileSeparator) < 0;
    }

    /**
     * '?', '*' and '<' count as wildcards; the same test picks multi mode and the parent remote
     * target.
     */
    private static boolean containsWildcard(String value) {
        for (int ii = 0; ii < value.length(); ++ii) {
            char ch = value.charAt(ii);
            if (ch == '?' || ch == '*' || ch == '<') {
                return true;
            }
        }

        return false;
    }

    /**
     * Index of the later of the last '/' and last '\', or -1 if neither occurs: "a/b\c" gives 3.
     */
    private static int lastSeparatorIndex(String path) {
        int slashIndex = path.lastIndexOf((int) '\\');
        int btIndex = path.lastIndexOf((int) '/');
        if (slashIndex > btIndex) {
            btIndex = slashIndex;
        }

        return btIndex;
    }

    /**
     * Parent of a path: "/data/f.txt" gives "/data", "/f" keeps the root "/", "C:\x" keeps "C:\",
     * and a bare name gives "".
     */
    private static String parentPath(String path) {
        int index = lastSeparatorIndex(path);
        String value;
        if (index == 0) {
            value = path.substring(0, 1);
        } else if (index == -1) {
            value = "";
        } else if ((index > 1) && (path.charAt(index - 1) == ':')) {
            value = path.substring(0, index + 1);
        } else {
            value = path.substring(0, index);
        }

        return value;
    }

    /**
     * Text after the last separator: "/data/f.txt" gives "f.txt", a bare name is returned whole,
     * and a trailing separator gives "".
     */
    private static String baseName(String path) {
        int index = lastSeparatorIndex(path);
        String value;
        if (index == -1) {
            value = path;
        } else {
            value = path.substring(index + 1);
        }

        return value;
    }
}
