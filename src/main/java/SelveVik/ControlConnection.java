/*
 * Connects a syslog component to a TCP server (settings) and a TCP client (sender) built around
 * it. It splits incoming byte streams into messages and passes connection events to an optional
 * TransferCallback. Bytes from either side go to processLogBytes, which keeps one buffer per
 * "host:port" peer and hands each complete message to logSink.dispatchData. setActive(true) must
 * be called to start listening, and each call to setActive clears every peer buffer. Server events
 * find their peer through settings.findConnection, while client events use the sender's remote
 * address.
 */
package SelveVik;

import java.util.Hashtable;

class ControlConnection {
	private ControlLogSink logSink;
	private DelegatingListener settings;
	private ControlConnectionSender sender;
	/**
	 * Only setActive changes this. A second activation without a deactivation in between throws
	 * error 104.
	 */
	private boolean active;
	private Hashtable buffers; // "host:port" to byte buffer
	private TransferCallback listener;

	/**
	 * logSink is the syslog component this connection serves (its local host, port and timeout,
	 * and the message event); the TCP server (settings) and client (sender) are made here.
	 */
	public ControlConnection(ControlLogSink logSink, TransferCallback listener, Object sync) {
		this.logSink = logSink;
		this.listener = listener;
		this.settings = new DelegatingListener(this, sync);
		this.sender = new ControlConnectionSender(this, sync);
		this.buffers = new Hashtable();
	}

	public void setEnabled(boolean aEnable){
		sender.setSslEnabled(aEnable);
		settings.setSslEnabled(aEnable);
	}
	
	public void setTracing(boolean aTracing){
		settings.setLogSslPackets(aTracing);
	}
	
	public void send(CertStoreConfig aConf){
		sender.setSslAcceptServerCert(aConf);
	}

	public boolean isActive() {
		return active;
	}
	
	/**
	 * Activation copies the sink's local host and port to the server before it listens. If the
	 * sink asked for port 0 or gave no host, the values the server reports are written back, so
	 * the sink learns the bound address. Deactivation stops listening and runs
	 * configureSocket(false). Either way the buffers are replaced, so partial messages received
	 * before the switch are dropped.
	 */
	public void setActive(boolean aActive){
		if (isActive() && aActive) 
			throw new ProtocolException(104,"Control is already Active.");
		if (aActive){
			settings.setLocalHost(logSink.getLocalHost());
			settings.setLocalPort(logSink.getLocalPort());
			settings.setListening(true);
			if (logSink.getLocalPort()==0) logSink.setLocalPort(settings.getLocalPort());
			if (StringUtil2.isEmpty(logSink.getLocalHost())) logSink.setLocalHost(settings.getLocalHost());
		}else{
			settings.setListening(false);
			configureSocket(false);
		}
		active = aActive;
		buffers = new Hashtable();
	}

	/**
	 * A UseIPv6 request that carries a value is applied to the server first and then to the
	 * client, and only the client's answer is returned. Other requests, and a bare UseIPv6 query,
	 * go to the client alone.
	 */
	public String connect(PropertyAccessor aRequest) throws ProtocolException {
		if (aRequest.matchesName("UseIPv6")){
			if (aRequest.isBare()) 
				return sender.getConfigValue(aRequest);
			settings.getConfigValue(aRequest);
			return sender.getConfigValue(aRequest);
		}
		return sender.getConfigValue(aRequest);
	}

	public void setTimeout(int aTimeout) {
		sender.setTimeout(aTimeout);
	}

	/**
	 * The client call runs under a fixed timeout of 60. The sink's own timeout is restored
	 * afterwards, so later client calls use the configured value.
	 */
	private void configureSocket(boolean aConfigure){
		sender.setTimeout(60);
		sender.connect(aConfigure);
		sender.setTimeout(logSink.getTimeout());
	}

