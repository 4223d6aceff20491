/*
 * Implements an SMTP client that builds a message's header block from its fields, then delivers it
 * with a MAIL, SAML, SOML or SEND transaction. The transaction goes either to a server it connects
 * to, optionally with TLS and one of several AUTH exchanges, or, when outputStream6 is set, to
 * that stream, where no replies are read. Public entry points route through performAction, which
 * lets only one action run at a time and, unless the client was already connected, disconnects
 * afterwards. writeCommand reads replies and throws on any 4xx or 5xx reply. Progress, log and
 * reply text reach an optional SmtpClientListener.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
*
* SMTP mail service client.
* <p>Queue messages and then send or simply connect, authenticate and issue commands to the mail server yourself.</p>
*
*/

public class SmtpClient extends ConnectionBase {
	/**
	 * Priority, importance and sensitivity are small codes (1 to 3) that buildHeaders turns into
	 * header lines; 0 adds no header.
	 */
	private int sensitivity, importance;
	/**
	 * activeAction is the running performAction code, 0 when idle; writeCommand checks it for 5
	 * (EXPN) to forward reply text.
	 */
	private int activeAction, maxHeaderLength;
	private String returnReceiptTo, dispositionNotificationTo;

	private String date, dateValue, messageId, messageIdValue;
	private String returnPath, hello, pendingCommand, userName, password;

	/**
	 * recipients holds Recipient entries whose type 0, 1 and 2 are To, Cc and Bcc, as the setters
	 * and sendMail's error rules show.
	 */
	private Vector headerLines, recipients;
	private boolean addBccHeader, allowEmptyTo, useEhlo, stopOnToErrors, stopOnCcErrors, stopOnBccErrors;

      private String subject, from, replyTo;

    private String messageText, otherHeaders, headerText;

    private boolean foldHeaders, sendRset;

    private String authIdentity;
    private String messageIdAlgorithm;
      private int priority;
	/**
	 * Null means messageText changed and must be re-encoded by getMessageBytes.
	 */
	private byte[] messageBytes;
	// AttachedFile: a file sent after the message text (clearMessage empties it)
	private String dataHeader="";
	/**
	 * Last chunk of message data passed to notifyBlock, readable through the TransferText setting.
	 */
	protected byte[] transferText;
	/**
	 * ignoreWrites makes stream-mode writes silently do nothing.
	 */
	private boolean keepQueue, ignoreWrites;
	protected static final byte[] greeting220, ok250;
	/**
	 * When not null, commands and data are written here instead of to a server, and no replies are
	 * read.
	 */
	private OutputStream outputStream6;
      protected static final byte[] startTlsBytes;
  private SmtpClientListener listener25;

	static {
		greeting220=StringUtil.encodeAscii("220");
		ok250=StringUtil.encodeAscii("250");
		startTlsBytes=StringUtil.encodeAscii("STARTTLS\r\n");
	}

	public SmtpClient(Object o, Object s) {
		super(o, s);
		transferText=ConnectionBase.EMPTY_BYTES;
		activeAction=0;
		outputStream6=null;
		keepQueue=addBccHeader=ignoreWrites=false;
		messageBytes=EMPTY_BYTES;
		// resetSmtpState must run after the listener is set; it creates recipients before its own
		// clearMessage call, which clears that list.
		if (o instanceof SmtpClientListener) listener25=(SmtpClientListener)o; resetSmtpState();
	}

	@Override
	public void reset() { resetSmtpState(); }
	private void resetSmtpState() {
		foldHeaders=sendRset=true;
		returnReceiptTo=dispositionNotificationTo="";
		activeAction=priority=importance=sensitivity=0;
		date=messageId="*";
		dateValue=messageIdValue="";
		recipients=new Vector();
		headerLines=new Vector();
		headerText="";
		addBccHeader=allowEmptyTo=false;
		// Folding width for generated headers and for EXPN and VRFY arguments.
		maxHeaderLength=72;
		useEhlo=true;
		stopOnToErrors=true;
		stopOnCcErrors=true; stopOnBccErrors=false;
		subject=messageText=otherHeaders=from=replyTo="";
		hello=pendingCommand=userName=password=returnPath="";
		outputStream6=null;
		keepQueue=false;
		messageBytes=EMPTY_BYTES;
          authIdentity="";
          messageIdAlgorithm="SHA1";

		setTimeout(60);
		setLineTerminator(CRLF_BYTES);
		// A failure to size the buffers is ignored; the defaults stay in effect.
		try { setInBufferSize(4096); setOutBufferSize(25); }
		catch (ProviderException ex) { }
		clearMessage();
		defaultPort=25;
	}

