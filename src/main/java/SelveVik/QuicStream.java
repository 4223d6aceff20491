/*
 * Keeps the send and receive state of one QUIC stream. write() copies data into sendBuffer, capped
 * by getSendableBytes(). nextFrame() hands out frames, retransmissions first, and records each in
 * sentFrames by offset until onFrameAcked() drops it or requeueFrame() moves it back to
 * pendingFrames. StreamFlowControl counts the bytes in flight, while bufferedBytes counts written
 * bytes not yet acknowledged. Incoming StreamFrames go into receiveBuffer, and the low two bits of
 * the stream id decide which side may send.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

public class QuicStream extends CloneableBase
{
	private long streamId;
	private int direction;
	private boolean closed;
	private int written;
	private boolean sawData;
	private boolean blocked;
	private ChunkBuffer sendBuffer;
	private Vector pendingFrames;
	private Hashtable sentFrames;
	private int bufferedBytes;
	private long sendOffset;
	private boolean stopSending;
	private boolean finSet;
	private StreamBuffer receiveBuffer;
	private boolean dirty;
	private boolean finReceived;
	private long finalSize;
	private StreamFlowControl flowControl;
	private QuicConnection connection;

	public QuicStream(QuicConnection conn, long streamId)
	{
		super();
		this.streamId = 0L;
		this.direction = 0;
		this.closed = false;
		this.written = 0;
		this.sawData = false;
		this.blocked = false;
		this.sendBuffer = new ChunkBuffer();
		this.pendingFrames = new Vector();
		this.sentFrames = new Hashtable();
		this.bufferedBytes = 0;
		this.sendOffset = 0L;
		this.stopSending = false;
		this.finSet = false;
		this.receiveBuffer = new StreamBuffer();
		this.dirty = false;
		this.finReceived = false;
		this.finalSize = 0L;
		this.flowControl = null;
		this.connection = null;
		// The low two bits give the stream type: 0 and 1 are bidirectional, 2 is client-initiated
		// and 3 server-initiated unidirectional, as the messages in checkWritable show.
		this.direction = (int)(streamId & 3L);
		this.streamId = streamId;
		this.connection = conn;
		QuicTransportParameters params = conn.getTls().getTransportParameters();
		long peerRemoteStreamWindow = params.initialMaxStreamDataUni;
		// A bidirectional stream this endpoint opened (type 0 on a client, 1 on a server) takes
		// the peer's BidiRemote limit, one the peer opened takes BidiLocal, and unidirectional
		// streams keep the Uni limit. For example, a server on stream 4 (type 0) uses BidiLocal.
		if (this.direction == 0 || this.direction == 1)
			peerRemoteStreamWindow = (((this.direction == 0 && conn.isClient()
					|| this.direction == 1 && !conn.isClient()) ? ((long) params.initialMaxStreamDataBidiRemote)
							: ((long) params.initialMaxStreamDataBidiLocal)));
		this.flowControl = new StreamFlowControl(conn, this.streamId, conn.getInitialStreamWindow(),
				conn.getInitialConnectionWindow(), peerRemoteStreamWindow);
	}
	
	public int write(byte[] data, int offset, int length, boolean fin)
	{
		this.checkWritable();
		// Takes at most getSendableBytes() bytes. When less than length fits, the part that fits
		// stays buffered and the call still throws, so the caller reads getWrittenCount() and
		// retries only the rest. blocked is set only when the connection has no pending writes.
		this.written = (int)Math.min((long)length, this.getSendableBytes());
		if (this.written>0)
			this.sendBuffer.append(data, offset, this.written);
		this.bufferedBytes += this.written;
		if (this.written<length)
		{
			this.blocked = this.connection.getPendingWriteCount()==0;
			throw new QuicException(135, "Operation would block.");
		}
		this.sawData = true;
		// FIN is recorded only when the whole write fits; nextFrame adds it once the send buffer
		// drains.
		this.finSet = fin;
		return this.written;
	}
	public byte[] receiveFrame(StreamFrame frame)
	{
		this.sawData = true;
		this.finReceived = this.finReceived || frame.isFinished();
		// A frame without an offset field is taken to start at 0.
		long offset = frame.hasOffset() ? frame.offset : 0;
		// append reports -1 for data already received and 1 for data beyond a gap; both cases are
		// only logged, and the bytes now readable in order are returned.
		switch(this.receiveBuffer.append(offset, frame.data))
		{
		case -1:
			this.connection.logDebug("Duplicated Stream Frame received: stream id: " + 
					frame.streamId + ", offset: " + offset + ", expected offset: " + this.receiveBuffer.getOffset());
			break;
		case 1:
			this.connection.logDebug("Out of order Stream Frame received: stream id: " + 
					frame.streamId + ", offset: " + offset + ", expected offset: " + this.receiveBuffer.getOffset());
		}
		return this.receiveBuffer.getPending();
	}
	public void onStopSending(StopSendingFrame frame)
	{
		// Drops all unsent and unacknowledged data; stopSending then makes any later write throw.
		this.sendBuffer = new ChunkBuffer();
		this.pendingFrames.clear();
		this.sentFrames.clear();
		this.bufferedBytes = 0;
		this.stopSending = true;
	}
	public void onResetStream(ResetStreamFrame frame)
	{
		this.receiveBuffer.reset();
		this.dirty = true;
	}
	public void closeWithSize(long size)
	{
		this.dirty = true;
		this.stopSending = true;
		this.closed = true;
		this.finalSize = size;
	}
	public StreamFrame nextFrame(int max)
	{
		if (this.isClosed() || !this.hasSendData())
			return null;
		// Caps the frame size at the stream's flow-control window; for example, max 1200 with 500
		// bytes of window left gives frames of at most 500 bytes.
		if (max>this.flowControl.getAvailableWindow())
			max = (int)this.flowControl.getAvailableWindow();
		StreamFrame result = null;
		if (this.pendingFrames.size()>0)
		{
			// A requeued frame is resent whole, at its original offset, and only if it fits in
			// max. The first one that fits is taken, so a large frame can wait while smaller ones
			// go out.
			for (int i=0; i<this.pendingFrames.size(); i++)
			{
				StreamFrame tmp = (StreamFrame)this.pendingFrames.get(i);
				if (max>=tmp.data.length)
				{
					this.pendingFrames.removeElementAt(i);
					result = tmp;
					break;
				}
			}
		}
		if (result==null&&this.sendBuffer.available()>0)
		{
			byte[] data = this.sendBuffer.read(max);
			result = new StreamFrame(this.streamId, this.sendOffset, data.length, data, false);
			this.sendOffset += (long)data.length;
		}
		if (result!=null)
		{
			// Sent bytes count against the window until requeueFrame subtracts them again;
			// acknowledgement leaves this count unchanged.
			this.flowControl.addBytesSent(result.data.length);
			MapUtil.put(this.sentFrames, Long.valueOf(result.offset), result);
		}
		// FIN goes only on the frame ending at the send offset, once the send buffer is empty.
		if (result!=null&&this.finSet&&this.sendBuffer.available()==0
				&&result.offset+(long)result.data.length==this.sendOffset)
			result.setFinished(true);
		return result;
	}
	public boolean hasSendData()
	{
		return this.sendBuffer.available()>0 || this.pendingFrames.size()>0;
	}
	/**
	 * Unsent bytes: what remains in sendBuffer plus the data of every requeued frame.
	 */
	public int getPendingBytes()
	{
		int sz = this.sendBuffer.available();
		if (this.pendingFrames.size()>0)
		{
			for (int i=0; i<this.pendingFrames.size(); i++)
				sz += ((StreamFrame)this.pendingFrames.get(i)).data.length;
		}
		return sz;
	}
	public Vector buildControlFrames()
	{
		Vector result = new Vector();
		if (this.isSendable())
		{
			// With no final size, the send side is ended by an empty FIN frame at the current send
			// offset; otherwise it is reset with finalSize.
			if (this.finalSize==0L)
				result.add(new StreamFrame(this.streamId, this.sendOffset, 0, CryptoConfigBase.EMPTY_BYTES, true));
			else
				result.add(new ResetStreamFrame(this.streamId, this.finalSize, this.sendOffset));
		}
		if (this.isReceivable())
			result.add(new StopSendingFrame(this.streamId, this.finalSize));
		return result;
	}
	/**
	 * Frees buffer room for write(); if an earlier write was refused with blocked set, the
	 * connection is told the stream can take data again.
	 */
	public void onFrameAcked(StreamFrame frame)
	{
		this.sentFrames.remove(Long.valueOf(frame.offset));
		this.bufferedBytes -= frame.data.length;
		if (this.blocked)
		{
			this.blocked = false;
			this.connection.onStreamReady(this.streamId);
		}
	}
	/**
	 * Moves a lost frame back for retransmission and returns its bytes to the flow-control window;
	 * it stays counted in bufferedBytes until it is acknowledged.
	 */
	public void requeueFrame(StreamFrame frame)
	{
		this.sentFrames.remove(Long.valueOf(frame.offset));
		this.pendingFrames.add(frame);
		this.flowControl.addBytesSent(-1*frame.data.length);
	}
	public StreamFlowControl getFlowController()
	{
		return this.flowControl;
	}
	/**
	 * False once FIN has been queued; otherwise tells whether this endpoint may send on this
	 * stream type.
	 */
	private boolean isSendable()
	{
		if (this.finSet)
			return false;
		if (this.direction==0||this.direction==1)
			return true;
		if (this.direction==2)
			return this.connection.isClient();
		if (this.direction==3)
			return !this.connection.isClient();
		return false;
	}
	private boolean isReceivable()
	{
		if (this.direction==0||this.direction==1)
			return true;
		if (this.direction==2)
			return !this.connection.isClient();
		if (this.direction==3)
			return this.connection.isClient();
		return false;
	}
	private void checkWritable()
	{
		if (this.closed)
			throw new QuicException(1003, "Cannot write to a closed stream");
		if (this.stopSending)
			throw new QuicException(1003, "Cannot write to a stop sending stream");
		switch(this.direction)
		{
		case 2:
			if (!this.connection.isClient())
				throw new QuicException(1003, "Server cannot write to a Client-Initiated Unidirectional Stream");
			break;
		case 3:
			if (this.connection.isClient())
				throw new QuicException(1003, "Client cannot write to a Server-Initiated Unidirectional Stream");
		}
	}
	public long getSendableBytes()
	{
		long stream_window = this.flowControl.getAvailableWindow();
		int buffered = this.getPendingBytes();
		// Limits written but unacknowledged data to 1 MiB (1<<20 = 1048576 bytes) per stream.
		int conn_buffer = (1<<20)-this.bufferedBytes;
		// Example: stream window 1000, connection window 800, 300 bytes pending and nothing
		// unacknowledged give min(1000, 800) - 300 = 500, then min(500, 1048576) = 500; a negative
		// result becomes 0.
		long result = Math.min(Math.min(stream_window, this.connection.getAvailableWindow())-((long)buffered), (long)conn_buffer);
		return Math.max(result, 0L);
	}

	/**
	 * Creates only the buffers and collections; the connection and flow control stay null.
	 */
	public QuicStream()
	{
		super();
		this.sendBuffer = new ChunkBuffer();
		this.pendingFrames = new Vector();
		this.sentFrames = new Hashtable();
		this.receiveBuffer = new StreamBuffer();
	}
	
	public long getStreamId() {
		return streamId;
	}

	public int getDirection() {
		return direction;
	}
	
	public int getWrittenCount() {
		return written;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean canWrite()
	{
		// Nothing can be written before the connection has started, whatever the windows allow.
		if (!connection.isStarted())
			return false; 

		return getSendableBytes() > 0;
	}
	
	public boolean hasReceivedData() 
	{
		return sawData;
	}
		
	public boolean hasBufferedData() {
		return bufferedBytes > 0;
	}
	public boolean isFinReceived() {
		return finReceived;
	}
}