	private void processLogBytes(byte[] aBuf, String aHost, int aPort){
		String lKey = aHost +":" + aPort;
		ByteBuilder lCacheBytes = null;
		if (!buffers.containsKey(lKey)){
			lCacheBytes = new ByteBuilder();
			HashtableUtil.put(buffers, lKey, lCacheBytes);
		}else{
			lCacheBytes = (ByteBuilder)HashtableUtil.get(buffers, lKey);
		}
		lCacheBytes.append(aBuf);
		//process
		byte[] lBytes = lCacheBytes.getBuffer();
		int lTotalBytes = lCacheBytes.length();
		int lStart = 0;
		while(lStart < lTotalBytes) {
			//check first byte
			if ((lBytes[lStart] >= '1') && (lBytes[lStart]<='9')){ //start of bytecount
				int lCurrent = lStart;
				int lByteCount = 0;
				/******* retrieving count of bytes *********/
				while(lCurrent < lTotalBytes){
					if ((lBytes[lCurrent] >= '0') && (lBytes[lCurrent] <='9')){
						// Accumulates decimal digits, so "12" gives 1*10+2 = 12. Digits that run
						// to the end of the buffer without a space end the loop and wait for more
						// data.
						lByteCount = lByteCount*10 + (lBytes[lCurrent]-0x30);
						lCurrent++;
					}else if (lBytes[lCurrent] == ' '){
						lCurrent++;
						//has found bytes count
						break;
					}else{
						//error format of byte count
						forwardCode(-1, "Received invalid log message '" + StringUtil.readString(lBytes, 0, lTotalBytes) + "', ignore it.");
						lCacheBytes.reset();
						return;
					}
				}
				/******* extract bytes if available *******/
				if (lCurrent < lTotalBytes){
					//has data available
					if (lTotalBytes-lCurrent >= lByteCount){
						deliverMessage(StringUtil.readString(lBytes, lCurrent, lByteCount), aHost, aPort);
						lStart= lCurrent+lByteCount;
						continue;
					}
				}
				//less data available
				if (lStart>0) lCacheBytes.removeRange(0, lStart);
				return;
			}else{ //text mode of bytes
				int lEndOfLine = lStart;
				while((lEndOfLine < lTotalBytes) && 
						(lBytes[lEndOfLine] != '\n') && 
						(lBytes[lEndOfLine] != '\r') && 
						(lBytes[lEndOfLine] != 0)){
					lEndOfLine ++;
				}
				// No terminator yet, so the partial line is kept for the next call.
				if (lEndOfLine >= lTotalBytes) {
					//less data on buf
					if (lStart>0) lCacheBytes.removeRange(0, lStart);
					return;
				}
				int lLineLen = lEndOfLine - lStart;
				if (lLineLen > 0){
					//received
					if ((lBytes[lEndOfLine] == '\r')&&
							((lEndOfLine + 1) < lTotalBytes)&&
							(lBytes[lEndOfLine+1] == '\n')){
						//is "\r\n"
						lEndOfLine ++;
					}
					String lFirstLine = StringUtil.readString(lBytes, lStart, lLineLen);
					deliverMessage(lFirstLine, aHost, aPort);
					//next line
					lStart = lEndOfLine +1;
				}else{
					//empty line, have too many "\r\n"
					lStart = lEndOfLine + 1;
				}
			}
		}
		
		if (lStart > 0) lCacheBytes.removeRange(0, lStart);
	}

	/** A message read from TCP takes the same path as one that came in as a datagram. */
	private void deliverMessage(String aMessage, String aHost, int aPort){
		logSink.dispatchData(StringUtil.encodeString(aMessage), aHost, aPort);
	}

	/**
	 * Events whose digest matches no server-side peer are dropped. A match forwards that peer's IP
	 * and port with the count and the text.
	 */
	public void handleLog(String aDigest, int aNumOfBytes, String aBuffer){
		SecureTcpClient p = settings.findConnection(aDigest);
		if (p != null){
			forwardLog(p.getRemoteHostIp(), p.getRemotePort(), aNumOfBytes, aBuffer);
		}
	}

	public void onEvent(String aDigest, int aEvent, boolean[] aShouldContinue) {
	}

	public void receiveData(String aDigest, byte[] aBuffer, boolean aCanRead){
		SecureTcpClient p = settings.findConnection(aDigest);
		// Like the other handlers, p is checked for null here.
		if (p != null){
			processLogBytes(aBuffer, p.getRemoteHost(), p.getRemotePort());
		}
	}
	
