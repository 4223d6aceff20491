/*
 * Bridges one reliable-UDP server connection to a PortForwardTcpClient transport. Bytes handed to
 * onDataDelivered are queued in pendingIn and sent through the transport by flushIn. Bytes handed
 * to writeBytes are queued in pendingOut and sent over RUDP by flushOut. flushQueues, run on each
 * timeout, drains the fuller queue first and does nothing while isConnecting is true. Each queue's
 * backlog is held near maxBuffer by switching setAcceptData off and on, and error code 0x87 counts
 * as a partial send rather than a failure.
 */
package SelveVik;

class PortForwardConnection extends RudpServerConnection
{
    private ByteBuilder pendingOut = new ByteBuilder();
    private ByteBuilder pendingIn = new ByteBuilder();
    /**
     * Backlog size in bytes beyond which accepting data is switched off; 0x1000000 is 16 MB.
     */
    private int maxBuffer = 0x1000000;//16MB
    // 0: the RUDP sends do not block (they run on the server's receive thread); a WOULDBLOCK
    // (0x87) is absorbed in flushIn/flushOut.
    private int timeout = 0;
    /**
     * Prevents flushIn from re-entering itself while a send is in progress.
     */
    private boolean flushing = false;
    private boolean autoFlush = true;
    private boolean connected = false;
    private PortForwardTcpClient transport = null;

    public PortForwardConnection(Object trInfo, Object remBefore1, RudpServer stream, String id)
    {
        super(trInfo, remBefore1, stream, id);
        this.transport = new PortForwardTcpClient(this, trInfo, remBefore1);
        this.connected = true;
    }

    /** The RUDP connection is open (connected at the reliable-UDP level). */
    private boolean isOpen()
    {
        return super.isConnected();
    }

    public void applyOption(String name, int value)
    {
        transport.connectTo(name, value);
    }

    @Override
    public int getTimeout()
    {
        return timeout;
    }

    @Override
    public void setTimeout(int value)
    {
        timeout = value;
    }

    /**
     * True while the forward is being set up: until PortForwarder has started the transport's
     * connect (setConnecting(false)), then while the transport is still connecting. Not
     * RudpConnection's isConnected, which the sweep reads.
     */
    public boolean isConnecting()
    {
        return connected || transport.isConnecting();
    }

    public void setConnecting(boolean value)
    {
        connected = value;
    }

    public boolean isSecure()
    {
        return transport.isSslEnabled();
    }

    public void setAutoFlush(boolean value)
    {
        autoFlush = value;
    }

    private void appendIn(byte[] data)
    {
        synchronized (pendingIn)
        {
            pendingIn.append(data);
        }
    }

    private void appendOut(byte[] data)
    {
        synchronized (pendingOut)
        {
            pendingOut.append(data);
            // Wakes any thread waiting on pendingOut's monitor for new output.
            HashtableUtil.notifyLock(pendingOut);
        }
    }

    protected void flushIn()
    {
        if (flushing)
        {
            return;
        }

        if (isOpen() == true && autoFlush)
        {
            flushing = true;
            int size = 0;
            byte[] sendBody = null;

            synchronized (pendingIn)
            {
                // Copies the queue under the lock, so the send below runs without holding it and
                // appends can continue meanwhile.
                sendBody = pendingIn.toByteArray();
            }

            size = sendBody.length;

            try
            {
                if (sendBody != null && sendBody.length > 0)
                {
                    transport.sendData(sendBody);
                }
            }
            catch (ProtocolException e)
            {
                // Only code 0x87 is absorbed. It also turns automatic flushing off, and the count
                // from getSentOffset is then taken as the number of bytes sent.
                if (e.getErrorCode() != 0x87)
                {
                    throw e;
                }
                autoFlush = false;
                size = getSentOffset();
            }
            finally
            {
                flushing = false;
            }

            synchronized (pendingIn)
            {
                // Removes only the bytes counted as sent, so data appended after the copy stays
                // queued. Example: 100 bytes are copied and 40 are counted after a block, leaving
                // 60 at the front.
                if (size == pendingIn.size())
                {
                    pendingIn.clear();
                }
                else
                {
                    pendingIn.remove(0, size);
                }
            }

            // Accepting data stays on only while the input backlog is below maxBuffer.
            notifyReady(pendingIn.size() < maxBuffer);
        }
    }

    // Sends all data in the pendingOut queue to client
    protected void flushOut()
    {
        if (isWritable() == false)
        {
            return;
        }

        byte[] sendBody = null;
        int size = -1;

        synchronized (pendingOut)
        {
            sendBody = pendingOut.toByteArray();
            size = sendBody.length;
        }

        try
        {
            if (sendBody != null && sendBody.length > 0)
            {
                deliverData(sendBody);
            }
        }
        catch (ProtocolException e)
        {
            if (e.getErrorCode() != 0x87)
            {
                throw e;
            }
            size = getSentOffset();
        }

        if (size > 0)
        {
            synchronized (pendingOut)
            {
                pendingOut.remove(0, size);
            }
        }

        // Turns accepting data back on once the output backlog has fallen below maxBuffer.
        if (pendingOut.size() < maxBuffer && isOpen() == true && isAcceptData() == false)
        {
            setAcceptData(true);
        }
    }

    public void flushQueues()
    {
        // Nothing moves while the forward is still being set up.
        if (isConnecting())
        {
            return;
        }

        // The longer queue is flushed first; on a tie, output goes first.
        if (pendingIn.size() > pendingOut.size())
        {
            flushIn();
            flushOut();
        }
        else
        {
            flushOut();
            flushIn();
        }
    }

    @Override
    public void onDataDelivered(byte[] data)
    {
        // Data is queued if either side is still connected and is dropped otherwise.
        if (isOpen() || transport.isConnected())
        {
            appendIn(data);
            notifyReady(pendingIn.size() < maxBuffer);
        }
    }

    public boolean isInputEmpty()
    {
        return pendingIn.size() == 0;
    }

    public void writeBytes(byte[] bytes, boolean async)
    {
        if (isOpen() == false)
        {
            return;
        }
        appendOut(bytes);
        // Stops accepting data once the output backlog exceeds maxBuffer; flushOut turns it back
        // on after draining.
        if (pendingOut.size() > maxBuffer && isOpen() == true && isAcceptData() == true)
        {
            setAcceptData(false);
        }
    }

    @Override
    public void close()
    {
        // Restores automatic flushing before closing, undoing the switch-off made after a
        // would-block error.
        setAutoFlush(true);
        super.close();
    }

    protected void notifyReady(boolean set)
    {
        setAcceptData(set);
    }

    protected void deliverData(byte[] data)
    {
        // RUDP's reliable send (sendData is the plain datagram send, which has no socket here).
        sendBytes(data);
    }

    @Override
    public void onTimeout(int readed)
    {
        super.onTimeout(readed);
        flushQueues();
    }

    public void onError(ProviderException e)
    {
        // Any provider error requests a disconnect; the exception itself is not inspected.
        requestDisconnect();
    }
}
