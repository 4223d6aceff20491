/*
 * Runs one transfer connection for an FtpSession. open either listens for a single incoming socket
 * or connects out, then starts a worker thread that runs sendNegotiateConnect while holding
 * syncObject. The integer state4 drives the transfer: setPendingData, resume and
 * fireConnectionEvent move it toward 5 (sending) or 7 (receiving). In state 5 the worker streams
 * inputStream or pendingData2, and in state 7 onDataReceived writes incoming data to
 * outputStream2. Progress, status and log messages go back to listener3, and destroy clears that
 * reference so nothing reaches the session afterwards.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class DiConnection
    extends TcpServer
{
    /**
     * Owning session. Every callback forwards to it while it is non-null. destroy sets it to null,
     * which also ends the worker loop and makes later destroy calls do nothing.
     */
    private FtpSession listener3 = null;
    /**
     * In-memory payload that the worker sends instead of inputStream when it is non-null. It is
     * cleared after one send.
     */
    private byte[] pendingData2 = null;
    private InputStream inputStream = null;
    private OutputStream outputStream2 = null;
    private boolean listenMode = true;
    private boolean modeZEnabled = false;
    /**
     * ModeZ level. The default 7 gives compressor level (int)(7/9.0*6.0) = (int)4.67 = 4.
     */
    private int modeZLevel = 7;
    private Compressor compressor = null;
    private Thread worker = null;
    /**
     * Transfer state: 0 idle, 1 opened, 2 registered, 3 connected with no transfer chosen, 4 and 6
     * a send or receive requested before connecting, 5 sending, 7 receiving, 8 finished. A request
     * and the connect event can arrive in either order, so each pair records which came first.
     */
    private int state4 = 0;
    /**
     * Byte count reported with each progress block. The worker seeds it from offset, so a resumed
     * transfer counts on from there.
     */
    private long bytesTransferred = 0;
    private long offset = 0;
    /**
     * Last error code, with 0 meaning none. It decides whether onDataReceived stops the transfer
     * and is passed to onStatus at the end.
     */
    private int errorCode = 0;
    private String errorMessage = "";

    /**
     * Starts in multi-line mode with empty send bytes and a 65536-byte buffer, which the send loop
     * also uses as its chunk size.
     */
    public DiConnection(FtpSession event, Object connectionId)
    {
        super(connectionId);
        this.listener3 = event;
        this.setSingleLineMode(false);
        this.setSendBytes(EMPTY_BYTES);
        this.setBufferSize(65536);
    }

    public void setModeZEnabled(boolean value)
    {
        this.modeZEnabled = value;
        if (value)
        {
            this.compressor = new Compressor();
            // Example: level 9 gives (int)(9/9.0*6.0) = 6, and level 1 gives (int)0.67 = 0.
            this.compressor.setLevel((int)((double)this.modeZLevel/9.0*6.0));
            this.setSingleLineMode(false);
            this.setSendBytes(EMPTY_BYTES);
        }
        else if (this.compressor != null)
        {
            // Both the send loop and onDataReceived test compressor for null, so dropping it here
            // turns compression off in both directions.
            this.compressor.close();
            this.compressor = null;
        }
    }

    public int getModeZLevel()
    {
        return this.modeZLevel;
    }

    /**
     * Stores the ModeZ level and rescales it on a live compressor
     * using the same 0..6 mapping as setModeZEnabled.
     */
    public void setModeZLevel(int value)
    {
        this.modeZLevel = value;
        if (this.compressor != null)
        {
            this.compressor.setLevel((int)((double)this.modeZLevel/9.0*6.0));
        }
    }

    public long getOffset()
    {
        return this.offset;
    }

    public void setOffset(long value)
    {
        this.offset = value;
    }

    /**
     * Starts the worker, so it must run before setPendingData or resume can lead to a transfer.
     * The thread is created first but started only after listening or the outgoing connect has
     * been set up without throwing.
     */
    public void open(boolean listen)
    {
        this.listenMode = listen;
        this.state4 = 1;
        try
        {
            this.worker = AbstractStore.newThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DiConnection.this.sendNegotiateConnect();
                }
            });

            this.worker.setDaemon(useDaemonThreads);
            if (listenMode)
            {
                // Auto flush stays off until receiving begins; sendNtlmConnect turns it on then.
                this.setAutoFlush(false);
                this.setListening(true);
            }
            else
            {
                this.setAutoFlush(false);
                // Outgoing connect instead of listening. Success or failure is later handled in
                // fireConnectionEvent.
                this.doConnect(true, false);
            }

            this.worker.start();
        }
        catch (ProviderException ex)
        {
            // Drops the thread that never started, so a later open begins clean.
            this.worker = null;
            throw ex;
        }
    }

    /**
     * Queues a payload. If the connection is already up (state 3), the worker sends it on its next
     * pass (state 5). Otherwise state 4 waits for fireConnectionEvent to move it to 5.
     */
    public void setPendingData(byte[] data)
    {
        this.pendingData2 = data;
        this.state4 = this.state4 != 3 ? 4 : 5;
    }

    /**
     * Requests receiving. From state 3 it goes straight to 7 and starts now. Otherwise state 6
     * waits for fireConnectionEvent to promote it to 7.
     */
    public void resume()
    {
        this.state4 = this.state4 != 3 ? 6 : 7;
        if (this.state4 == 7)
        {
            this.sendNtlmConnect();
        }
    }

    public void destroy()
    {
        // Tears down once; the listener3 check turns repeat calls into no-ops. State 8 is set
        // before disconnecting so the worker loop ends. Each stream is closed with errors ignored
        // and then dropped even if closing failed.
        if (this.listener3 != null)
        {
            this.logDebug("Destroying the DI immediately. Closing input and output stream.");
            if (this.isListening())
            {
                this.setListening(false);
                this.logDebug("Destroying the DI immediately. Stop listening for DI.");
            }

            this.listener3 = null;
            this.state4 = 8;
            this.disconnectQuietly();
            if (this.inputStream != null)
            {
                try { this.inputStream.close(); }
                catch (Exception ex) { }
                finally
                {
                    this.inputStream = null;
                }
            }

            if (this.outputStream2 != null)
            {
                try { this.outputStream2.close(); }
                catch (Exception ex1) { }
                finally
                {
                    this.outputStream2 = null;
                }
            }
        }
    }

    public boolean isIdle()
    {
        return this.state4 == 0;
    }

    public boolean isActive()
    {
        // True after registration or connection but before a send or receive has been chosen.
        return this.state4 == 3 || this.state4 == 2;
    }

    public boolean isSending()
    {
        return this.state4 == 5;
    }

    public void setInputStream(InputStream local)
    {
        this.inputStream = local;
    }

    public void setOutputStream(OutputStream local)
    {
        this.outputStream2 = local;
    }

    @Override
    void onSslError(ProviderException ex)
    {
        super.onSslError(ex);
        // Only a null exception wakes threads waiting on syncObject, after which this thread waits
        // on it with argument 1.
        if (ex == null)
        {
            synchronized(this.syncObject)
            {
                HashtableUtil.signal(this.syncObject);
                HashtableUtil.waitLock(this.syncObject, 1);
            }
        }
    }

    @Override
    public void setException(Exception ex)
    {
        // A null exception is ignored; others go to the session while it is attached.
        if (ex != null)
        {
            if (this.listener3 != null)
            {
                this.listener3.setException(ex);
            }
        }
    }

    @Override
    protected boolean hasConnectionSlot()
    {
        // An incoming socket is taken only while no connection exists.
        return !isConnected();
    }

    @Override
    protected boolean handleConnection(Socket socket)
    {
        this.logDebug("Begin registerSocket");

        String utf = HashtableUtil.remoteHostOf(socket);

        // If the peer address equals the session's local host but not its remote host, an active
        // session's remote host is recorded instead of the peer's. Every other case records the
        // peer address.
        if (utf.equals(this.listener3.getLocalHost()) && !utf.equals(this.listener3.getRemoteHost()))
        {
            if (this.listener3.isActive())
            {
                this.setRemoteHost(this.listener3.getRemoteHost());
            }
            else
            {
                this.setRemoteHost(utf);
            }
        }
        else
        {
            this.setRemoteHost(utf);
        }

        this.toSocksAddress(HashtableUtil.remoteHostOf(socket) + ":" + HashtableUtil.remotePortOf(socket));
        // Stops listening: the data channel takes this one connection only.
        this.shutdown(false);
        // The accepted socket is attached and then connected with the same doConnect arguments
        // that the outgoing path in open uses.
        this.connection.attachSocket(socket);
        this.doConnect(true, false);

        this.logDebug("End registerSocket");
        return true;
    }

    protected void onRegistered(Object state)
    {
        // Registered state, for which isActive reports true.
        this.state4 = 2;
    }

    @Override
    public void fireConnectionEvent(int state, String info)
    {
        // State 0 means success. A pending receive (6) becomes 7, a pending send (4) becomes 5,
        // and anything else becomes 3 to wait for setPendingData or resume. Any other state marks
        // the transfer finished (8).
        if (state == 0)
        {
            if (this.state4 == 6)
            {
                this.state4 = 7;
            }
            else if (this.state4 == 4)
            {
                this.state4 = 5;
            }
            else
            {
                this.state4 = 3;
            }

            this.toSocksAddress("DI connected.");
            if (this.state4 == 7)
            {
                this.sendNtlmConnect();
            }

            synchronized(this.syncObject)
            {
                // Wakes any thread waiting on syncObject for the connection to come up.
                HashtableUtil.signal(this.syncObject);
            }
        }
        else
        {
            this.toSocksAddress("DI failed to connect. " + info);
            this.state4 = 8;
        }
    }

    @Override
    public void fireProtocolEvent(int state, String info)
    {
        // The compressor is released first. Then a receive in progress closes its file and reports
        // completion with the current errorCode, which is 0 if nothing failed.
        if (this.compressor != null)
        {
            this.compressor.close();
            this.compressor = null;
        }

        if (this.state4 == 7)
        {
            try
            {
                if (this.outputStream2 != null)
                {
                    this.outputStream2.close();
                }
            }
            catch (IOException ex)
            {
                this.logMessage(305, "Filed to close receiving file stream.");
            }

            this.outputStream2 = null;
            // Reported before destroy, because destroy clears listener3 and onStatus would then be
            // dropped.
            this.onStatus(0, this.errorCode, this.errorMessage);
        }

        this.state4 = 8;
        this.toSocksAddress("DI disconnected.");
        this.destroy();
        synchronized(this.syncObject)
        {
            HashtableUtil.signal(this.syncObject);
        }
    }

    @Override
    public void onDataReceived(byte[] data, boolean lastSegement)
    {
        // Data counts only while receiving; in any other state it is ignored.
        if (this.state4 == 7)
        {
            if (this.compressor != null)
            {
                data = this.compressor.decompress(data, 0, data.length);
            }

            // Counts decompressed bytes, the same bytes that are written to the file.
            this.bytesTransferred += data.length;

            try
            {
                this.outputStream2.write(data, 0, data.length);
                this.onDataBlock(0, this.bytesTransferred, data);
            }
            catch (IOException ex)
            {
                String msg = "Can't write to LocalFile: " + ProviderException.describe(ex);
                this.errorCode = 206;
                this.errorMessage = "Error on receiving data: " + msg;
                this.logMessage(this.errorCode, this.errorMessage);
            }
            finally
            {
                // A non-zero errorCode ends the receive: the file is closed, completion is
                // reported with direction 0 while listener3 is still set, and then destroy runs.
                if (this.errorCode != 0)
                {
                    try
                    {
                        this.outputStream2.close();
                    }
                    catch (IOException ex1)
                    {
                        this.logMessage(305, "Filed to close receiving file stream.");
                    }

                    this.outputStream2 = null;
                    this.onStatus(0, this.errorCode, this.errorMessage);
                    this.destroy();
                }
            }
        }
    }

    @Override
    public void logMessage(int msg, String param)
    {
        if (this.listener3 != null)
        {
            this.listener3.logDataInfo(this, msg, param);
        }
    }

    @Override
    public void onTimeout(int state)
    {
        super.onTimeout(state);
        if (this.listener3 != null)
        {
            this.listener3.onDataStatus(this, state);
        }
    }

    @Override
    public void onTlsStatus(String message)
    {
        if (this.listener3 != null)
        {
            this.listener3.logDataMessage(this, message);
        }
    }

    public void onStatusDetail(int state, String status, String info)
    {
        if (this.listener3 != null)
        {
            this.listener3.logDataEvent(this, state, status, info);
        }
    }

    public void onTransferStart(int value)
    {
        if (this.listener3 != null)
        {
            this.listener3.notifyDataEvent(value);
        }
    }

    public void onDataBlock(int state, long bytes, byte[] data)
    {
        if (this.listener3 != null)
        {
            this.listener3.notifyDataBlock(state, bytes, data);
        }
    }

    public void onStatus(int state, int errCode, String message)
    {
        // The first argument gives the direction: the worker passes 1 for sending and 0 for
        // receiving.
        if (this.listener3 != null)
        {
            this.listener3.onDataComplete(state, errCode, message);
        }
    }

    private void toSocksAddress(String msg)
    {
        // Reports at level 2 tagged "Verb"; logDebug below uses level 3 tagged "Debug".
        this.onStatusDetail(2, msg, "Verb");
    }

    private void logDebug(String msg)
    {
        this.onStatusDetail(3, msg, "Debug");
    }

    /**
     * Begins receiving: announces it, tells the session a transfer began with direction 0, and
     * turns auto flush on.
     */
    private void sendNtlmConnect()
    {
        this.toSocksAddress("DI starting to receive data.");
        if (this.compressor != null)
        {
            this.logDebug("DI ModeZ enabled for receiving file. ModeZLevel = " + this.getModeZLevel());
        }

        this.onTransferStart(0);
        this.setAutoFlush(true);
    }

    /**
     * Worker body. It holds syncObject for its whole run and loops until state 8, until listener3
     * is cleared or until the session disconnects. It waits in processEvents(100) between checks.
     */
    private void sendNegotiateConnect()
    {
        synchronized (this.syncObject)
        {
            this.logDebug("DI starting connection...");

            if (this.offset > 0)
            {
                // Example: with offset 1000, a first 65536-byte chunk reports 66536 transferred.
                this.bytesTransferred = this.offset;
            }

            do
            {
                switch (this.state4)
                {
                    // Sending: pendingData2 takes precedence over inputStream, and with neither
                    // set yet the loop keeps polling.
                    case 5:
                        if (this.pendingData2 == null)
                        {
                            if (this.inputStream != null)
                            {
                                // Error fields are cleared so the finally block reports only this
                                // transfer's outcome.
                                this.errorCode = 0;
                                this.errorMessage = "";

                                try
                                {
                                    // Chunk size is the buffer size, falling back to 65536 when
                                    // the buffer size is 0.
                                    byte[] data = new byte[this.getBufferSize() == 0 ? 65536 : this.getBufferSize()];
                                    int count = 0;
                                    this.onTransferStart(1);
                                    this.toSocksAddress("DI starting to send file.");
                                    if (this.compressor != null)
                                    {
                                        this.logDebug("DI ModeZ enabled for sending file. ModeZLevel = " + this.getModeZLevel());
                                    }

                                    // Stops at end of stream (read not positive), when destroy has
                                    // cleared inputStream, or when the connection drops.
                                    while (this.inputStream != null && (count = this.inputStream.read(data, 0, data.length)) > 0 && this.isConnected())
                                    {
                                        if (this.compressor != null)
                                        {
                                            // The compressed chunk is sent from its own array,
                                            // so the read buffer keeps its full size.
                                            byte[] cdata = this.compressor.compressChunk(data, 0, count);
                                            this.sendBytes(cdata, 0, cdata.length);
                                        }
                                        else
                                        {
                                            this.sendBytes(data, 0, count);
                                        }

                                        // Progress counts the uncompressed bytes read from the
                                        // file, not the bytes sent.
                                        this.bytesTransferred += count;
                                        this.onDataBlock(1, this.bytesTransferred, EMPTY_BYTES);
                                    }
                                }
                                catch (ProviderException ex)
                                {
                                    // Keeps the first error already recorded.
                                    if (this.errorCode == 0)
                                    {
                                        this.errorCode = ex.getErrorCode();
                                        this.errorMessage = ex.getMessage();
                                    }
                                }
                                catch (IOException ex1)
                                {
                                    this.errorCode = 303;
                                    this.errorMessage = "Could not read LocalFile: " + ProviderException.describe(ex1);
                                }
                                catch (Exception ex2)
                                {
                                    this.errorCode = 204;
                                    this.errorMessage = "Could not read LocalFile: " + ProviderException.describe(ex2);
                                }
                                finally
                                {
                                    // Runs on success and on failure. The file is closed,
                                    // completion is reported with direction 1 before destroy
                                    // clears listener3, and destroy sets state 8 to end the loop.
                                    if (this.errorCode != 0)
                                    {
                                        this.logMessage(this.errorCode, this.errorMessage);
                                    }

                                    this.toSocksAddress("DI finished sending file." + (this.errorCode == 0 ? "" : "Error: " + this.errorMessage));

                                    try
                                    {
                                        if (this.inputStream != null)
                                        {
                                            this.inputStream.close();
                                        }
                                    }
                                    catch (IOException ex3)
                                    {
                                        this.logMessage(305, "Failed to close sending file stream.");
                                    }

                                    this.inputStream = null;
                                    this.onStatus(1, this.errorCode, this.errorMessage);
                                    this.destroy();
                                }
                            }
                            else
                            {
                                this.processEvents(100);
                            }
                        }
                        else
                        {
                            // The payload is sent once, compressed when ModeZ is on. It is then
                            // cleared and the connection destroyed whether or not the send failed.
                            // No onStatus is reported on this path.
                            try
                            {
                                this.toSocksAddress("DI starting to send data. data is " + this.pendingData2.length + " bytes");
                                this.logDebug("DI send data:\r\n" + StringUtil.fromBytes(this.pendingData2));
                                if (this.compressor != null)
                                {
                                    this.logDebug("DI ModeZ enabled for sending data. ModeZLevel = " + this.getModeZLevel());
                                    byte[] cdata = this.compressor.compressChunk(this.pendingData2, 0, this.pendingData2.length);
                                    this.sendBytes(cdata, 0, cdata.length);
                                }
                                else
                                {
                                    this.sendBytes(this.pendingData2, 0, this.pendingData2.length);
                                }

                                this.logDebug("DI finished sending data.");
                            }
                            catch (Exception ex4)
                            {
                                this.errorCode = 204;
                                this.errorMessage = "Error on sending data: " + ProviderException.describe(ex4);
                                this.logMessage(this.errorCode, this.errorMessage);
                            }
                            finally
                            {
                                this.pendingData2 = null;
                                this.destroy();
                            }
                        }
                    break;
                    case 7:
                        // Receiving is driven by onDataReceived and fireProtocolEvent; the worker
                        // only pumps events until the state leaves 7.
                        while (this.state4 == 7)
                        {
                            this.processEvents(100);
                        }
                    break;
                    // State 8 ends the loop through the while condition below.
                    case 8:
                    break;
                    default:
                        this.processEvents(100);
                    break;
                }
            }
            while (this.state4 != 8 && this.listener3 != null && this.listener3.isConnected());

            // The loop ended without reaching state 8, so the session went away. Error 211 is
            // recorded, and if a send (4 or 5) or a receive (6 or 7) was requested, completion is
            // reported with the matching direction.
            if (this.state4 != 8)
            {
                this.errorCode = 211;
                this.errorMessage = "PI disconnected";
                if (this.state4 >= 4 && this.state4 <= 7)
                {
                    this.onStatus(this.state4 == 4 || this.state4 == 5 ? 1 : 0, this.errorCode, this.errorMessage);
                }
            }

            this.toSocksAddress("DI exit.");
            // Final reset: worker, state and offset return to their starting values, so isIdle
            // reports true again and open can start over.
            this.destroy();
            this.worker = null;
            this.state4 = 0;
            this.offset = 0;
        }
    }
}