	@Override
	public void setMode(int o) throws ProviderException {
		// Mode 6 is refused with error 702; every other mode goes to the base class.
		if (o==6) throw new ProviderException(702,
				"This functionality is not available in the Java edition."); else super.setMode(o);
	}

	@Override
	protected String getConfigValue(ConfigSetting a) throws ProviderException {
		if (a.matchesName("KeepQueue")) {
			if (a.isBare()) return ""+keepQueue;
			else keepQueue=a.getBoolean();
		}
		else if (a.matchesName("MaxHeaderLength")) {
			if (a.isBare()) return ""+scheduleReady();
			else setMaxHeaderLength(a.getInt());
		}
		else if (a.matchesName("AllowEmptyTo")) {
			if (a.isBare()) return ""+finishConnect();
			else setAllowEmptyTo(a.getBoolean());
		}
		else if (a.matchesName("Hello")) {
			if (a.isBare()) return ""+getHello();
			else setHello(a.getValue());
		}
		else if (a.matchesName("StopOnBccErrors")) {
			if (a.isBare()) return ""+stopOnBccErrors;
			else stopOnBccErrors=a.getBoolean();
		}
		else if (a.matchesName("StopOnToErrors")) {
			if (a.isBare()) return ""+stopOnToErrors;
			else stopOnToErrors=a.getBoolean();
		}
		else if (a.matchesName("StopOnCcErrors")) {
			if (a.isBare()) return ""+stopOnCcErrors;
			else stopOnCcErrors=a.getBoolean();
		}
		else if (a.matchesName("OtherHeaders")) {
			if (a.isBare()) return getOtherHeaders();
			else setOtherHeaders(a.getValueString());
		}
		else if (a.matchesName("ReturnPath")) {
			if (a.isBare()) return sendSocksConnectNoAuth();
			else setReturnPath(a.getValueString());
		}
		else if (a.matchesName("FoldHeaders")) {
			if (a.isBare()) return ""+foldHeaders;
			else foldHeaders=a.getBoolean();
		}
          else if (a.matchesName("AuthorizationIdentity")) {
			if (a.isBare()) return ""+authIdentity;
			else authIdentity=a.getValue();
		}
          else if (a.matchesName("MessageIdAlgorithm")) {
			if (a.isBare()) return messageIdAlgorithm;
			else messageIdAlgorithm=a.getValue();
		}
          else if (a.matchesName("SendRSET")) {
			if (a.isBare()) return ""+sendRset;
			else sendRset=a.getBoolean();
		}
		else if (a.matchesName("MessageHeadersString") && a.isBare()) return sendSocksV4aConnect();
		else if (a.matchesName("TransferText") && a.isBare()) return StringUtil.decodeString(transferText);
		else if (a.matchesName("AddBCcHeader")) {
			if (a.isBare()) return ""+addBccHeader;
			else addBccHeader=a.getBoolean();
		}
		else return super.getConfigValue(a);
		return "";
	}

      @Override
      public void disconnect() throws ProviderException { performAction(2); }

	/**
	 * Sends one line and logs the raw reply without checking its code; used to end a failed
	 * XOAUTH2 exchange.
	 */
	private void sendRaw(String s) throws ProviderException {
		logEvent(0, s);
		sendLine(s, "\r\n");
		logEvent(1, lastResponse);
	}

	void sendCommand(String s) throws ProviderException {
		sendCommandTo(s, null);
	}

	void sendCommandTo(String sendText, OutputStream out) throws ProviderException {
		writeCommand(sendText, out, false);
	}

