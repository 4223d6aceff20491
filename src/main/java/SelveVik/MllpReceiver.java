package SelveVik;

import java.io.ByteArrayOutputStream;

/**
 * MLLP (HL7 Minimal Lower Layer Protocol) client, the sending side of ProtocolServer: each message
 * goes out as start block, data, end block, EOL. Under MLLP release 2 (mode 2, the default) the
 * server answers every message with a commit acknowledgement (start block, ACK or NAK, end block,
 * EOL), and sendMessage waits for it. Frames the server sends back are read with the same framing
 * and, under release 2, acknowledged in turn. Events go to the owner when it is an
 * InterchangeListener: onInfo connected, onWarning disconnected, onError error, onSegment
 * connection status, onElement log, onStart/onBinary/onEnd a received message, onFlag the
 * ACK (true) or NAK (false) for a sent message, onFlags the accept flag for the reply to a received
 * one.
 */
public class MllpReceiver extends SecureTcpClient {
	private InterchangeListener listener = null;
	private int mode = 2;
	private byte startBlockChar = 0x0b;
	private byte endBlockChar = 0x1c;
	private byte eolChar = 0x0d;
	private byte ackChar = 0x06;
	private byte nakChar = 0x15;
	private int logLevel = 1;

	// receive side: 0 before a start block, 1 inside a frame, 2 after its end block (EOL expected)
	private int readState = 0;
	private ByteArrayOutputStream frame = new ByteArrayOutputStream();
	// commit acknowledgement for the message last sent: 0 none awaited, 1 awaited, 2 ACK, 3 NAK
	private int ackState = 0;

	public MllpReceiver(Object owner, Object sync) {
		super(owner, sync);
		if (owner instanceof InterchangeListener) {
			listener = (InterchangeListener) owner;
		}
	}

	@Override
	public void setOwner(Object owner) {
		super.setOwner(owner);
		if (owner instanceof InterchangeListener) {
			listener = (InterchangeListener) owner;
		}
	}

	@Override
	public void reset() {
		super.reset();
		mode = 2;
		startBlockChar = 0x0b;
		endBlockChar = 0x1c;
		eolChar = 0x0d;
		ackChar = 0x06;
		nakChar = 0x15;
		logLevel = 1;
		readState = 0;
		frame.reset();
		ackState = 0;
	}

