/*
 * Drives an HTTP/3 exchange over the QUIC layer it extends, on behalf of one HttpClient.
 * setConnected(true) resets per-connection state, connects, and opens our control, QPACK encoder
 * and QPACK decoder streams; setConnected(false) disconnects. Requests go out through newStreamId,
 * buildRequestHeaders, sendHeaders and sendBody, with field sections encoded by the shared
 * QpackCodec. Incoming bytes arrive in onStreamData, are buffered per stream in pendingBodies, and
 * are routed by stream role either to QPACK instruction handling or to handleFrame. handleFrame
 * turns frames into client events: 0 for each header pair, 1 after the headers, 2 for data, and 3
 * when the response looks complete.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Http3Connection extends QuicConnection
{
	private HttpClient client = null;
	private QpackCodec qpack = null;
	/**
	 * Stream IDs of the six unidirectional streams, ours and the peer's; -1 means not yet opened.
	 * streamName and onStreamData compare incoming IDs against these fields to find a stream's
	 * role.
	 */
	private long controlStreamId = -1;
	private long peerControlStreamId = -1;
	private long encoderStreamId = -1;
	private long peerEncoderStreamId = -1;
	private long decoderStreamId = -1;
	private long peerDecoderStreamId = -1;
	/**
	 * Maps a peer push stream's ID to the push ID read after its type byte; being a key here makes
	 * onStreamData parse frames on that stream.
	 */
	private Hashtable<Long, Long> streamPushIds = new Hashtable<Long, Long>();
	/**
	 * Also sent as the push ID of the MAX_PUSH_ID frame in stopSender, and that frame is sent only
	 * while this value is positive.
	 */
	private long maxHeaderListSize = Integer.MAX_VALUE;
	private long maxTableCapacity = 1048576;
	private long blockedStreams = 10;
	private long goAwayId = -1;
	private Vector<String> pendingHeaders = new Vector<String>();
	/**
	 * Per-stream receive buffers: a stream gets one on its first data and later chunks are
	 * appended to it. A non-empty buffer makes shouldAcknowledge return false.
	 */
	private Hashtable<Long, VarIntBuffer> pendingBodies = new Hashtable<Long, VarIntBuffer>();
	/**
	 * Request streams opened by newStreamId, with each ID stored as both key and value.
	 */
	private Hashtable<Long, Long> requestStreams = new Hashtable<Long, Long>();
	/**
	 * Last content-length seen in a response header block, or -1; shouldAcknowledge compares it
	 * with the client's transferred byte count.
	 */
	private long contentLength = -1;
	/**
	 * When true, sendPendingFrame passes the client's log level to the QUIC layer; otherwise QUIC
	 * logging gets level 0.
	 */
	private boolean closing = false;
	/**
	 * Passed to the QUIC layer as its version in sendPendingFrame.
	 */
	private long initialSetting = 1;
	
	public Http3Connection( HttpClient client )
	{
		super(null, client.getSyncObject()); 
		this.client = client;
		initialize();
	}

	public long getMaxHeaderListSize()
	{
		return maxHeaderListSize;
	}

	public boolean startSender() 
	{
		return this.closing;
	}
	
	public void setClosing ( boolean value ) 
	{
		this.closing = value;
	}

	@Override
	public void setConnected(boolean waitData) 
	{
		// true runs the full connection setup in stopSender; false tears the connection down
		// through senderLoop.
		if ( waitData ) 
		{
			stopSender();
		} 
		else 
		{
			senderLoop();
		}
	}
	
	public void stopSender()
	{
		// Starts from fresh state, with a new QPACK codec and every stream ID and table cleared,
		// so a reconnect does not match data against IDs from the previous connection.
		sendPendingFrame();
		
		getConfigValueByName( "ConnectionTimeout=" + client.getConnectionTimeout() );
       
		setTimeout(client.getTimeout());
		// Streams are opened only after connect returns.
		connect( client.getRemoteHost(), client.getRemotePort() );
		
		// The control stream gets the stream-type varint 0 (type argument of sendFrames), then
		// SETTINGS with our QPACK limits and, when the header-list limit is positive, MAX_PUSH_ID,
		// all queued as one write.
		controlStreamId = openUnidirectionalStream();
		Vector<Http3Frame> frames = new Vector<Http3Frame>();
		Http3Settings settingsFrame = new Http3Settings();
		settingsFrame.setQpackMaxTableCapacity(maxTableCapacity);
		settingsFrame.setQpackMaxBlockedStreams(blockedStreams);
		frames.add(settingsFrame);
		if ( getMaxHeaderListSize() > 0 ) 
		{
			MaxPushIdFrame mpf = new MaxPushIdFrame();
			mpf.setPushId( getMaxHeaderListSize() );
			frames.add(mpf);
		}
		sendFrames(controlStreamId, frames, 0, false);
		encoderStreamId = openUnidirectionalStream();
		// Each QPACK stream begins with its one-byte stream type, 2 for encoder and 3 for decoder,
		// the same values onStreamData recognises on the peer's streams.
		writeStream( encoderStreamId, new byte[] { 2 }, 0, 1 );
		decoderStreamId = openUnidirectionalStream();
        writeStream(decoderStreamId, new byte[] { 3 }, 0, 1);
        log(3, "Open Our Encoder Stream(id=" + encoderStreamId + ")", "Info");
        log(3, "Open Our Decoder Stream(id=" + decoderStreamId + ")", "Info");
        // Our own limits go to the codec with true; the peer's arrive later through SETTINGS in
        // handleFrame and are applied with false.
        qpack.setLimits(true, maxTableCapacity, blockedStreams );
	}
	
	public void senderLoop()
	{
        disconnect();
	}
    
    /**
     * Returns a flat list of alternating names and values, the four pseudo-headers first and then
     * the client's headers. :authority omits the port when it equals the scheme's default: port
     * 443 with https gives just the host, port 8443 gives host:8443. Any scheme other than https
     * takes 80 as its default.
     */
    public Vector<String> buildRequestHeaders( String protocol, String verb, String path ) 
    {
    	Vector<String> result = new Vector<String>();
    	result.add(":method");
    	result.add(verb.toUpperCase());
    	result.add(":scheme");
    	result.add(protocol);
    	result.add(":path");
    	result.add(path);
    	result.add(":authority");
    	int defaultPort = (protocol.toLowerCase().equals("https") ? 443 : 80);
    	result.add(client.getRemoteHost() + (client.getRemotePort() == defaultPort ? "" : ":" + client.getRemotePort()) );
    	// Client headers arrive as CRLF-separated lines. Lines without a colon are dropped, names
    	// and values are trimmed, and Host and Connection are skipped in any letter case, since
    	// :authority already carries the host.
    	String[] lines = StringUtil.split(client.buildHeaders(verb), "\r\n");
    	for ( int i = 0; i < lines.length; i++ ) 
    	{
    		String s = lines[i];
    		int p = s.indexOf(":");
    		if ( p >= 0 ) 
    		{
    			String name = s.substring( 0, p ).trim();
        		String value = s.substring( p + 1 ).trim();
        		if ( name.equalsIgnoreCase( "Host" ) || name.equalsIgnoreCase( "Connection" )  ) 
        		{
        			continue;
        		}
        		result.add( name );
    			result.add( value );
    		}
    	}
    	return result;
    }
    
    /**
     * Registering the ID is what makes onStreamData parse frames on this stream and streamName
     * call it a request stream.
     */
    public long newStreamId() 
    {
    	long streamId = openBidirectionalStream();
    	HashtableUtil.put(requestStreams,  Long.valueOf( streamId ), Long.valueOf( streamId ) );
    	return streamId;
    }
    
    /**
     * Encoder instructions produced while encoding are written to our encoder stream before the
     * HEADERS frame is queued, so the peer's decoder can have the table state that the field
     * section refers to.
     */
    public void sendHeaders( long streamId, Vector<String> headers, boolean fin ) 
    {
    	BinaryPacketBuffer headerData = new BinaryPacketBuffer();
    	BinaryPacketBuffer instData = new BinaryPacketBuffer();
    	qpack.encodeHeaders(headers, instData, headerData);
    	if ( instData.getLimit() > 0 ) 
    	{
    		writeStream( encoderStreamId, instData.toByteArray(), 0, instData.getLimit() );
    	}
        Http3Headers headersFrame = new Http3Headers();
        headersFrame.setEncoded(headerData.toByteArray());
        log(3, "==> stream id: " + streamId + ", frame: " + headersFrame.toString(), "Frame");
        VarIntBuffer out = new VarIntBuffer();
        headersFrame.writeTo(out);
        // The frame is queued with fin as given; pass true when no body follows.
        enqueueStreamWrite( streamId, out.getBytes(), 0, out.length(), fin );
	}
    
    /**
     * Any failure while reading or sending is rethrown as a ProtocolException with code 151. The
     * body stream is closed only when eom is true, and errors from that close are ignored.
     */
    public void sendBody( long streamId, InputStream body, boolean eom ) 
    {
    	try 
		{
			client.logMessage(1, "Sending Body", "Info");
			// Body data is read in chunks of up to 5 MiB, each sent as its own DATA frame. A read
			// shorter than the buffer sets the fin flag; otherwise an empty DATA frame carrying fin
			// is sent after the loop.
			byte[] buf =  new byte[5242880];
			int n;
			boolean finSent = false;
			while ( (n = body.read(buf, 0, buf.length)) > 0 )
			{
				if ( client.getLogLevel() >= 3 ) 
				{
					String s = StringUtil.hexDump(8, buf, 0, n, true);
					s = StringUtil.escapeForLog(s);
					client.logMessage(3, s, "RequestBody");
				}
				Http3DataFrame frame = new Http3DataFrame();
				// A full read passes the buffer itself; a short read is copied to exactly n bytes.
				frame.setPayload(n == buf.length ? buf : StringUtil.subBytes(buf, 0, n));
				// For a 12 MiB body the reads return 5, 5 and 2 MiB, and only the last frame
				// carries fin. For exactly 10 MiB both reads fill the buffer, the next read ends
				// the loop, and the empty fin frame follows.
				finSent = n < buf.length;
				// Type -1 writes no stream-type prefix, as this is a request stream.
				sendFrame( streamId, frame, -1, finSent );
			}
			if ( !finSent )
			{
				Http3DataFrame frame = new Http3DataFrame();
				frame.setPayload(new byte[0]);
				sendFrame( streamId, frame, -1, true );
			}
		} 
    	catch (Exception e) 
		{
    		String message = "Failed to send body: " + ProtocolException.describe(e);
			throw new ProtocolException(e, 151, message);
		}
		finally 
		{
			if (eom) 
			{
				try 
				{
					body.close();
				} 
				catch (IOException e)
				{
				}
			}
			client.logMessage(1, "Finished sending body", "Info");
		}
    }

    /**
     * Resets with code 256 and removes the stream from requestStreams, so any later data on it is
     * logged as an unknown stream.
     */
    public void resetStream( long streamId ) 
    {
    	resetStream(streamId, 256L);
    	requestStreams.remove(Long.valueOf(streamId));
    }
    
	/**
	 * Called once from the constructor. It sets keep-alive, server name h3 and a zero close delay
	 * through getConfigValueByName, then clears the per-connection state.
	 */
	public void initialize() 
	{
		getConfigValueByName("KeepAlive=true");
		setServerName( "h3" );
		getConfigValueByName("MaxCloseDelay=" + 0);
		sendPendingFrame();
	}

	public void computeSenderSleep()
	{
		client = null;
	}
	
	/**
	 * Resets everything tied to one connection and replaces the QPACK codec. Called from
	 * initialize and again at the start of stopSender.
	 */
	private void sendPendingFrame()
	{
		qpack = new QpackCodec(this);
		super.setLogLevel((closing ? client.getLogLevel() : 0));
		
		super.setVersion((int) initialSetting);
		
		controlStreamId = -1;
		peerControlStreamId = -1;
		encoderStreamId = -1;
		peerEncoderStreamId = -1;
		decoderStreamId = -1;
		peerDecoderStreamId = -1;
		streamPushIds.clear();
		pendingBodies.clear();
		requestStreams.clear();
		contentLength = -1;
	}

	/**
	 * Serialises all frames into one buffer, preceded by a stream-type varint when type is 0 or
	 * more, and queues them as a single write. The log message lists every frame on its own line.
	 */
	private void sendFrames( long streamId, Vector<Http3Frame> frames, int type, boolean fin )
	{
		VarIntBuffer out = new VarIntBuffer();
		if ( type >= 0 ) 
		{
			out.writeVarInt(type);
		}
		StringBuilder message = new StringBuilder();
		for ( int i = 0; i < frames.size(); i++ ) 
		{
			Http3Frame frame = frames.get(i);
			frame.writeTo(out);
			if ( i > 0 )
			{
				message.append("\r\n");
			}
			message.append("Sending (StreamId:" + streamId + ", StreamName:" + streamName(streamId)  + ")\r\n==> " + frame.toString());
		}
		enqueueStreamWrite(streamId, out.getBytes(), 0, out.length(), fin);
		log(3, message.toString(), "Info");
	}

	private void sendFrame( long streamId, Http3Frame frame, int type, boolean fin )
	{
		VarIntBuffer out = new VarIntBuffer();
		if ( type >= 0 ) 
		{
			out.writeVarInt(type);
		}
		frame.writeTo(out);
		enqueueStreamWrite(streamId, out.getBytes(),  0,  out.length(),  fin);
		log(3, "Sending (StreamId:" + streamId + ", StreamName:" + streamName(streamId)  + ")", "Info");
		log(3, "==> " + frame.toString(), "Frame");
	}

	/**
	 * DATA raises event 2. HEADERS decodes the field section and writes any decoder instructions
	 * to our decoder stream, then moves :status to the front. It raises event 0 for each pair,
	 * records content-length and raises event 1. Both DATA and HEADERS add event 3 when the
	 * response looks complete. PUSH_PROMISE only decodes into pendingHeaders.
	 */
	private void handleFrame( long streamId, Http3Frame frame ) 
	{
		log(3, "Receiving (StreamId:" + streamId + ", StreamName:" + streamName(streamId)  + ")", "Info");
		log(3, "<== " + frame.toString(), "Frame");
		// frame types: 0 = DATA, 1 = HEADERS, 4 = SETTINGS, 5 = PUSH_PROMISE
		switch ( (int) frame.getSequence() )
		{
		case 0:
			Http3DataFrame datframe = ( Http3DataFrame ) frame;
			client.onEvent(2, datframe.getData());
			if ( shouldAcknowledge( streamId ) ) 
			{
				client.onEvent(3, "");
			}
			break;
		case 1:
			Vector<String> headers = new Vector<String>();
			VarIntBuffer instructions = new VarIntBuffer();
			qpack.decodeHeaders( ( ( Http3Headers ) frame ).getEncoded(), headers, streamId, instructions );
			if ( instructions.length() > 0 ) 
			{
				writeStreamSync( decoderStreamId,  instructions.getBytes(), 0,  instructions.length(), false );
			}
			buildInitialPacket( headers );
			// One vector is reused for every pair, so an event handler that wants to keep a pair
			// must copy it.
			Vector<String> vector = new Vector<String>();
			for ( int i = 0; i < headers.size(); i += 2 ) 
			{
				vector.clear();
				vector.add( headers.get(i) );
				vector.add( headers.get(i + 1) );
				client.onEvent(0, vector);
			}
			buildHandshakePacket( headers );
			client.onEvent(1, "");
			if ( shouldAcknowledge( streamId ) ) 
			{
				client.onEvent(3, "");
			}
			break;
		case 4:
			Http3Settings settings = ( Http3Settings ) frame;
			goAwayId = settings.getMaxFieldSectionSize();
			// goAwayId takes the peer's max field section size, and the peer's QPACK limits go to
			// the codec with false.
			qpack.setLimits(false, settings.getQpackMaxTableCapacity(), settings.getQpackMaxBlockedStreams() );
			break;
		case 5:
			pendingHeaders.clear();
			instructions = new VarIntBuffer();
			qpack.decodeHeaders( ( ( PushPromiseFrame ) frame ).getEncoded(), pendingHeaders, streamId, instructions );
			if ( instructions.length() > 0 ) 
			{
				writeStreamSync( decoderStreamId,  instructions.getBytes(), 0, instructions.length(), false );
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Used only for log text. Checks run in this order, so an ID that matches an earlier field
	 * wins.
	 */
	private String streamName( long streamId )
	{
		if ( streamId == controlStreamId )
		{
			return "Our Control Stream";
		} 
		else if ( streamId == peerControlStreamId ) 
		{
			return "Peer Control Stream";
		} 
		else if ( streamId == encoderStreamId )
		{
			return "Our Encoder Stream";
		} 
		else if ( streamId == peerEncoderStreamId ) 
		{
			return "Peer Encoder Stream";
		} 
		else if ( streamId == decoderStreamId )
		{
			return "Our Decoder Stream";
		} 
		else if ( streamId == peerDecoderStreamId )
		{
			return "Peer Decoder Stream";
		} 
		else if ( requestStreams.containsKey(streamId) ) 
		{
			return "Request/Response Stream";
		} 
		else if ( streamPushIds.containsKey(streamId) ) 
		{
			return "Push Stream";
		}
		return "Unknown stream";
	}

    /**
     * Moves the :status pair to the front. For [server, x, :status, 200] the result is [:status,
     * 200, server, x]. When :status is already at index 0, or is absent, the list is unchanged.
     */
    private void buildInitialPacket( Vector<String> headers ) 
    {
    	int p = headers.indexOf( ":status" );
    	if ( p > 0 ) 
    	{
    		String code = headers.get( p + 1 );
    		headers.removeElementAt( p + 1 );
    		headers.removeElementAt( p );
    		headers.insertElementAt( ":status", 0 );
    		headers.insertElementAt( code, 1 );
    	}
    }

    /**
     * Scans the names at even indexes; when content-length appears more than once, the last value
     * wins.
     */
    private void buildHandshakePacket( Vector<String> headers ) 
    {
    	for ( int i = 0; i < headers.size(); i += 2 ) 
    	{
    		if ( StringUtil.equalsIgnoreCase( headers.get(i), "content-length" )  ) 
    		{
    			contentLength = StringUtil.parseLong( headers.get(i + 1) );
    		}
    	}
    }
    
    /**
     * Decides whether the response on a stream is complete. A stream the QUIC layer no longer has
     * counts as complete, and a non-empty pending buffer means not yet. Otherwise either fin
     * received, or a positive content length already reached, makes it complete. With
     * content-length 1000 and 1000 bytes transferred it returns true.
     */
    private boolean shouldAcknowledge( long streamId )
    {
    	QuicStream stream = this.getStream( streamId );
    	if ( stream == null ) 
    	{
    		return true;
    	}
    	VarIntBuffer buf = (VarIntBuffer) HashtableUtil.get(pendingBodies, streamId);
    	if ( buf != null && buf.length() > 0 ) 
    	{
    		return false;
    	}
    	if ( stream.isFinReceived() ) 
    	{
    		return true;
    	}
    	if ( contentLength > 0 && client.getBytesTransferred() >= contentLength ) 
    	{
    		return true;
    	}
    	return false;
    }
    
	public void log( int level, String message, String type )
	{
		client.fireTraceEvent(level, message, type);
	}
	
	@Override
	public void onStreamOpened(long streamId)
	{
	}

	/**
	 * Appends the chunk to the stream's pending buffer and dispatches by stream role. The codec
	 * handles peer encoder instructions and its replies go to our decoder stream, while peer
	 * decoder instructions are skipped. Control, push and request streams are parsed frame by
	 * frame until Http3Frame.readFrom returns null. Exceptions are logged and handed to
	 * client.setException instead of being thrown.
	 */
	@Override
	public void onStreamData( long streamId, byte[] streamData, int offset, int length )
	{
		try
		{
			VarIntBuffer buffer = (VarIntBuffer) HashtableUtil.get(pendingBodies, streamId);
			if ( buffer == null )
			{
				// server-initiated unidirectional stream: the first byte is the stream type
				if ( getStream( streamId ).getDirection() == 3 )
				{
					// Types 0, 2 and 3 record the peer's stream ID. A push stream (1) also reads
					// the varint push ID after the type byte and moves offset and length past it.
					// An unknown type returns before a buffer is created, so the next chunk on
					// that stream is classified again.
					byte streamType = streamData[0];
					if ( streamType == 0 )
					{
						log(3, "Peer Control Stream opened(id=" + streamId + ")", "Info");
						peerControlStreamId = streamId;
					}
					else if ( streamType == 1 )
					{
						VarIntBuffer in = new VarIntBuffer( StringUtil.subBytes(streamData, 1, streamData.length - 1) );
						long pushId = in.readVarInt();
						HashtableUtil.put(streamPushIds, Long.valueOf(streamId), Long.valueOf(pushId) );
						log(3,  "Peer Push Stream opened(id=" + streamId + ", push id=" + pushId + ")", "Info");
						offset = offset + in.getEncodedSize();
						length = length - in.getEncodedSize();
					}
					else if ( streamType == 2 )
					{
						log(3,  "Peer Encoder Stream opened(id=" + streamId + ")", "Info");
						peerEncoderStreamId = streamId;
					}
					else if ( streamType == 3 )
					{
						log(3,  "Peer Decoder Stream opened(id=" + streamId + ")", "Info");
						peerDecoderStreamId = streamId;
					}
					else
					{
						logMessage(202, "Unknown Server Initiated Unidirectional Stream: " + streamId + ", ignore the data: " + StringUtil.bytesToString(streamData));
						return;
					}
					// Skips the type byte itself for each of the four known types.
					offset++;
					length--;
				}
				buffer = new VarIntBuffer();
				HashtableUtil.put(pendingBodies, Long.valueOf(streamId), buffer);
			}
			buffer.setLimit(buffer.length());
			buffer.append(streamData, offset, length);
			// Nothing to process when the chunk held only the stream-type prefix.
			if ( buffer.length() == 0 ) 
			{
				return;
			}
			buffer.rewind();
			if ( streamId == peerEncoderStreamId )
			{
				VarIntBuffer out = new VarIntBuffer();
				qpack.processEncoderInstructions( buffer, out );
				if ( out.length() > 0 ) 
				{
					writeStreamSync( decoderStreamId, out.getBytes(), 0, out.length(), false );
				}
			}
			else if ( streamId == peerDecoderStreamId ) 
			{
				qpack.skipInstructions(buffer);
			}
			else if ( streamId == peerControlStreamId || streamPushIds.containsKey(streamId) || requestStreams.containsKey(streamId) )
			{
				while ( buffer.remaining() > 0 )
				{
					Http3Frame frame = Http3Frame.readFrom(buffer);
					if ( frame == null )
					{
						return;
					}
					handleFrame(streamId, frame);
				}
				return;
			}
			else
			{
				log(3, "Unknown stream(id=" + streamId + "), ignore the data", "Info");
			}
		}
		catch (Exception e)
		{
			log(1, "Error: " + ProtocolException.describe(e), "Info" );
			client.setException(e);
		}
	}

	@Override
	public void onStreamClosed( long streamId )
	{
		log(3, streamName(streamId)  + " is close(id=" + streamId + ")", "Info");
		// Removes the stream from all three tables, so its role and buffered bytes are forgotten.
		if ( this.requestStreams.containsKey(streamId) )
		{
			this.requestStreams.remove(Long.valueOf(streamId));
		}
		if ( this.pendingBodies.containsKey(streamId) )
		{
			this.pendingBodies.remove(Long.valueOf(streamId));
		}
		if ( this.streamPushIds.containsKey(streamId) )
		{
			this.streamPushIds.remove(Long.valueOf(streamId));
		}
	}

	/**
	 * TLS, certificate and connection callbacks from the QUIC layer are forwarded to the client
	 * unchanged.
	 */
	@Override
	public void onText(String title)
	{
		client.onTlsStatus(title);
	}

	@Override
	public void storeEntry(byte[] certData, String title, String host, String issuer, boolean[] fields)
	{
		client.onServerCertificate(certData, title, host, issuer, fields);
	}

	@Override
	public void onStatus(int errorCode, String title)
	{
		client.fireConnectionEvent(errorCode, title);
	}

	@Override
	public void onStreamReady( long streamId )
	{
	}

	@Override
	public void onError( int errorCode, String title )
	{
		// 256 is the HTTP/3 "no error" code
		if ( errorCode > 0 && errorCode != 256 ) 
		{
			client.setException((Exception) new ProtocolException(errorCode, title));
		}
		client.fireProtocolEvent(errorCode, title);
	}

	@Override
	public void logMessage(int level, String message)
	{
		client.logMessage(level, message);
	}

	@Override
	public void onMessage(int level, String message, String type)
	{
		// Trace messages from the QUIC layer get the [QUIC] prefix, which tells them apart from
		// this class's own log calls.
		client.fireTraceEvent(level, "[QUIC]" + message, type);
	}

}