	/**
	 * With an output stream, only writes the line; otherwise sends it and reads replies until a
	 * final one arrives. 1xx and 2xx lines with a dash after the code are read past, and other 2xx
	 * or 3xx replies end the loop. Anything else, including an empty reply, throws 161; for
	 * example "250-SIZE" keeps reading, "250 OK" returns and "550 denied" throws.
	 */
	void writeCommand(String sendText, OutputStream out, boolean mask) throws ProviderException {
		boolean reissue;
		int pos;

		if (sendText!=null) {
			// When masking is on, a line sent with mask set is logged entirely as stars, and AUTH
			// lines keep only their mechanism name.
			if (isPasswordMasked()) {
				if (mask) logEvent(0, "******");
				else if (sendText.startsWith("AUTH PLAIN ")) logEvent(0, "AUTH PLAIN ******");
				else if (sendText.startsWith("AUTH NTLM ")) logEvent(0, "AUTH NTLM ******");
				else if (sendText.startsWith("AUTH GSSAPI ")) logEvent(0, "AUTH GSSAPI ******");
				else if (sendText.startsWith("AUTH XOAUTH2 ")) logEvent(0, "AUTH XOAUTH2 ******");
				else logEvent(0, sendText);
			} else logEvent(0, sendText);
		}

		if (out!=null) {
			if (ignoreWrites) return;
			try { out.write(StringUtil.encodeString(sendText+"\r\n")); } 
			catch (IOException ex) { throw new ProviderException(304, ex.getMessage()); }
		}
		else {
			sendLine(sendText, "\r\n");
			reissue=false;
			while (true) {
				logEvent(1, lastResponse);
				pos=lastResponse.length();
				if (pos>0) {
					switch (lastResponse.charAt(0)) {
						case '1': // preliminary reply, keep reading
							break;
						case '2':
							if (pos>3) {
								// During EXPN, each 2xx line's text after the code and separator
								// (from index 4) goes to the listener.
								if (this.activeAction==5) setName(lastResponse.substring(4));
								if (lastResponse.charAt(3)=='-') break; // continuation line
							}
							return;
						case '3':
							return;
						default:
							reissue=true;
					}
				} else reissue=true;
				if (reissue) throw new ProviderException(161, "SMTP protocol error. "+lastResponse+".");
				readNextLine();
			}
		}
	}

	/**
	 * Any failure of EHLO, such as a 5xx reply from an older server, is retried as HELO.
	 */
	private void sendEhlo(String s) throws ProviderException {
		if (this.useEhlo) {
			try { sendCommand("EHLO "+s); } catch (Exception ex) { sendCommand("HELO "+s); }
		} else sendCommand("HELO "+s);
	}

	private String extractAddress(String s) {
		int begin, end;
		begin=s.indexOf('<')+1; end=s.indexOf('>');
		if (end==-1) end=s.length();
		if (end-begin>256) end=begin+256;
		return s.substring(begin, end);
	}

	private Vector splitLines(String s) {
		Vector v;
		v=new Vector();
		HeaderBlock.parse(v, s);
		return v;
	}

	/**
	 * Rebuilds without filling in, so Date and Message-Id reuse the values stored by the last
	 * filled-in build.
	 */
	public String sendSocksV4aConnect() { buildHeaders(false); return headerText; }

	/**
	 * Folding width becomes effectively unlimited when foldHeaders is off. Address-list headers
	 * pass the name separately; others encode name and value as one text.
	 */
	private String formatHeader(String n, String v, boolean addressList) {
		int width=foldHeaders?maxHeaderLength:Integer.MAX_VALUE;
		if (addressList) return MimeCharsetCodec.encodeText(n, v, width, "");
		else return MimeCharsetCodec.encodeText("", n+v, width, "");
	}

	/**
	 * "md5" and "sha256" (any case) choose type 6 and 15; every other value, including the default
	 * "SHA1", chooses 7.
	 */
	private String generateMessageId() {
		int type;

		if (StringUtil.equalsIgnoreCase("md5", messageIdAlgorithm)) type=6;
		else if (StringUtil.equalsIgnoreCase("sha256", messageIdAlgorithm)) type=15;
		else type=7;

		return "<"+IdHelper.appendDomain(IdHelper.generateId(this, type), from)+">";
	}

