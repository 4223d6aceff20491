package SelveVik;

import java.util.Hashtable;

/**
 * Routes log, error and data traffic from the sender and settings objects to an optional
 * TransferCallback.
 */
class ControlConnection {
	private ControlLogSink logSink;
	private DelegatingListener settings;
	private ForwardingHandler2 sender;
	private boolean active;
	/**
	 * Per-endpoint buffer of bytes not yet parsed into complete messages.
	 */
	private Hashtable buffers; // "host:port" to byte buffer
	private TransferCallback listener;

	public void setEnabled(boolean aEnable){
		sender.a_(aEnable);
		settings.a_(aEnable);
	}
	
	public void setTracing(boolean aTracing){
		settings.c_(aTracing);
	}
	
	public void send(CertStoreConfig aConf){
		sender.a(aConf);
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean aActive){
		// Activating twice throws; deactivating an inactive connection is allowed.
		if (isActive() && aActive) 
			throw new ProtocolException(104,"Control is already Active.");
		if (aActive){
			settings.g_(logSink.T_());
			settings.e_(logSink.U_());
			settings.j_(true);
			// Missing values in logSink are filled in from settings: a zero number and a blank
			// string are each replaced.
			if (logSink.U_()==0) logSink.z(settings.t_());
			if (StringUtil2.r(logSink.T_())) logSink.s(settings.e_());
		}else{
			settings.j_(false);
			configureSocket(false);
		}
		active = aActive;
		// Any toggle discards all partial message buffers.
		buffers = new Hashtable();
	}

	public String connect(PropertyAccessor aRequest) throws ProtocolException {
		if (aRequest.matchesName("UseIPv6")){
			// A bare UseIPv6 request goes to the sender only; a request with a value is also
			// applied to settings first.
			if (aRequest.isBare()) 
				return sender.a(aRequest);
			settings.a(aRequest);
			return sender.a(aRequest);
		}
		return sender.a(aRequest);
	}

	public void setTimeout(int aTimeout) {
		sender.u(aTimeout);
	}

	private void configureSocket(boolean aConfigure){
		// The sender is set to 60 while configuring, then restored to logSink.z().
		sender.i(60);
		sender.d(aConfigure);
		sender.i(logSink.z());
	}

