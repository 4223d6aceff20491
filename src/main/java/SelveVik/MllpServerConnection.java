package SelveVik;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Receives MLLP-framed data in chunks and runs a four-state scanner over them. The state persists
 * between calls, so one frame may span many fireDataEvent calls.
 */
public class MllpServerConnection extends ClientConnection {
    private String fileName = "";

    private OutputStream outputStream5 = null;

    private ByteArrayBuilder outputBuffer = new ByteArrayBuilder();

    private ProtocolServer logger = null;

    private OutputStream fileStream = null;

    private long deadline = -1L;

    private long bytesReceived = -1L;

    private int state7 = FIND_START_BLOCK_CHARACTER;
    private static final int FIND_START_BLOCK_CHARACTER = 0;
    private static final int FIND_ACK_OR_NTLM_CONNECT = 1;
    private static final int FIND_END_BLOCK_CHARACTER = 2;
    private static final int FIND_EOL_CHARACTER = 3;
    private String status = "";

    private InputStream inputStream = null;

    private byte[] delimiter = EMPTY_BYTES;

    private boolean acked = false;

    private boolean nacked = false;

    private ByteArrayBuilder inputBuffer = new ByteArrayBuilder();

    MllpServerConnection(ProtocolServer server, Socket socket, Object syncObject, String sessionId) {
        super(server, socket, syncObject, sessionId);
        this.logger = server;
    }

    @Override
    public void fireDataEvent(byte[] buffer, boolean eom) {
        // Holding syncObject keeps the parser state and buffers from being changed by two data
        // events at once.
        synchronized (syncObject) {
            super.fireDataEvent(buffer, eom);
            try {
        /*
         * Set the deadline (if a timeout was provided).
         */
                if (this.logger.getReceiveTimeout() > 0) this.setTimeoutSeconds(this.logger.getReceiveTimeout());

                this.handleSocksBindAddress(buffer);
            } catch (Exception e) {
                // Any failure while parsing goes to fireError instead of escaping, so the scanner
                // keeps its current state for the next chunk.
                this.logger.fireError(this.onEnd(), e instanceof ProviderException ? ((ProviderException) e).getErrorCode() : 0, e.getMessage());
            }
            return;
        }
    }