	public void buildHeaders(boolean fillIn) {
		String s;
		StringBuffer b;
		int pos;

		// Other headers starting with CRLF replace the whole generated block: the rest is used as
		// it stands, and no To, From or Date lines are added.
		if (getOtherHeaders().startsWith("\r\n")) {
			headerText=StringUtil.substringFrom(getOtherHeaders(), 2);
			headerLines=splitLines(headerText);
			return;
          }

		b=new StringBuffer();
		s=sendSocksAuthMethods();
		if (s.length()>0) b.append(formatHeader("To: ", s, true)+"\r\n");
		if (from.length()>0) b.append(formatHeader("From: ", from, true)+"\r\n");
		// A Content-Type is added only when a charset is set and the other headers have no
		// content-type line. With "X-A: 1\r\nContent-Type: x\r\n", the match at 8 follows the CRLF
		// at 6, so none is added.
		if (Base64Util.getCharset().length()>0) {
			pos=getOtherHeaders().toLowerCase().indexOf("content-type:");
			if ((pos==-1) || ((pos>0) && (getOtherHeaders().lastIndexOf("\r\n", pos)+2!=pos)))
				b.append(formatHeader("Content-Type: ", "text/plain; charset="+Base64Util.getCharset(), false)+"\r\n");
		}
		if (subject.length()>0) b.append(formatHeader("Subject: ", subject, true)+"\r\n");
		if (replyTo.length()>0) b.append(formatHeader("Reply-To: ", replyTo, true)+"\r\n");

		s="";
		// "*" means generate: a filled-in build makes a new date, otherwise the last generated one
		// is reused, if any.
		if (date.equals("*")) {
			if (fillIn) dateValue=DateUtil.rfc822Now();
			if (dateValue.length()>0) s=dateValue;
		} else s=date;
		if (s.length()>0) b.append(formatHeader("Date: ", s, false)+"\r\n");

		s="";
		if (messageId.equals("*")) {
			if (fillIn) messageIdValue=generateMessageId();
			if (messageIdValue.length()>0) s=messageIdValue;
		} else s=messageId;
		if (s.length()>0) b.append(formatHeader("Message-Id: ", s, false)+"\r\n");

		s=sendSocksConnectStart();
		if (s.length()>0) b.append(formatHeader("Cc: ", s, true)+"\r\n");
		// Bcc addresses appear in the header only when AddBCcHeader is set; they are still sent
		// RCPT TO regardless.
		if (addBccHeader) {
			s=sendSocksConnectDomain();
			if (s.length()>0) b.append(formatHeader("Bcc: ", s, true)+"\r\n");
          }
		if (returnReceiptTo.length()>0) b.append("Return-Receipt-To: "+returnReceiptTo+"\r\n");
		if (dispositionNotificationTo.length()>0) b.append("Disposition-Notification-To: "+dispositionNotificationTo+"\r\n");

		switch (this.priority) {
			case 1: b.append("Priority: Normal\r\n"); break;
			case 2: b.append("Priority: Urgent\r\n"); break;
			case 3: b.append("Priority: Non-Urgent\r\n");
		}
		switch (this.importance) {
			case 1: b.append("Importance: High\r\n"); break;
			case 2: b.append("Importance: Normal\r\n"); break;
			case 3: b.append("Importance: Low\r\n");
		}
		switch (this.sensitivity) {
			case 1: b.append("Sensitivity: Personal\r\n"); break;
			case 2: b.append("Sensitivity: Private\r\n"); break;
			case 3: b.append("Sensitivity: Company-Confidential\r\n");
		}
		// User headers come last and already end in CRLF because of normalizeLines.
		if (getOtherHeaders().length()>0) b.append(getOtherHeaders());

		headerText=b.toString();
		headerLines=splitLines(headerText);
	}