	/**
	 * Sends one message in an MLLP frame. Under release 2 it waits (up to the timeout) for the
	 * server's commit acknowledgement and throws when the server answers NAK.
	 */
	public void sendMessage(byte[] message) throws ProviderException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(message.length + 3);
		out.write(startBlockChar);
		out.write(message, 0, message.length);
		out.write(endBlockChar);
		out.write(eolChar);
		synchronized (syncObject) {
			ackState = (mode == 2) ? 1 : 0;
			log(2, "Sending " + message.length + " bytes of data.");
			sendData(out.toByteArray());
			if (mode != 2) {
				return;
			}
			resetMasterThread();
			try {
				while (ackState == 1) {
					waitRemaining();
				}
			} finally {
				popMasterThread();
			}
			boolean acked = ackState == 2;
			ackState = 0;
			if (!acked) {
				throw new ProviderException(671, "The server sent a negative commit acknowledgement (NAK).");
			}
		}
	}

	@Override
	public void fireDataEvent(byte[] data, boolean lineEnd) {
		synchronized (syncObject) {
			for (int i = 0; i < data.length; i++) {
				byte b = data[i];
				switch (readState) {
					case 0:
						if (b == startBlockChar) {
							frame.reset();
							readState = 1;
						} else {
							log(1, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + StringUtil.toHex(data, i, 1) + ").");
						}
						break;
					case 1:
						if (b == endBlockChar) {
							readState = 2;
						} else {
							frame.write(b);
						}
						break;
					default:
						readState = 0;
						if (b != eolChar) {
							fireError(671, "An EOL character was not received immediately after the end block character.");
							// not consumed: it is scanned again for a start block
							i--;
						}
						frameReceived(b == eolChar);
				}
			}
		}
	}

	// A whole frame has arrived: either the commit acknowledgement of the message sent, or a
	// message from the server.
	private void frameReceived(boolean wellFormed) {
		byte[] content = frame.toByteArray();
		frame.reset();
		if (content.length == 1 && (content[0] == ackChar || content[0] == nakChar)) {
			boolean acked = content[0] == ackChar;
			if (ackState == 1) {
				ackState = acked ? 2 : 3;
			}
			log(1, acked ? "Received a positive commit acknowledgement (ACK)." : "Received a negative commit acknowledgement (NAK).");
			if (listener != null) {
				listener.onFlag(acked);
			}
			syncObject.notifyAll();
			return;
		}
		if (listener != null) {
			listener.onStart();
			listener.onBinary(content.length, content);
			listener.onEnd();
		}
		if (mode == 2) {
			boolean[] accept = { wellFormed };
			if (listener != null) {
				listener.onFlags(accept);
			}
			try {
				sendData(new byte[] { startBlockChar, accept[0] ? ackChar : nakChar, endBlockChar, eolChar });
			} catch (ProviderException e) {
				fireError(e.getErrorCode(), e.getMessage());
			}
		}
	}

	private void log(int level, String message) {
		if (level <= logLevel && listener != null) {
			listener.onElement(level, message, level == 1 ? "INFO" : "VERBOSE");
		}
	}

	private void fireError(int code, String message) {
		if (listener != null) {
			listener.onError(code, message);
		}
	}

	@Override
	public void fireConnectionEvent(int code, String message) {
		if (listener != null) {
			listener.onInfo(code, message);
		}
	}

	@Override
	public void fireProtocolEvent(int code, String message) {
		synchronized (syncObject) {
			// a message cut off by the disconnect is dropped, and a sender waiting for its
			// acknowledgement stops waiting
			readState = 0;
			frame.reset();
			if (ackState == 1) {
				ackState = 3;
			}
			syncObject.notifyAll();
		}
		if (listener != null) {
			listener.onWarning(code, message);
		}
	}

	@Override
	public void reportError(int code, String message) {
		fireError(code, message);
	}

	@Override
	public void fireStatusEvent(String message, int code, String description, String detail) {
		if (listener != null) {
			listener.onSegment(message, code, description);
		}
	}

	@Override
	public void logMessage(int level, String message, String category) {
		if (listener != null) {
			listener.onElement(level, message, category);
		}
	}

	@Override
	public void onTlsStatus(String message) {
		super.onTlsStatus(message);
		if (listener != null) {
			listener.onTlsStatus(message);
		}
	}

	@Override
	public void checkServerCertificate(byte[] certData, String subject, String issuer, String status, boolean[] accept) {
		super.checkServerCertificate(certData, subject, issuer, status, accept);
		if (listener != null) {
			listener.onCertificate(certData, subject, issuer, status, accept);
		}
	}

	@Override
	protected String getConfigValue(PropertyAccessor attr) throws ProviderException {
		// the same settings as ProtocolServer; each character is given as a number (0x0B or 11)
		if (attr.matchesName("StartBlockChar")) {
			if (attr.isBare()) {
				return "" + startBlockChar;
			}
			startBlockChar = (byte) (attr.getInt() & 0xff);
		} else if (attr.matchesName("EndBlockChar")) {
			if (attr.isBare()) {
				return "" + endBlockChar;
			}
			endBlockChar = (byte) (attr.getInt() & 0xff);
		} else if (attr.matchesName("EOLChar")) {
			if (attr.isBare()) {
				return "" + eolChar;
			}
			eolChar = (byte) (attr.getInt() & 0xff);
		} else if (attr.matchesName("ACKChar")) {
			if (attr.isBare()) {
				return "" + ackChar;
			}
			ackChar = (byte) (attr.getInt() & 0xff);
		} else if (attr.matchesName("NAKChar")) {
			if (attr.isBare()) {
				return "" + nakChar;
			}
			nakChar = (byte) (attr.getInt() & 0xff);
		} else if (attr.matchesName("MLLPVersion")) {
			if (attr.isBare()) {
				return "" + mode;
			}
			mode = attr.getInt();
		} else if (attr.matchesName("LogLevel")) {
			if (attr.isBare()) {
				return "" + logLevel;
			}
			logLevel = attr.getInt();
		} else {
			return super.getConfigValue(attr);
		}
		return "";
	}
}
