/*
 * Sends commands, text and file or stream contents over the client connection, and collects
 * terminator-delimited replies into response. Outgoing bytes all pass through sendRange, which
 * writes either to a supplied OutputStream or to the connection. Incoming data arrives through
 * fireDataEvent, is kept in buffer and is split at the bytes returned by getSendBytes. Callers
 * send and then call readResponse, which pumps doEvents until a reply is set or the connection
 * drops. Received payloads go through writeRangeWithSuffix to outputStream or to the file that
 * openOutputFile opened, and closeOutput releases both.
 */
package SelveVik;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class SocketBase extends SecureTcpClient {
   protected static final byte[] SPACE_BYTES = StringUtil.getBytes(" ");

   protected static final byte[] DASH_BYTES = StringUtil.getBytes("-");

   /**
    * Received bytes not yet turned into a reply; findResponseEnd removes each consumed reply and
    * its terminator from the front.
    */
   protected ByteBuilder buffer;

   /**
    * Last complete reply text; readResponse clears it to null and then waits until fireDataEvent
    * or findResponseEnd sets it.
    */
   protected String response;

   protected InputStream inputStream;

   protected String inputFileName;

   protected String outputFileName;

   /**
    * Decides what openOutputFile does when the file cannot be opened: 0 throws, 1 passes the error
    * to reportError, and any other value ignores it.
    */
   protected int errorMode;

   protected OutputStream outputStream;

   /**
    * Set only by openOutputFile; writeRangeWithSuffix uses it only when outputStream is null.
    */
   private RandomAccessFile outputFile;

   protected int timeout;

   /**
    * Running count of bytes reported through fireRawEvent to onData; it starts at zero and nothing
    * here resets it.
    */
   long totalBytes;

   protected ProgressTracker[] progress;

   /**
    * Compared with the remote port in updateProtocolMode; it stays 0 unless a subclass assigns it.
    */
   int defaultPort;

   SocketBase(Object syncObj, Object authInfo) {
      this(syncObj, null, authInfo);
   }

   SocketBase(Object syncObj, Socket clientSocket, Object authInfo) {
      super(syncObj, clientSocket, authInfo);
      buffer = new ByteBuilder();
      response = null;
      inputStream = null;
      inputFileName = "";
      outputFileName = "";
      errorMode = 0;
      outputStream = null;
      outputFile = null;
      totalBytes = 0L;
      progress = new ProgressTracker[] {
         new ProgressTracker(),
         new ProgressTracker()
      };
      defaultPort = 0;
      // The super. call reaches the base class setter, whereas the setTimeout declared below only
      // stores the local timeout field.
      super.setTimeout(60);
      setSingleLineMode(true);
   }

   @Override
   void updateProtocolMode() {
      protocolMode = getSslMode();
      // When getSslMode gives 0, the mode becomes 2 if the remote port equals defaultPort and 1
      // otherwise; with defaultPort 0 and remote port 21 it is 1.
      if (protocolMode == 0) {
         protocolMode = getRemotePort() == defaultPort ? 2 : 1;
      }
   }

   public int getTimeout() {
      return timeout;
   }

   public void setTimeout(int value) {
      timeout = value;
   }

   public String getOutputFileName() {
      return outputFileName;
   }

   public void setOutputFileName(String fileName) {
      outputFileName = StringUtil.nullToEmpty(fileName);
      // A non-empty file name drops any output stream, so hasTarget and later writes use the file;
      // an empty or null name leaves the stream in place.
      if (outputFileName.length() != 0) {
         outputStream = null;
      }
   }

   public OutputStream getOutputStream() {
      return outputStream;
   }

   public void setOutputStream(OutputStream stream) {
      outputStream = stream;
   }

   public void setInputFileName(String name) {
      inputFileName = StringUtil.nullToEmpty(name);
      // A non-empty name drops any input stream, so sendSource then reads the named file instead.
      if (inputFileName.length() != 0) {
         inputStream = null;
      }
   }

   public void setInputStream(InputStream stream) {
      inputStream = stream;
   }

   @Override
   void resetMasterThread() {
      super.resetMasterThread();
      handshakeState = 1;
   }

   void sendAndReceive(byte[] data) throws ProviderException {
      writeAll(data, 1);
      readResponse();
   }

   void sendCommand(String command, String endStr) throws ProviderException {
      sendCommandParts(command, null, endStr);
   }

   void sendCommandParts(String command, String param, String endStr) throws ProviderException {
      if (command != null) {
         // The parameter is joined after one space only when it is non-empty; command "X", param
         // "1" and endStr "\r\n" send "X 1\r\n". A null command sends nothing, but a reply is
         // still read.
         if (param != null && param.length() > 0) {
            command += " " + param;
         }

         sendText(command + endStr);
      }

      readResponse();
   }

   void sendTextWithMode(String text, int maskMode) throws ProviderException {
      writeAll(Base64Util.toBytes(text), maskMode);
   }

   void sendText(String text) throws ProviderException {
      sendTextTo(text, (OutputStream)null);
   }

   void sendTextTo(String text, OutputStream target) throws ProviderException {
      sendBytesTo(Base64Util.toBytes(text), 1, target);
   }

   void sendBytes(byte[] data) throws ProviderException {
      writeAll(data, 1);
   }

   @Override
   void writeAll(byte[] data, int maskMode) throws ProviderException {
      sendRange(data, 0, data.length, maskMode, null);
   }

   void sendBytesTo(byte[] data, int maskMode, OutputStream target) throws ProviderException {
      sendRange(data, 0, data.length, maskMode, target);
   }

   void sendRange(byte[] data, int offset, int length, int protocol, OutputStream target) throws ProviderException {
      // With a target stream the data goes there, and the raw-data event fires only when protocol
      // is not 1; otherwise the bytes are handed to writeRange on the connection. IOExceptions
      // from the target become ProviderException 304.
      if (target != null) {
         try {
            target.write(data, offset, length);
            if (protocol != 1) {
               fireRawEvent(length, data);
            }
         } catch (IOException e) {
            throw new ProviderException(304, e.getMessage());
         }
      } else {
         writeRange(data, offset, length, protocol);
      }
   }

   void ensureConnected() throws ProviderException {
      // The lock on syncObject serialises callers, and the method returns at once if already
      // connected. Before connecting it turns off auto flush and discards any stale received
      // bytes.
      synchronized(syncObject) {
         if (isConnected()) {
            return;
         }

         setAutoFlush(false);
         buffer.reset();
         doConnect(true, true);
      }
   }

   /**
    * Keeps the headers up to the first empty line, including the CRLF that ends the last header. A
    * blank line is appended first so the search always succeeds: "A: 1\r\nB: 2" becomes "A:
    * 1\r\nB: 2\r\n", and "A: 1\r\n\r\nbody" becomes "A: 1\r\n". A trailing lone CR gets "\n\r\n"
    * so that it completes the line. Null or empty input gives "".
    */
   protected static String trimHeaders(String headers) {
      if (headers != null && headers.length() != 0) {
         if (headers.endsWith("\r")) {
            headers = headers + "\n" + "\r\n";
         } else {
            headers = headers + "\r\n" + "\r\n";
         }

         headers = headers.substring(0, headers.indexOf("\r\n" + "\r\n") + 2);
         return headers;
      } else {
         return "";
      }
   }

   /**
    * Runs the challenge through AuthBuffer step 1 and keys HMAC-MD5 with the password bytes over
    * that output. It writes the hash as lowercase hex, then passes "username digest" through step
    * 2. Each byte is padded to two digits, so 0x0A gives "0a" and a 16-byte hash gives 32
    * characters.
    */
   byte[] buildCramResponse(byte[] challenge, String username, String password) throws ProviderException {
      AuthBuffer parser = new AuthBuffer(null, syncObject);
      parser.setMode(1);
      parser.setInput(challenge);
      parser.process(1);
      byte[] hash = CipherEngine.hmac("hmacmd5", StringUtil.encodeString(password), parser.getOutput());
      String digest = "";

      for(int i = 0; i < hash.length; ++i) {
         String hexChar = StringUtil.toHex(hash[i] & 255).toLowerCase();
         if (hexChar.length() == 1) {
            hexChar = "0" + hexChar;
         }

         digest = digest + hexChar;
      }

      parser.setInput(StringUtil.encodeString(username + " " + digest));
      parser.process(2);
      return parser.getOutput();
   }

   protected boolean hasTarget() {
      return outputStream != null || outputFileName.length() != 0;
   }

   /**
    * For a stream this is only what available() reports, or 0 if that fails. For a file name it is
    * the file length, and a missing file throws 303. With neither it is 0.
    */
   protected long getAvailableBytes() {
      if (inputStream != null) {
         try {
            return inputStream.available();
         } catch (Exception e) {
            return 0L;
         }
      } else if (inputFileName != null && inputFileName.length() > 0) {
         File f = new File(inputFileName);
         if (!f.exists()) {
            throw new ProviderException(303, "Specified file does not exist.");
         } else {
            return f.length();
         }
      } else {
         return 0L;
      }
   }

   protected void openOutputFile(long size) throws ProviderException {
      try {
         outputFile = tools.openRandomAccessFile(outputFileName, size);
      } catch (IOException e) {
         ProviderException ex = new ProviderException(304, "Cannot open/write file \"" + outputFileName + "\".");
         switch (errorMode) {
            case 0:
               throw ex;
            // Case 1 falls through to the empty default, so after reportError the method returns
            // and outputFile stays unchanged.
            case 1:
               reportError(ex);
            default:
         }
      }

   }

   protected void writeWithSuffix(byte[] data, byte[] suffix) throws ProviderException {
      writeRangeWithSuffix(data, 0, data.length, suffix);
   }

   protected void writeRangeWithSuffix(byte[] data, int offset, int length, byte[] suffix) throws ProviderException {
      // The stream takes precedence over the file, and the suffix is written only when non-empty.
      // On a write failure the outputs are closed before the 304 is thrown. With neither output
      // set, nothing is written.
      if (outputStream != null) {
         try {
            outputStream.write(data, offset, length);
            if (suffix.length > 0) {
               outputStream.write(suffix);
            }
         } catch (IOException e) {
            closeOutput();
            throw new ProviderException(304, "Cannot write to local stream.");
         }
      } else if (outputFile != null) {
         try {
            outputFile.write(data, offset, length);
            if (suffix.length > 0) {
               outputFile.write(suffix);
            }
         } catch (IOException e) {
            closeOutput();
            throw new ProviderException(304, "Cannot write file \"" + outputFileName + "\".");
         }
      }

   }

   protected void closeOutput() {
      // The stream is closed and cleared only while connected; otherwise its reference is kept.
      // Close errors are ignored, and outputFile is cleared even when its close fails.
      if (outputStream != null && isConnected()) {
         try {
            outputStream.close();
         } catch (IOException e) {
         } finally {
            outputStream = null;
         }
      }

      if (outputFile != null) {
         try {
            outputFile.close();
         } catch (IOException e) {
            return;
         } finally {
            outputFile = null;
         }

      }
   }

   protected void sendSource(String fileName, int mode, int errorMode, boolean line, OutputStream target) throws ProviderException {
      // A caller-supplied input stream wins; only without one is the named file opened.
      if (inputStream == null) {
         sendFile(fileName, mode, errorMode, line, target);
      } else {
         sendStream(inputStream, mode, errorMode, line, target);
      }

   }

   protected void sendFile(String fileName, int mode, int errorMode, boolean line, OutputStream target) throws ProviderException {
      InputStream inStream = null;

      try {
         inStream = new BufferedInputStream(new FileInputStream(fileName));
         // This tests the errorMode parameter, which shadows the field; a value of 1 wraps the
         // file in DotStuffingInputStream.
         if (errorMode == 1) {
            inStream = new DotStuffingInputStream(inStream);
         }

         sendStream(inStream, mode, errorMode, line, target);
      } catch (IOException e) {
         throw new ProviderException(303, "Cannot open file \"" + fileName + "\".");
      } finally {
         // If opening failed, inStream is still null, and the exception raised here is swallowed.
         try {
            inStream.close();
         } catch (Exception e) {
         }

      }

   }

   protected void sendStream(InputStream in, int mode, int errorMode, boolean line, OutputStream target) throws ProviderException {
      try {
         if (line) {
            sendLines(new BufferedReader(new InputStreamReader(in)), mode, target);
         } else {
            sendBinary(in, mode, target);
         }
      } finally {
         // The stream is closed unless it is the caller-supplied inputStream and the connection
         // has dropped.
         if (inputStream == null || isConnected()) {
            try {
               in.close();
            } catch (Exception e) {
            }
         }

      }

   }

   private void sendLines(BufferedReader reader, int maskMode, OutputStream target) throws ProviderException {
      try {
         String line;
         // Each line is sent with CRLF whatever its original ending, and doEvents runs under
         // syncObject between lines.
         while((line = reader.readLine()) != null) {
            sendBytesTo(Base64Util.toBytes(line), maskMode, target);
            sendBytesTo(CRLF_BYTES, maskMode, target);
            synchronized(syncObject) {
               doEvents();
            }
         }

      } catch (IOException e) {
         throw new ProviderException(305, "Could not read from file.");
      }
   }

   private void sendBinary(InputStream in, int sendMask, OutputStream target) throws ProviderException {
      // The chunk size comes from getOutBufferSize and falls back to 65536 when that is 0.
      byte[] buffer = new byte[getOutBufferSize() == 0 ? 65536 : getOutBufferSize()];

      while(true) {
         int read;
         try {
            read = in.read(buffer, 0, buffer.length);
         } catch (IOException e) {
            throw new ProviderException(305, e.getMessage());
         }

         if (read == -1) {
            return;
         }

         sendRange(buffer, 0, read, sendMask, target);
      }
   }

   boolean tryReadBufferedResponse() {
      return findResponseEnd(true);
   }

   boolean findResponseEnd(boolean consume) {
      int index = -1;
      int delimLen = 0;
      // An empty terminator means no reply is ever found. With terminator CRLF and buffer "250
      // OK\r\n220", consuming sets response to "250 OK" and leaves "220".
      byte[] terminator = getSendBytes();
      if (terminator.length > 0) {
         index = buffer.indexOf(terminator);
         delimLen = terminator.length;
      }

      if (index != -1 && consume) {
         response = toText(buffer.getBuffer(), 0, index);
         buffer.removeRange(0, index + delimLen);
      }

      return index != -1;
   }

   void readResponse() throws ProviderException {
      checkException();
      response = null;
      // A complete reply that is already buffered returns at once, without pumping events.
      if (buffer.length() > 0 && tryReadBufferedResponse()) {
         return;
      }

      setAutoFlush(true);

      while(true) {
         setReadLength(0);

         // Loops on doEvents until fireDataEvent sets response. If the connection closes first, it
         // throws the stored exception, or 32000 when there is none. The outer loop runs only
         // once.
         while(response == null) {
            if (!isConnected()) {
               throw exception == null ? new ProviderException(32000, "Connection closed.") : exception;
            }

            doEvents();
         }

         return;
      }
   }

   protected String toText(byte[] data, int offset, int length) {
      return StringUtil.fromBytes(data, offset, length);
   }

   @Override
   public void fireDataEvent(byte[] data, boolean endOfMessage) {
      // A whole message arriving on an empty buffer becomes the reply directly. Otherwise it is
      // buffered, and an end-of-message appends the terminator so the buffer can be split.
      if (buffer.length() == 0 && endOfMessage) {
         response = toText(data, 0, data.length);
      } else {
         buffer.put(data);
         if (endOfMessage) {
            buffer.append(StringUtil.copyBytes(getSendBytes()));
         }

         if (!tryReadBufferedResponse()) {
            return;
         }
      }

      // Reached only once a reply has been set.
      setAutoFlush(false);
   }

   @Override
   public void fireRawEvent(int length, byte[] data) {
      // Bytes are counted and reported only while no exception is stored.
      if (exception == null) {
         totalBytes += length;
         onData(0, totalBytes, data);
      }
   }

   @Override
   public void logMessage(int severity, String message) {
   }

   public void onEvent(int type, String message) {
   }

   public void onStatus(int status) {
   }

   public void onData(int direction, long totalBytes, byte[] data) {
   }

   public void onProgress(int percentComplete) {
   }
}