	private void sendMail(String s) throws ProviderException {
		String s1;
		byte[] b;
		long offset, total;
		boolean found;

		// Requires a sender and, unless AllowEmptyTo is set, at least one type 0 (To) recipient.
		if (from.length()==0) throw new ProviderException(164, "Please specify a sender (From).");
		found=false;
		for (int i=0;i<recipients.size();i++) if (getRecipient(i).getType()==0) { found=true; break; }
		if (!found) {
			if (!allowEmptyTo) throw new ProviderException(165, "Please specify a recepient (To).");
		}

		// RSET clears any earlier transaction, but only on a live connection and when SendRSET is
		// on.
		if ((outputStream6==null) && sendRset) sendCommand("RSET"); // reset
		// MAIL FROM uses the return path when set, else the sender, reduced to the bare address.
		sendCommandTo(s+" FROM:<"+extractAddress((returnPath.length()>0)?returnPath:from)+">", outputStream6);
		for (int i=0;i<recipients.size();i++) {
			Recipient p=getRecipient(i);
			if (p.getAddress().length()!=0) {
				try { s1=(p.getParameters().length()>0)?" "+p.getParameters():""; sendCommandTo("RCPT TO:<"+p.getAddress()+'>'+s1, outputStream6); }
				catch (ProviderException ex) {
					// A failed RCPT is rethrown when its type's stop flag is set (or for other
					// types) and otherwise only reported. With the defaults, To and Cc failures
					// abort, while Bcc failures continue.
					if (((p.getType()!=0) || stopOnToErrors) && ((p.getType()!=1) || stopOnCcErrors) && ((p.getType()!=2) || stopOnBccErrors)) throw ex;
					else reportError(ex);
				}
			}
		}

		// The 354 reply to DATA is a 3xx, so writeCommand returns and data can follow.
		sendCommandTo("DATA", outputStream6);
		// headerText ends in CRLF, so the extra CRLF makes the blank line that separates headers
		// from body.
		writeBytes(StringUtil.encodeString(sendSocksV4aConnect()+"\r\n"), false, outputStream6);

		b=getMessageBytes();
		offset=getOffset();
		// Progress is measured against body plus attached file: a 1000-byte body and a 500-byte
		// file give a total of 1500.
		total=offset+b.length;
		if (total!=0) {
			streams[0].reset(total);
			onIndex(0);
			// Leading dots are escaped so no body line can be read as the end-of-data marker.
			writeBytes(MimeCharsetCodec.escapeLeadingDots(new ByteBuilder().assign(b)).toBytes(), true, outputStream6);
			if (offset!=0) writeFile(dataHeader, outputStream6);
			onClose(0);
		}

		writeBytes(StringUtil.encodeString("\r\n"), false, outputStream6);
		// Sends the lone "." that ends the data phase, and its reply is checked like any
		// command's.
		sendCommandTo(".", outputStream6); // end of message text
	}

	/**
	 * Fills in Date and Message-Id once here, so the headers sent inside sendMail match them. The
	 * action code picks the verb: 3, 7, 8 and 9 give MAIL, SAML, SOML and SEND.
	 */
	private void sendMailCommand(int action) throws ProviderException {
		buildHeaders(true);
		switch (action) {
			case 3: sendMail("MAIL"); break;
			case 7: sendMail("SAML"); break;
			case 8: sendMail("SOML"); break;
			case 9: sendMail("SEND"); break;
		}
	}

	private void expand() throws ProviderException {
		sendCommand(MimeCharsetCodec.encodeText("EXPN ", sendSocksAuthMethods(), maxHeaderLength, ""));
	}

	/**
	 * VRFY's reply replaces the whole recipient list with a single entry built from that reply
	 * line.
	 */
	private void sendNtlmConnect() throws ProviderException {
		sendCommand(MimeCharsetCodec.encodeText("VRFY ", sendSocksAuthMethods(), maxHeaderLength, ""));
		recipients.clear();
		recipients.add(new Recipient("", lastResponse, "", 0));
	}

	/**
	 * Clears only per-message fields; server, credentials, hello name and options stay.
	 */
	protected void clearMessage() {
		messageIdValue=dateValue=returnPath=returnReceiptTo=dispositionNotificationTo=dataHeader=messageText=otherHeaders=subject=replyTo=from="";
          messageId=date="*";
          priority=importance=sensitivity=0;
          messageBytes=EMPTY_BYTES;
          recipients.clear();
     }

	@Override
	void setReadyState() { protocolState=3; }