	public void handleError(String aDigest, int aNumOfBytes, String aBuffer){
		SecureTcpClient p = settings.findConnection(aDigest);
		if (p != null){
			forwardError(p.getRemoteHostIp(), p.getRemotePort(), aNumOfBytes, aBuffer);
		}
	}
	
	public void reportConnection(String host, int port, String conInfo){
		forwardCode(port, "Connection[" + host + "]: " + conInfo);
	}
	
	public void onDetails(Object aSocket, String aSessionId, String aCertificate, int[] aCertificatePath, String[] aCiphers, String[] aMacs, String[] aSuites) {
	}

	public void onMessage(String aMessage) {
	}
	
	/**
	 * Client-side events use the sender's current remote IP and port instead of looking up a peer.
	 */
	public void logInfo(int aCode, String aMessage){
		forwardLog(sender.getRemoteHostIp(), sender.getRemotePort(), aCode, aMessage);
	}

	public void reportInfo(String host, int port, String msg){
		forwardInfo(host, port, msg);
	}

	/**
	 * Bytes read by the client go through the same framing as server data, keyed by the sender's
	 * remote host and port.
	 */
	public void receiveBytes(byte[] aBuffer, boolean aCanRead){
		processLogBytes(aBuffer, sender.getRemoteHost(), sender.getRemotePort());
	}

	public void logWarning(int aCode, String aMessage){
		forwardError(sender.getRemoteHostIp(), sender.getRemotePort(), aCode, aMessage);
	}
	
	public void logError(int aCode, String aMessage){
		forwardCode(aCode, aMessage);
	}
	
	public void reset() {
		//noop
	}

	public void logText(String aText){
		forwardText(sender.getRemoteHostIp(), sender.getRemotePort(), aText);
	}

	public void receiveBlock(byte[] aRequest, String aFormat, String aReason, String aConnName, boolean[] fin){
		forwardBlock(sender.getRemoteHost(), sender.getRemotePort(), aRequest, aFormat, aReason, aConnName, fin);
	}

    public void receiveObject(Object aSocket, byte[] aRequest, String format, String reason, String connName, boolean[] fin){
    	SecureTcpClient p = settings.findConnection(aSocket);
    	if (p != null){
    		forwardData(p.getRemoteHostIp(), p.getRemotePort(), aRequest, format, reason, connName, fin);
    	}
	}
    public void notifyObject(Object aSocket, String aMessage){
    	SecureTcpClient p = settings.findConnection(aSocket);
    	if (p != null){
    		forwardText(p.getRemoteHostIp(), p.getRemotePort(), aMessage);
    	}
    }
	
	//region forward
	public void forwardLog(String aDigest, int aNumOfBytes, int aLength, String aBuffer){
		if (listener != null) listener.onSent(aDigest, aNumOfBytes, aLength, aBuffer);
	}
	public void forwardError(String aDigest, int aNumOfBytes, int aLength, String aBuffer){
		if(listener != null) listener.onReceived(aDigest, aNumOfBytes, aLength, aBuffer);
	}
	public void forwardInfo(String aDigest, int aNumOfBytes, String aBuffer){
		if (listener != null) listener.onNotice(aDigest, aNumOfBytes, aBuffer);
	}
	public void forwardData(String aDigest, int aNumOfBytes, byte[] aBuffer, String aFormat, String aReason, String aConnName, boolean[] fin){
		if (listener != null) listener.onDataReceived(aDigest, aNumOfBytes, aBuffer, aFormat, aReason, aConnName, fin);
	}

	public void forwardBlock(String aDigest, int aNumOfBytes, byte[] aBuffer, String aFormat, String aReason, String aConnName, boolean[] fin){
		if (listener != null) listener.onDataSent(aDigest, aNumOfBytes, aBuffer, aFormat, aReason, aConnName, fin);
	}

	public void forwardText(String aDigest, int aNumOfBytes, String aBuffer){
        if(listener != null) listener.onWarning(aDigest, aNumOfBytes, aBuffer);
	}
	public void forwardCode(int aLine, String aMessage){
		if(listener != null) listener.onResult(aLine, aMessage);
	}
}