	/**
	 * Parses buffered input as either length-prefixed messages or text lines. Incomplete trailing
	 * data stays buffered for the next call.
	 */
	private void processLogBytes(byte[] aBuf, String aHost, int aPort){
		String lKey = aHost +":" + aPort;
		ByteBuilder lCacheBytes = null;
		if (!buffers.containsKey(lKey)){
			lCacheBytes = new ByteBuilder();
			HashtableUtil.a(buffers, lKey, lCacheBytes);
		}else{
			lCacheBytes = (ByteBuilder)HashtableUtil.a(buffers, lKey);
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
						// No overflow check: a very long count wraps the int.
						lByteCount = lByteCount*10 + (lBytes[lCurrent]-0x30);
						lCurrent++;
					}else if (lBytes[lCurrent] == ' '){
						lCurrent++;
						//has found bytes count
						break;
					}else{
						//error format of byte count
						forwardCode(-1, "Received invalid log message '" + StringUtil2.h(lBytes, 0, lTotalBytes) + "', ignore it.");
						// A malformed count discards the whole buffer, including any unparsed
						// messages.
						lCacheBytes.reset();
						return;
					}
				}
				/******* extract bytes if available *******/
				if (lCurrent < lTotalBytes){
					//has data available
					if (lTotalBytes-lCurrent >= lByteCount){
						logSink.a(StringUtil2.a(lBytes, lCurrent,lByteCount), aHost, aPort);
						lStart= lCurrent+lByteCount;
						continue;
					}
				}
				//less data available
				if (lStart>0) lCacheBytes.removeRange(0, lStart);
				return;
			}else{ //text mode of bytes
				int lEndOfLine = lStart;
				// Text lines end at CR, LF or a zero byte; a line with no terminator yet is kept
				// for later.
				while((lEndOfLine < lTotalBytes) && 
						(lBytes[lEndOfLine] != '\n') && 
						(lBytes[lEndOfLine] != '\r') && 
						(lBytes[lEndOfLine] != 0)){
					lEndOfLine ++;
				}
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
					String lFirstLine = StringUtil2.a(lBytes, lStart, lLineLen);
					logSink.a(lFirstLine, aHost, aPort);
					//next line
					lStart = lEndOfLine +1;
				}else{
					//empty line, have too many "\r\n"
					if (lStart > 0) lCacheBytes.removeRange(0, lStart);
					return;
				}
			}
		}
		
		if (lStart > 0) lCacheBytes.removeRange(0, lStart);
	}

	public void handleLog(String aDigest, int aNumOfBytes, String aBuffer){
		Endpoint p = settings.e(aDigest);
		if (p != null){
			forwardLog(p.cS(), p.F(), aNumOfBytes, aBuffer);
		}
	}

	public void onEvent(String aDigest, int aEvent, boolean[] aShouldContinue) {
	}

	public void receiveData(String aDigest, byte[] aBuffer, boolean aCanRead){
		Endpoint p = settings.e(aDigest);
		// Unlike the other handlers, p is not checked for null here.
		processLogBytes(aBuffer, p.E(), p.F());
	}
	
	public void handleError(String aDigest, int aNumOfBytes, String aBuffer){
		Endpoint p = settings.e(aDigest);
		if (p != null){
			forwardError(p.cS(), p.F(), aNumOfBytes, aBuffer);
		}
	}
	
	public void reportConnection(String host, int port, String conInfo){
		forwardCode(port, "Connection[" + host + "]: " + conInfo);
	}
	
	public void onDetails(Object aSocket, String aSessionId, String aCertificate, int[] aCertificatePath, String[] aCiphers, String[] aMacs, String[] aSuites) {
	}

	public void onMessage(String aMessage) {
	}
	
	public void logInfo(int aCode, String aMessage){
		forwardLog(sender.cS(), sender.F(), aCode, aMessage);
	}

	public void reportInfo(String host, int port, String msg){
		forwardInfo(host, port, msg);
	}

	public void receiveBytes(byte[] aBuffer, boolean aCanRead){
		processLogBytes(aBuffer, sender.E(), sender.F());
	}

	public void logWarning(int aCode, String aMessage){
		forwardError(sender.cS(), sender.F(), aCode, aMessage);
	}
	
	public void logError(int aCode, String aMessage){
		forwardCode(aCode, aMessage);
	}
	
	public void reset() {
		//noop
	}

	public void logText(String aText){
		forwardText(sender.cS(), sender.F(), aText);
	}

	public void receiveBlock(byte[] aRequest, String aFormat, String aReason, String aConnName, boolean[] fin){
		forwardBlock(sender.E(), sender.F(), aRequest, aFormat, aReason, aConnName, fin);
	}

    public void receiveObject(Object aSocket, byte[] aRequest, String format, String reason, String connName, boolean[] fin){
    	Endpoint p = settings.e(aSocket);
    	if (p != null){
    		forwardData(p.cS(), p.F(), aRequest, format, reason, connName, fin);
    	}
	}
    public void notifyObject(Object aSocket, String aMessage){
    	Endpoint p = settings.e(aSocket);
    	if (p != null){
    		forwardText(p.cS(), p.F(), aMessage);
    	}
    }
	
	//region forward
	public void forwardLog(String aDigest, int aNumOfBytes, int aLength, String aBuffer){
		if (listener != null) listener.a(aDigest, aNumOfBytes, aLength, aBuffer);
	}
	public void forwardError(String aDigest, int aNumOfBytes, int aLength, String aBuffer){
		if(listener != null) listener.b(aDigest, aNumOfBytes, aLength, aBuffer);
	}
	public void forwardInfo(String aDigest, int aNumOfBytes, String aBuffer){
		if (listener != null) listener.a(aDigest, aNumOfBytes, aBuffer);
	}
	public void forwardData(String aDigest, int aNumOfBytes, byte[] aBuffer, String aFormat, String aReason, String aConnName, boolean[] fin){
		if (listener != null) listener.b(aDigest, aNumOfBytes, aBuffer, aFormat, aReason, aConnName, fin);
	}

	public void forwardBlock(String aDigest, int aNumOfBytes, byte[] aBuffer, String aFormat, String aReason, String aConnName, boolean[] fin){
		if (listener != null) listener.a(aDigest, aNumOfBytes, aBuffer, aFormat, aReason, aConnName, fin);
	}

	public void forwardText(String aDigest, int aNumOfBytes, String aBuffer){
        if(listener != null) listener.b(aDigest, aNumOfBytes, aBuffer);
	}
	public void forwardCode(int aLine, String aMessage){
		if(listener != null) listener.a(aLine, aMessage);
	}
}