	/**
	 * Does nothing when already connected. Any failure during greeting, TLS or AUTH forces a
	 * disconnect before the exception is rethrown.
	 */
	private void sendNegotiateConnect() throws ProviderException {
		if (!isConnected()) {
			String local=this.hello;
			// An empty hello name falls back to the local host name.
			if (this.hello.length()==0) local=HashtableUtil.localHostName();

			logEvent(2, "Connecting to mail server.");
			openSocket();
			boolean restartEncryption=false;
				try {
					switch (getConnectMode()) {
						case 0:
							// implicit TLS unless on a standard submission port
							if ((getRemotePort()!=25) && (getRemotePort()!=587)) { startSslNow(); break; }
						case 2:
							sendCommand(null);
							// Records that the greeting was already read, so after TLS only EHLO
							// is repeated, as the server forgets extensions once STARTTLS
							// completes.
							restartEncryption=true;
							sendEhlo(local); // EHLO for tls extensions
							sendCommand("STARTTLS");
							startSslNow();
							break;
						case 1:
							startSslNow();
					}

					if (!restartEncryption) sendCommand(null);
					sendEhlo(local);

					AuthBuffer auth=new AuthBuffer(null, syncObject);
					auth.setMode(1);

					switch (authMode) {
						case 0:
							// AUTH LOGIN runs only when both user name and password are set; the
							// password line is sent masked.
							if ((userName.length()>0) && (password.length()>0)) {
                                    sendCommand("AUTH LOGIN");
								auth.append(StringUtil.encodeString(userName));
                                    auth.process(2);
								sendCommand(StringUtil.decodeString(auth.getOutput()));
								auth.append(StringUtil.encodeString(password));
                                    auth.process(2);
                                    writeCommand(StringUtil.decodeString(auth.getOutput()), null, true);
							}
							break;

                          case 1: {
                                    sendCommand("AUTH CRAM-MD5");
                                    // The CRAM-MD5 challenge is the 334 reply's text after its
                                    // first space.
                                    sendCommand(StringUtil.toBase64(computeCramDigest(StringUtil.encodeString(lastResponse.substring(lastResponse.indexOf(" ")+1)), this.userName, this.password)));
                                    break;
							}

   					case 2: {
							// Two NTLM rounds: the first message has an empty challenge, and the
							// second answers the challenge in the server's reply.
							sendCommand("AUTH NTLM "+buildNtlmResponse("NTLM", this.userName, this.password, getRemoteHost(), ""));
							sendCommand(buildNtlmResponse("NTLM", this.userName, this.password, getRemoteHost(), lastResponse.substring(lastResponse.indexOf(" ")+1)));
							break;
   					}

                         case 4: {
						KeyBuilder k=new KeyBuilder();
                                         k.setMechanism(1);
                                         sendCommand("AUTH PLAIN "+k.buildKey(this.userName, this.password, authIdentity));
                                         break;
   					}

                         case 6: {
                                   String hostName=getKerberosSpn();
							// Without a configured SPN, "SMTP/" plus the remote host is used.
							if ((hostName==null) || (hostName.length()==0)) hostName="SMTP/"+getRemoteHost();
                                   sendCommand("AUTH GSSAPI "+buildNtlmResponse("Kerberos", this.userName, this.password, hostName, ""));
							sendCommand(buildKerberosResponse(StringUtil.substringFrom(lastResponse, lastResponse.indexOf(" ")+1), this.userName));
                                   break;
					}

					case 7: {
						XOAuth2TokenBuilder builder=new XOAuth2TokenBuilder();
						builder.setMechanism(1);
						sendCommand("AUTH XOAUTH2 "+builder.buildAuthString(userName, password, authIdentity));
						// A 334 reply to XOAUTH2 means the token was rejected. Its decoded detail
						// goes into the error, and an empty line ends the exchange first.
						if (lastResponse.startsWith("334 ")) {
							local=StringUtil.decodeString(StringUtil.decodeBase64(lastResponse.substring(4).trim()));
							sendRaw("\r\n");
							throw new ProviderException(161, "SMTP protocol error.  Invalid SASL XOAUTH2 credentials. "+local+".");
						}
						break;
					}
				}
			}
			catch (ProviderException ex) { sendPlainConnect(); throw ex; }
		}
	}

	/**
	 * Ignores errors both from QUIT and from connect(false), so it never throws and is safe inside
	 * catch and finally blocks.
	 */
	private void sendPlainConnect() {
		if (isConnected()) {
			try { logEvent(2, "Forcing disconnection from SMTP server."); sendCommand("QUIT"); }
			catch (Exception ex) { } // QUIT or reply to QUIT failed or timed out
			try { connect(false); }
			catch (Exception ex) {}
		}
	}

	@Override
	void resetMasterThread() {
		super.resetMasterThread();
  	}

