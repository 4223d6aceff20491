/*
 * Runs the server side of a MySQL-style login. startScramble makes two random seeds, keeps their
 * concatenation in scramble and builds the initial handshake packet; it must come before either
 * handler, since both check the password against that scramble. handleHandshakeResponse parses the
 * client reply and either hands the connection to TLS (returning null and setting switched), asks
 * for an authentication switch, or authenticates; the switch reply goes to handleAuthSwitch. Every
 * reply packet carries the incoming sequence id plus one, and the handlers log without a null
 * check, so setLogger must be called first.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class HandshakeAuthenticator {

	/**
	 * Null until startScramble; set to SentScramble, AuthSwitch or Authenticated, and left
	 * unchanged by every failure path.
	 */
	private AuthState state;

	private byte[] scramble;

	private LoginState authState = new LoginState();

	private RemotingLogger logger;

	private final String host;

	private final ScopeContext config;

	private final ConnectionManager connectionInfo;

	private boolean switched = false;

	public HandshakeAuthenticator(String host, ScopeContext config, ConnectionManager connInfo) {
		this.host = host;
		this.config = config;
		connectionInfo = connInfo;
	}

	public void setLogger(RemotingLogger logger) {
		this.logger = logger;
	}

	/**
	 * Writes, in order: a leading byte, the version string, thread id, first seed and a zero byte,
	 * the capability low half, charset byte, status, capability high half, another single byte,
	 * ten zero bytes, the second seed and a zero byte, and the plug-in name; wrapPacket then
	 * frames the body with the sequence id.
	 */
	private static byte[] buildHandshakeResponse(byte sequenceId, int threadId, byte[] scramble1, byte[] scramble2,
			boolean isSsled, boolean compression) throws Exception {
		BufferedByteSink out = new BufferedByteSink();
		out.writeByte(10);
		MySqlPacketCodec.writeNullTerminatedString(out, SessionVariables.versionNumber, CharsetInfo.defaultCharset);

		out.writeInt32(threadId);
		out.writeBytes(scramble1);
		out.writeByte(0);
		// Build server capability flags
		int capabilityFlags = 565768;
		if (isSsled) {
			capabilityFlags |= 0x2000;
		}
		if (compression) {
			capabilityFlags |= 0x800;
		}

		// The flags are split into 16-bit halves written apart; a value of 0x12345678 would go out
		// as 0x5678 here and 0x1234 further on.
		int serverCapabilities = capabilityFlags & 0xFFFF;
		out.writeInt16(serverCapabilities);
		// Charset default num.
		out.writeByte(33);
		// Server status.
		out.writeInt16(2);

		int extendedCapabilities = (capabilityFlags >>> 16) & 0xFFFF;
		out.writeInt16(extendedCapabilities);

		out.writeByte(21);
		byte[] filterReserved = new byte[10];
		out.writeBytes(filterReserved);
		out.writeBytes(scramble2);
		out.writeByte(0x00);
		// authentication plug-in name
		MySqlPacketCodec.writeNullTerminatedString(out, "mysql_native_password", CharsetInfo.defaultCharset);
		return MySqlPacketCodec.wrapPacket(out, sequenceId);
	}

	public byte[] startScramble(int sequence, int threadId, boolean isSsled, boolean compression) throws Exception {

		byte[] scramble1s = MySqlPacketCodec.randomSeedShort();
		byte[] scramble2 = MySqlPacketCodec.randomSeedLong();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(scramble1s);
		out.write(scramble2);
		scramble = out.toByteArray();
		// The sequence is cast to a byte, keeping only its low 8 bits.
		byte[] bytes = buildHandshakeResponse((byte) sequence, threadId, scramble1s, scramble2, isSsled, compression);
		state = AuthState.SentScramble;
		return bytes;
	}

	private byte[] authenticate(byte sequenceId, String authData, byte[] bmsg) {
		// authData is null on the switch path; for the clear password plug-in it is the string
		// read after the plug-in name.
		if (checkPassword(authState.user, authData, bmsg, scramble)) { // ok
			logger.log(2, host, MessageCatalog.formatMessage("User {0} connected from {1}:{2}.", authState.user,
					connectionInfo.getRemoteHost(host), "" + connectionInfo.getRemotePort(host)));
			// Runs only after the password passed; a client without bit 0x200 gets an error packet
			// and state stays as it was.
			if ((authState.capabilityFlags & 0x200) == 0) {
				MySqlErrorCode err = MySqlErrorCode.connectionLost.withMessage("The protocol version must greater than 4.1.");
				return MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(sequenceId), err, CharsetInfo.defaultCharset);
			}
			state = AuthState.Authenticated;
			return MySqlPacketCodec.buildOkPacket(PacketHeader.increment(sequenceId), 0, 0, 0, "", false, CharsetInfo.defaultCharset);
		} else { // err
			String message = MessageCatalog.formatMessage("Access denied for user '{0}'@'{1}'. {2}", authState.user,
					connectionInfo.getRemoteHost(host), "Invalid username or password.");
			logger.log(0, host, message);
			// Every failed check is recorded against the client address.
			connectionInfo.reportBlockedIp(connectionInfo.getRemoteHost(host));
			MySqlErrorCode err = MySqlErrorCode.accessDenied.withMessage(message);
			return MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(sequenceId), err, CharsetInfo.defaultCharset);
		}
	}

	public byte[] handleAuthSwitch(byte[] message) {
		ByteArrayStream buffer = new ByteArrayStream(message);
		byte sequenceIdd = 0;
		byte[] bmsg = null;
		try {
			// The switch reply is a 3-byte length, a sequence byte and that many response bytes; a
			// short packet throws and yields an error packet built on whatever sequence was read,
			// 0 if none.
			int authPluginDataLen = buffer.readUnsignedInt24();
			sequenceIdd = (byte) buffer.readByte();
			bmsg = buffer.readBytes(authPluginDataLen);
		} catch (IOException e) {
			logger.log(0, host, "Invalid authentication switch request packet");
			MySqlErrorCode err = MySqlErrorCode.connectionLost.withMessage("Invalid authentication switch request packet");
			return MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(sequenceIdd), err, CharsetInfo.defaultCharset);
		}
		return authenticate(sequenceIdd, null, bmsg);
	}

	public byte[] handleHandshakeResponse(byte[] message, SessionVariables vt, TlsServerConnection cmdsrv) {
		ByteArrayStream buffer = new ByteArrayStream(message);
		byte sequenceId = 0;
		byte[] bmsg = null;
		String authPlugin = null;
		try {
			// The 3-byte packet length is read and discarded.
			buffer.readUnsignedInt24();
			sequenceId = (byte) buffer.readByte();
			authState.capabilityFlags = buffer.readInt();
			// A packet that ends right after the flags is the short form; the method returns null,
			// which callers can tell apart by isSwitched.
			if (!buffer.hasRemaining() && (authState.capabilityFlags & 0x800) > 0) {
				// SSL request: hand the connection over to the command server
				cmdsrv.start();
				switched = true;
				return null;
			}
			int maxPacketSize = vt.getInt(SessionVariables.maxAllowedPacket, MySqlPacketCodec.maxPacketSize);
			int clientMaxPackdetSize = buffer.readInt();
			logger.log(2, this.host,
					MessageCatalog.formatMessage("The client max packet size is {0}.", clientMaxPackdetSize));
			// Clamped to the range 0 to the server limit: a client value of 16777216 with a limit
			// of 4194304 becomes 4194304, and -5 becomes 0.
			clientMaxPackdetSize = Math.min(Math.max(0, clientMaxPackdetSize), maxPacketSize);
			vt.set(SessionVariables.maxAllowedPacket, "" + clientMaxPackdetSize);
			// Check character set
			int charsetNumber = buffer.readByte();
			CharsetInfo charset = CharsetInfo.forNumber(charsetNumber);
			if (charset == null) {
				String message1 = MessageCatalog.formatMessage("The Charset {0} is not supported", charsetNumber);
				logger.log(0, host, message1);
				MySqlErrorCode err = MySqlErrorCode.connectionLost.withMessage(message1);
				return MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(sequenceId), err, CharsetInfo.defaultCharset);
			}
			vt.set(SessionVariables.characterSetClient, charset.getName());
			vt.set(SessionVariables.characterSetResults, charset.getName());

			// skip the reserved filler
			buffer.readBytes(23);

			// The same hand-over applies to a request that ends after the reserved filler.
			if (!buffer.hasRemaining() && (authState.capabilityFlags & 0x800) > 0) {
				// SSL request: hand the connection over to the command server
				cmdsrv.start();
				switched = true;
				return null;
			}

			// user name
			authState.user = MySqlPacketCodec.readNullTerminatedString(buffer, charset.getJavaCharset(),
					charset.getMaxBytesPerChar());
			// password
			int len = (int) MySqlPacketCodec.readLengthEncodedInteger(buffer);
			bmsg = buffer.readBytes(len);

			// A database name follows only when flag value 8 is set.
			if ((authState.capabilityFlags & 8) > 0) {
				authState.database = MySqlPacketCodec.readNullTerminatedString(buffer, charset.getJavaCharset(),
						charset.getMaxBytesPerChar());
			}
			authState.authPlugin = MySqlPacketCodec.readNullTerminatedString(buffer, charset.getJavaCharset(),
					charset.getMaxBytesPerChar());

			// With no plug-in name, the response bytes just read are dropped and the client is
			// asked to switch using the same scramble; its answer then arrives at
			// handleAuthSwitch.
			if (StringUtil.isEmpty(authState.authPlugin)) {
				state = AuthState.AuthSwitch;
				authState.authPlugin = "mysql_native_password";
				return MySqlPacketCodec.buildAuthSwitchPacket(PacketHeader.increment(sequenceId), scramble, "mysql_native_password");
			} else {
				if (bmsg != null && authState.authPlugin != null) {
					if (StringUtil.equalsIgnoreCase("mysql_clear_password", authState.authPlugin)) {
						authPlugin = MySqlPacketCodec.readNullTerminatedString(buffer, charset.getJavaCharset(),
								charset.getMaxBytesPerChar());
					}
				}
			}

		} catch (Exception e) {
			logger.log(0, host, MessageCatalog.formatMessage("Invalid handshake authentication packet, {0}.",
					DatedFileLogger.getStackTraceText(e)));
			MySqlErrorCode err = MySqlErrorCode.connectionLost.withMessage(MessageCatalog.formatMessage(
					"Invalid handshake authentication packet, {0}.", CodedException.messageOf(e)));
			return MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(sequenceId), err, CharsetInfo.defaultCharset);
		}
		return authenticate(sequenceId, authPlugin, bmsg);
	}

	public AuthState getState() {
		return state;
	}

	public boolean isSwitched() {
		return switched;
	}

	public String getDatabase() {
		return authState.database;
	}

	public String getUser() {
		return authState.user;
	}

	/**
	 * Looks up the account through config.writer and fails when there is no writer or no account.
	 * The hasher is given the client's response bytes, the seed, the account description and the
	 * shared key, and its isReady result decides; an exception is logged and counts as a failed
	 * check.
	 */
	private boolean checkPassword(String user, String password, byte[] encryptedPassword, byte[] seed) {
		Option option = null;
		if (config.writer != null) {
			option = config.writer.findAccount(user);
		}
		if (null == option)
			return false;
		try {
			return new PasswordHasher(encryptedPassword, seed, option.getDescription(), ScopeContext.sharedKey).isReady();
		} catch (Exception e) {
			logger.log(0, host,
					MessageCatalog.formatMessage("Access denied for user '{0}'@'{1}'. {2}", user,
							connectionInfo.getRemoteHost(host), CodedException.messageOf(e)));
		}
		return false;
	}

	/** What the client's handshake response said; named apart from the AuthState enum. */
	class LoginState {
		public int capabilityFlags;

		public String user;

		public String authPlugin;

		public String database;
	}
}