    /**
     * Walks the buffer from the current position, with each state moving the position forward. The
     * loop ends when the position reaches buffer.length.
     */
    private void handleSocksBindAddress(byte[] buffer) throws Exception {
    /*
     * Log the receipt of the data.
     */
        this.logger.logVerbose(this.onEnd(), "Receiving " + buffer.length + " bytes of data.");
    /*
     * Process the buffer.
     */
        int bufferositionBySource = 0;
        while (bufferositionBySource < buffer.length) {
            switch (this.state7) {
                case FIND_START_BLOCK_CHARACTER: {
          /*
           * Search for the start block character.
           */
                    int sbIndex = this.indexOf(buffer, this.logger.getStartBlockChar(), bufferositionBySource);
                    // If the start block is not at the current position, the bytes before it are
                    // logged and dropped. With no start block at all, the whole chunk is dropped.
                    if ((sbIndex != bufferositionBySource)) {
            /*
             * The start block character was not received at the current position. Log an error.
             */
                        byte[] contents = (sbIndex < 0 ? buffer : StringUtil.subArray(buffer, bufferositionBySource, sbIndex - bufferositionBySource));
                        this.logger.fireError(this.onEnd(), 671, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + StringUtil.toHex(contents) + ").");
                        this.logger.logInfo(this.onEnd(), "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + StringUtil.toHex(contents) + ").");
                        if (sbIndex < 0) {
              /*
               * The data contains no start block character. Exit.
               */
                            return;
                        }
                    }
          /*
           * Update the runtime state.
           */
                    this.logger.logVerbose(this.onEnd(), "Received a start block character.");
                    // The counter starts at 0 for each frame; resetFrameState and the initial value use -1
                    // to mean no frame is in progress.
                    this.bytesReceived = 0L;
                    this.outputBuffer.clear();
                    // The position stays on the start block. FIND_ACK_OR_NTLM_CONNECT then tests
                    // four bytes starting with it, and on a data frame it steps past it with the
                    // ++.
                    bufferositionBySource = sbIndex;
                    this.state7 = FIND_ACK_OR_NTLM_CONNECT;
                    break;
                }
                case FIND_ACK_OR_NTLM_CONNECT: {
          /*
           * Read enough of the data to test for the four byte ACK sequence.
           * 
           * If there are not enough bytes in the input (inputBuffer plus buffer), then append the
           * remaining bytes from buffer to the input buffer (so the next call to this method will have
           * enough data to test against) and exit.
           */
                    if ((this.inputBuffer.getLength() + (buffer.length - bufferositionBySource)) < 4) {
                        this.inputBuffer.append(StringUtil.subArray(buffer, bufferositionBySource, buffer.length - bufferositionBySource));
                        bufferositionBySource = buffer.length;

                        break;
          }

          /*
           * There are enough bytes to test for the ACK sequence. See if it resides completely in the
           * inputBuffer.
           */
                    if (this.inputBuffer.getLength() > 0) {
            /*
             * The ACK sequence overlaps both the inputBuffer and buffer. Fill out the inputBuffer and
             * then assign to the buffer. Reset the inputBuffer and the bufferositionBySource.
             */
                        this.inputBuffer.append(StringUtil.subArray(buffer, bufferositionBySource, buffer.length - bufferositionBySource));
                        // From here, buffer refers to the joined bytes and no longer to the
                        // caller's array, so later states index into the joined data.
                        buffer = this.inputBuffer.toByteArray();
                        this.inputBuffer.clear();
                        bufferositionBySource = 0;
          }

          /*
           * Check for the ACK sequence.
           */
                    byte[] ackSequence = StringUtil.subArray(buffer, bufferositionBySource, 4);
                    // The ACK is the four bytes start block, ack char, end block, EOL. It
                    // completes a frame by itself and adds no data.
                    if (StringUtil.arrayEquals(ackSequence, this.getAckSequence())) {
            /*
             * An ACK sequence was received. Update the runtime state and then search for the next
             * start block character.
             */
                        this.acked = true;
                        this.state7 = FIND_START_BLOCK_CHARACTER;
                        this.logger.setHostFlag(this.onEnd(), true);
                        bufferositionBySource += 4;
                        break;
                    }

                    if (StringUtil.arrayEquals(ackSequence, this.sendNtlmConnect())) {
            /*
             * A NAK sequence was received. Update the runtime state and then search for the next
             * start block character.
             */
                        this.nacked = true;
                        this.state7 = FIND_START_BLOCK_CHARACTER;
                        this.logger.setHostFlag(this.onEnd(), false);
                        bufferositionBySource += 4;
                        break;
                    }
          /*
           * Neither an ACK sequence nor an NAK sequence was received. Search for the end block character.
           */
                    this.logger.notifyTransferEnd(this.onEnd());
                    if (this.getFileName().length() > 0) {
                        this.fileStream = new FileOutputStream(this.getFileName());
                    }
                    // Steps only past the start block, so the three bytes already compared are
                    // read again as message data.
                    bufferositionBySource++;
                    this.state7 = FIND_END_BLOCK_CHARACTER;
                    break;
                }
                case FIND_END_BLOCK_CHARACTER: {
          /*
           * Search for the end block character.
           */
                    int ebIndex = this.indexOf(buffer, this.logger.getEndBlockChar(), bufferositionBySource);
                    // With no end block in this chunk, everything left is data and the state stays
                    // the same. The next chunk continues the same frame.
                    int length = (ebIndex < 0 ? buffer.length - bufferositionBySource : ebIndex - bufferositionBySource);
                    byte[] content = StringUtil.subArray(buffer, bufferositionBySource, length);
                    this.bytesReceived += length;
                    this.logger.logVerbose(this.onEnd(), "Received " + length + " bytes of data.");
                    this.logger.notifyDataBlock(this.onEnd(), this.bytesReceived, content);
                    // The eom flag is true only when the end block was found, which lets writeData
                    // close a per-message file.
                    this.writeData(content, ebIndex >= 0);
                    if (ebIndex >= 0) {
            /*
             * The end block character was found. Update the runtime state.
             */
                        this.logger.logVerbose(this.onEnd(), "Received an end block character.");
                        this.state7 = FIND_EOL_CHARACTER;
          }
                    // Moves past the end block. If the end block was the last byte,
                    // FIND_EOL_CHARACTER runs on the next chunk.
                    bufferositionBySource = (ebIndex >= 0 ? ebIndex + 1 : buffer.length);
                    break;
                }
                case FIND_EOL_CHARACTER: {
          /*
           * Test for the EOL character, log an error (if necessary).
           */
                    boolean success[] = { true };
                    // The position is always inside buffer here because the loop checks it. A
                    // wrong byte is not consumed, so it is scanned again for a start block.
                    if (buffer[bufferositionBySource] != this.logger.getEolChar()) {
            /*
             * An EOL character was not found. Log an error.
             */
                        this.logger.fireError(this.onEnd(), 671, "An EOL character was not received immediately after the end block character.");
                        this.logger.logInfo(this.onEnd(), "An EOL character was not received immediately after the end block character.");
                        // A one-element array is used so that setHostFlags receives the result as
                        // an array.
                        success = new boolean[] { false };
                    } else {
            /*
             * Log an informational message.
             */
                        this.logger.logVerbose(this.onEnd(), "Received an EOL character.");
                        bufferositionBySource++;
          }

          /*
           * Send the ACK or NAK sequence when the MLLP version 2 protocol is in use.
           */
                    this.logger.notifyNullValue(this.onEnd());
                    // A reply is sent only under version 2. Otherwise the result is only logged,
                    // and the state still returns to the start.
                    if (this.logger.isModeTwo()) {
                        this.logger.setHostFlags(this.onEnd(), success);
                        if (success[0]) {
                            this.logger.logInfo(this.onEnd(), "MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
                            this.sendData(this.getAckSequence());
                        } else {
                            this.logger.logInfo(this.onEnd(), "MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
                            this.sendData(this.sendNtlmConnect());
                        }
          }

          /*
           * Update the runtime state.
           */
                    this.logger.logInfo(this.onEnd(), "Received data successfully.");
                    this.state7 = FIND_START_BLOCK_CHARACTER;
                    break;
                }
            }
        }
    /*
     * Reset the deadline when no message is in progress.
     */
        if (this.state7 == FIND_START_BLOCK_CHARACTER) this.deadline = -1;
    }

    /**
     * Output goes to only one sink, in this order: the output stream, then the open file, then the
     * in-memory outputBuffer.
     */
    private void writeData(byte buffer[], boolean eom) throws Exception {
    /*
     * If an output stream has been provided, then use it.
     */
        if (this.getOutputStream() != null) {
      /*
       * Write the data to the output stream.
       */
            this.logger.logInfo(this.onEnd(), "Writing received data to the output stream.");
            this.getOutputStream().write(buffer);
        }
    /*
     * If a FileOutputStream has been provided, then use it.
     */
        else if (this.fileStream != null) {
            try {
        /*
         * Write the data to the file.
         */
                this.logger.logInfo(this.onEnd(), "Writing received data to the output file \"" + this.getFileName() + "\").");
                this.fileStream.write(buffer);
            } catch (Exception e) {
        /*
         * Close the file (if possible) and throw the exception.
         */
                try {
                    this.fileStream.close();
                } catch (Exception e2) {
                } finally {
                    this.fileStream = null;
                }
                throw e;
            } finally {
        /*
         * If the end of the message was reached, then close the open file (if possible).
         */
                if (eom && this.fileStream != null) {
                    try {
                        this.fileStream.close();
                    } catch (Exception e) {
                    } finally {
                        this.fileStream = null;
                    }
                }
            }
        }
    /*
     * Otherwise the data is saved to the output buffer.
     */
        else {
      /*
       * Write the data to the output buffer.
       */
            this.logger.logInfo(this.onEnd(), "Writing received data to OutputData.");
            this.outputBuffer.append(buffer);
        }
    }

    /**
     * Does not clear inputBuffer, outputBuffer or the acked and nacked flags.
     */
    public void resetFrameState() {
    /*
     * Reset the delay and runtime state.
     */
        this.deadline = -1;
        this.bytesReceived = -1;
        this.state7 = FIND_START_BLOCK_CHARACTER;
    }

    @Override
    public void fireProtocolEvent(int pEvent, String pMessage) {
        super.fireProtocolEvent(pEvent, pMessage);
    /*
     * Close the output stream (if possible).
     */
        if (this.state7 != FIND_START_BLOCK_CHARACTER && this.fileStream != null) {
            this.logger.fireError(this.onEnd(), 672, "A network interruption forced the closure of the file stream.");
            try {
                this.fileStream.close();
            } catch (Exception e) {
            } finally {
                this.fileStream = null;
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public OutputStream getOutputStream() {
        return outputStream5;
    }

    public long getDeadline() {
        return this.deadline;
    }

    public void setTimeoutSeconds(long seconds) {
        // The deadline is an absolute time in milliseconds. For example, 30 seconds means now plus
        // 30000 ms.
        this.deadline = System.currentTimeMillis() + (seconds * 1000);
    }

    /**
     * Returns the first index at or after the given start, or -1 for a null or empty buffer or a
     * start past the end.
     */
    private int indexOf(byte[] buffer, byte b, int bufferositionBySource) {
    /*
     * Test for the trivial cases.
     */
        if ((buffer == null) || (buffer.length == 0) || (bufferositionBySource >= buffer.length)) return -1;
    /*
     * Find the byte in the byte array.
     */
        for (int i = bufferositionBySource; i < buffer.length; i++) {
            if (buffer[i] == b) return i;
        }
    /*
     * The value was not found.
     */
        return -1;
    }

    private byte[] getAckSequence() {
    /*
     * Return an initialized ACK sequence.
     */
        return new byte[] { this.logger.getStartBlockChar(), this.logger.getAckChar(), this.logger.getEndBlockChar(), this.logger.getEolChar() };
    }

    private byte[] sendNtlmConnect() {
    /*
     * Return an initialized NAK sequence.
     */
        return new byte[] { this.logger.getStartBlockChar(), this.logger.getNakChar(), this.logger.getEndBlockChar(), this.logger.getEolChar() };
    }
}