	/**
	 * Action 0 cancels without the busy check. Every other action claims activeAction under
	 * syncObject, and a second concurrent call fails with 166.
	 */
	protected void performAction(int action) throws ProviderException {
		boolean stayOpen;
		ProviderException ex;

		switch (action) {
			case 0: cancelAction(); return;
			default:
				synchronized (syncObject) {
					if (this.activeAction!=0) throw new ProviderException(166, "Busy performing current action.");
					resetMasterThread();
					this.activeAction=action;
				}
		}

		// The connection is left open afterwards only when it was already open or the action is 1
		// (connect); a send without a prior connect disconnects when it is done.
		if (isConnected() || (action==1)) stayOpen=true; else stayOpen=false;
		try {
			switch (action) {
				case 1: sendNegotiateConnect(); break;
                    case 2: sendPlainConnect(); break;
				case 3: case 8: case 7: case 9:
					// In stream mode no connection is made; the transaction is written to
					// outputStream6.
					if (outputStream6==null) sendNegotiateConnect();
					sendMailCommand(action);
					break;
				case 4: clearMessage(); break;
				case 5:
					sendNegotiateConnect();
					expand();
					break;
				case 6:
					sendNegotiateConnect();
					sendNtlmConnect();
					break;
				case 10:
					sendNegotiateConnect();
					if (pendingCommand.length()>0) sendCommand(pendingCommand);
			}

		} finally {
			// A recorded exception is rethrown after cleanup, and activeAction returns to 0 even
			// when it is thrown. Code 201 first calls connect(false).
			ex=this.exception;
			if (!stayOpen) sendPlainConnect();
			synchronized (syncObject) {
				try { if (ex!=null) { if (ex.getErrorCode()==201) connect(false); throw ex; } }
				finally { this.activeAction=0; }
			}
			clearLastResponse();
		}

	}

	public Recipient getRecipient(int i) throws ProviderException {
		ensureRecipient(i);
		return ((Recipient)recipients.elementAt(i));
	}

	/**
	 * Throws 202 outside 0 to size-1 and fills a null slot with a new Recipient.
	 */
	void ensureRecipient(int i) throws ProviderException {
		if ((i<0) || (i>=recipients.size())) throw new ProviderException(202, "Invalid MessageRecipientIndex");
		else if (recipients.elementAt(i)==null) recipients.setElementAt(new Recipient(), i);
	}

	public void setHost(String s) throws ProviderException {
		try { setRemoteHost(s); } 
		catch (ProviderException ex) { throw ex; }
	}

	public void setFrom(String v) { this.from=(v!=null)?v:""; }

	/**
	 * To, Cc and Bcc are stored in the shared recipient list as types 0, 1 and 2, and the matching
	 * getters join them back.
	 */
	public void setTo(String h) { ParameterListTokenizer.setValues(this.recipients, (h!=null)?h:"", 0); }

	public String sendSocksAuthMethods() { return ParameterListTokenizer.joinValues(this.recipients, 0); }

	public void setCc(String s) { ParameterListTokenizer.setValues(this.recipients, (s!=null)?s:"", 1); }

	public String sendSocksConnectStart() { return ParameterListTokenizer.joinValues(this.recipients, 1); }

	public void setBcc(String s) { ParameterListTokenizer.setValues(this.recipients, (s!=null)?s:"", 2); }

	public String sendSocksConnectDomain() { return ParameterListTokenizer.joinValues(this.recipients, 2); }

	public String sendSocksConnectNoAuth() { return returnPath; }

	public void setReturnPath(String s) { this.returnPath=StringUtil.normalize(s); }

	public void setReplyTo(String r) { this.replyTo=(r!=null)?r:""; }

	public void setSubject(String s) { this.subject=(s!=null)?s:""; }

	public String getOtherHeaders() { return otherHeaders; }

	public final void setOtherHeaders(String h) { storeOtherHeaders(h); }

    protected String getHeaderText() { return otherHeaders; }

	/**
	 * Every store goes through normalizeLines, so buildHeaders can append the text directly.
	 */
	protected void storeOtherHeaders(String h) { this.otherHeaders=normalizeLines(h); }

	// CRLF line ends, and the last line ended too, so the headers close before the blank line.
	private static String normalizeLines(String h) {
		String s=StringUtil.normalizeLines((h!=null)?h:"");
		// "X-A: 1" becomes "X-A: 1\r\n", while empty text stays empty and adds no line.
		return ((s.length()>0) && !s.endsWith("\r\n"))?s+"\r\n":s;
	}

	// The size of the attached file; 0 without one.
	private long getOffset() { return (dataHeader.length()==0)?0:new java.io.File(dataHeader).length(); }

	/**
	 * Writes the bytes to the stream when one is given, else sends them to the server. Message
	 * data (transfer set) raises a Transfer event with the bytes sent so far.
	 */
	private void writeBytes(byte[] b, boolean transfer, OutputStream out) throws ProviderException {
		// Only the stream path adds to streams[0].byteCount here.
		if (out!=null) {
			if (ignoreWrites) return;
			try { out.write(b); }
			catch (IOException ex) { throw new ProviderException(304, ex.getMessage()); }
			streams[0].byteCount+=b.length;
		}
		else sendData(b);
		if (transfer) notifyBlock(0, streams[0].byteCount, b);
	}

	// Sends the attached file after the message text, leading dots escaped like the text's.
	private void writeFile(String name, OutputStream out) throws ProviderException {
		byte[] b;
		try { b=java.nio.file.Files.readAllBytes(new java.io.File(name).toPath()); }
		catch (IOException ex) { throw new ProviderException(302, "Cannot read AttachedFile: "+ex.getMessage()); }
		writeBytes(MimeCharsetCodec.escapeLeadingDots(new ByteBuilder().assign(b)).toBytes(), true, out);
	}

	public byte[] getMessageBytes() {
		// Encodes lazily using the current charset; an encoding failure leaves an empty body.
		if (messageBytes==null) try { messageBytes=Base64Util.toBytes(messageText); } catch (ProviderException ex) { messageBytes=EMPTY_BYTES; }
		return messageBytes;
	}

	public String sendSocksV4Connect() {
		// Returns the encoded body decoded with the charset, falling back to the default decoding;
		// before encoding, it returns the text as set.
		if (messageBytes!=null) try { return StringUtil.decodeWithCharset(messageBytes, Base64Util.getCharset()); }
			catch (ProviderException ex) { return StringUtil.decodeString(messageBytes); }
		else return messageText;
	}

	public void setMessageText(String m) throws ProviderException { messageText=(m!=null)?m:""; messageBytes=null; }

	/** Command: sends the command line to the server (connecting first) and reads its reply. */
	public void setCommand(String c) throws ProviderException { pendingCommand=(c!=null)?c:""; if (pendingCommand.length()>0) performAction(10); }

	public String getHello() { return hello; }

	public void setHello(String h) { this.hello=(h!=null)?h:""; }

	/** The credentials AUTH sends. */
	public void setUser(String u) { this.userName=(u!=null)?u:""; }

	public void setPassword(String p) { this.password=(p!=null)?p:""; }

	public boolean finishConnect() { return allowEmptyTo; }

	public void setAllowEmptyTo(boolean e) { allowEmptyTo=e; }

	public int scheduleReady() { return maxHeaderLength; }

	/**
	 * Negative lengths become 0, so -5 stores 0.
	 */
	public void setMaxHeaderLength(int l) { maxHeaderLength=(l>0)?l:0; }

	public void setPriority(int p) { priority=p; }

	public void setSensitivity(int s) { sensitivity=s; }

	public void setReturnReceiptTo(String r) throws ProviderException { returnReceiptTo=StringUtil.normalize(r); }

	public void setImportance(int i) throws ProviderException { importance=i; }

	public void setDispositionNotificationTo(String d) throws ProviderException { dispositionNotificationTo=StringUtil.normalize(d); }

	@Override
	public void fireStatusEvent(String s, int i, String s1, String s2) {
		if (listener25!=null) listener25.setNamedValue(s, i, s1);
	}

	@Override
	public void onConnected(int error, String s) {
		// A nonzero error is reported as 162 rather than thrown.
		if (error==0) logEvent(2, "Connected.");
		else reportError(new ProviderException(162, "Error communicating with server."));
	}

	@Override
	public void onDisconnected(int error, String s) {
		if (error==0) logEvent(2, "Disconnected.");
		else reportError(new ProviderException(162, "Error communicating with server."));
	}

    @Override
    public void onIndex(int i) { if (listener25!=null) listener25.setNullAt(i); }

	@Override
	public void notifyBlock(int segmentNumber, long segmentOffset, byte[] data) {
		// Stores the chunk before notifying, so TransferText reflects the latest block.
		transferText=data;
		if (listener25!=null) listener25.setBinaryAt(segmentNumber, segmentOffset, streams[segmentNumber].progress(segmentOffset), data);
	}

    @Override
    public void onClose(int i) { if (listener25!=null) listener25.setNull(i); }

    @Override
    public void onError(int tag, String value) { if (listener25!=null) listener25.setNamedNull(tag, value); }

    @Override
    public void logEvent(int i, String s) { if (listener25!=null) listener25.setStringAt(i, s); }

    public void setName(String s) { if (listener25!=null) listener25.setName(s); }
}
