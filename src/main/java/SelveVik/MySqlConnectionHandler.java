package SelveVik;

import java.nio.charset.Charset;

/**
 * Handles an incoming database connection using the MySQL protocol.
 */
/*package*/ abstract class MySqlConnectionHandler implements Digester {

    /**
     * The LOCK guards counter so that concurrent connections get distinct ids.
     */
    private static Object LOCK = new Object();
    private static int counter = 0;

    // Channel used to send data and to close the connection.
    private ConnectionManager channel;

    // Entry-point to the built-in integrated Logger.
    protected RemotingLogger errorSink;

    // Execution context provides access to global, shared functionality.
    protected ScopeContext context;

    // Identifies the current connection.
    private int connectionId;

    // Maximal packet size of this session.
    private long sessionSeed;

    // Helper class used to represent the connection state and implement the authentication.
    private HandshakeAuthenticator authState;

    // Packet reader that assembles packets from the incoming data.
    private final FrameReader packetReader;
    
    // Packet sink to send packets to the client.
    protected final TlsServerConnection packetSink;
    
    // Packet sink used for responses and error packets.
    protected final ClientOutput errorSender;
    
    // Session-specific persistent state.
    protected ColumnPair session;

    // Handler of the authenticated connection.
    protected SystemVariables databaseHandler;

    // Name of the current connection.
    protected final String connectionName;

    /**
     * Creates a new MySqlConnectionHandler.
     *
     * @param channel        the channel of the connection.
     * @param connectionName the name of the connection.
     * @param errorLogger    the logger for messages.
     */
    public MySqlConnectionHandler(final ConnectionManager channel, final String connectionName, final RemotingLogger errorLogger) {
        this.channel = channel;
        this.errorSink = errorLogger;
        this.connectionId = nextId();
        this.connectionName = connectionName;
        // Both senders and the reader use the same channel and connection name.
        this.packetSink = new TlsServerConnection(this.connectionName, this.channel);
        this.packetReader = new FrameReader(packetSink);
        this.errorSender = new FilteredOutput(this.connectionName, this.channel, packetSink);
    }

    /**
     * Attach the execution context with the specified <code>ScopeContext</code>.
     *
     * @param context    a <code>ScopeContext</code> with persistent shared state.
     */
    public void attach(final ScopeContext context) {
        // This must run before reset or update, since both read context.
        this.context = context;

        // Create session local store and copy the global values.
        this.context.localStore = new SessionVariables(new NoOpListener());
        // Each connection gets its own copy of the globals, so session changes stay local.
        this.context.localStore.copyFrom(this.context.globalStore);

        // Apply the maximal packet size of this session to the packet reader.
        this.sessionSeed = this.context.localStore.getInt(SessionVariables.maxAllowedPacket, MySqlPacketCodec.maxPacketSize);
        this.packetReader.setSequence(sessionSeed);
    }


    /**
     * Starts the authentication handshake.
     */
    @Override
    public void reset() {
        // Authentication was already started.
        if (authState != null) {
            return;
        }

        // Start authentication process and send the scramble to client.
        authState = new HandshakeAuthenticator(connectionName, context, channel);
        // The second setLogger call replaces the first, so errorSink is the logger that ends up in
        // effect.
        authState.setLogger(((MySqlServer) channel).getLogger());
        authState.setLogger(errorSink);
        try {
            final byte[] scrambleBuffer = authState.startScramble(0, connectionId, false, context.enabled);
            channel.sendBytes(connectionName, scrambleBuffer, 0, scrambleBuffer.length);
        } catch (Exception e) {
            // If sending the scramble fails, the error is only logged and the connection is not
            // closed.
            errorSink.log(0, connectionName, StringUtil.getMessage(e));
        }
    }

    /**
     * Updates the service with the specified <code>byte</code> array.
     *
     * @param data  the data from the client.
     * @param start the offset of the data.
     * @param bits  the length of the data to process.
     */
    @Override
    public void update(final byte[] data, final int start, final int bits) {
        int remainingLength = bits;
        int dataOffset      = 0;

        // Get the authentication response scramble from the client.
        if (authState.getState() == AuthState.SentScramble) {
            try {
                PacketHeader packetInfo = null;
                // Because of the second condition this is the same as data.length >= 8.
                if (data.length >= 36 || data.length >= 8) {
                    packetInfo = PacketHeader.parse(data, this.sessionSeed);
                }

                // Deliver a handshake packet of 36 or 8 bytes to the authentication handshake.
                if (packetInfo != null && (packetInfo.length == 36 || packetInfo.length == 8)) {
                    packetReader.appendBytes(data, 0, packetInfo.length);
                    remainingLength -= packetInfo.length;
                    dataOffset += packetInfo.length;
                    // The handshake frame is shown to the channel's listener and then passed to
                    // authentication, whose returned response is not sent from this path.
                    final PacketHeader handshake = packetReader.readFrame();

                    channel.notifyData(connectionName, handshake.data, 0, handshake.data.length);

                    handleAuthentication(handshake, new boolean[] { false });
                }
            } catch (Exception e) {
                String statusMessage = CodedException.messageOf(e);
                errorSink.log(0, connectionName, DatedFileLogger.getStackTraceText(e));
                
                // Reply with default error message for unexpected failures.
                byte[] returned = MySqlPacketCodec.buildErrorPacket(PacketHeader.increment((byte) 0), MySqlErrorCode.serverGone.withMessage(statusMessage), CharsetInfo.defaultCharset);
                final Deadline done = new FinalBlockFeed(returned, errorSender);
                done.checkDeadline();
                return;
            }
        }

        // Nothing left to read.
        if (remainingLength == 0) {
            return;
        }

        // Read all remaining bytes from the stream.
        try {
            packetReader.appendBytes(data, dataOffset, remainingLength);
        } catch (ErrorCodeException maxException) {
            // Close the connection without logging.
            if (channel.isConnectionAllowed(connectionName)) {
                channel.disconnect(connectionName);
            }
            return;
        } catch (Exception streamError) {
            errorSink.log(0, connectionName, DatedFileLogger.getStackTraceText(streamError));
            // Close the connection on unexpected stream exceptions.
            if (channel.isConnectionAllowed(connectionName)) {
                channel.disconnect(connectionName); // Cannot recover from preceding error.
            }
            return;
        }

        // Read all frames from the stream. Close this inner loop if exit is requested.
        frameLoop: while(true) {
            PacketHeader frame = null;
            try {
                frame = packetReader.readFrame();
            } catch (Exception frameError) {
                errorSink.log(0, connectionName, DatedFileLogger.getStackTraceText(frameError));
                // Close the connection on unexpected stream or result buffer exceptions.
                if (channel.isConnectionAllowed(connectionName)) {
                    channel.disconnect(connectionName);
                }
                return;
            }

            // No more frames in the stream.
            if (null == frame) {
                // Returning here leaves the connection open and waits for more data.
                return;
            }

            // Show the frame data to the channel's listener.
            channel.notifyData(connectionName, frame.data, 0, frame.data.length);

            // Deliver the frame to the current connection for processing.
            boolean[] isExitRequested = new boolean[] { false };
            final long startTime = System.currentTimeMillis();

            Deadline done = null;
            if (databaseHandler != null) {
                // The handler is marked Busy only while the command runs, and the finally block
                // always puts it back to Idle.
                databaseHandler.setState(WorkerState.Busy);
            }
            try {
                // Process the current request and send the response to the client.
                done = processCommand(frame, isExitRequested);
                done.checkDeadline();
            } catch (RuntimeException e) {
                // Send an error packet to the client and close the connection.
                byte[] returned = MySqlPacketCodec.buildErrorPacket(PacketHeader.increment((byte) 0), MySqlErrorCode.serverGone.withMessage(CodedException.messageOf(e)), CharsetInfo.defaultCharset);
                new FinalBlockFeed(returned, errorSender).checkDeadline();
                isExitRequested[0] = true;
                errorSink.log(0, connectionName, DatedFileLogger.getStackTraceText(e));
            } finally {
                if (databaseHandler != null) {
                    databaseHandler.setLastActive(System.currentTimeMillis());
                    databaseHandler.setState(WorkerState.Idle);
                }
            }

            // Log status when the operation was successful and it is not an exit request.
            final long elapsedTime = System.currentTimeMillis() - startTime;
            if (done != null) {
                if (done.remainingMillis() >= 0 && !isExitRequested[0]) {
                    // The {1} value is remainingMillis, which this message reports as the number
                    // of results.
                    errorSink.log(2, connectionName, MessageCatalog.formatMessage("The {0} was successful: {1} results ({2} ms).", "operation", done.remainingMillis(), elapsedTime));
                }
            }

            // Return if the connection should be closed.
            if (isExitRequested[0]) {
                break frameLoop;
            }
        }

        // Close this connection.
        if (channel.isConnectionAllowed(connectionName)) {
            channel.disconnect(connectionName);
        }
    }

    /**
     * Returns the next connection id; the counter starts again after 16777215.
     *
     * @return the next connection id.
     */
    private static int nextId() {
        synchronized(LOCK) {
            if (counter >= 16777215) { // Maximum for 3 bytes (24 bit).
               counter = 0;
            }
            return ++counter;
        }
    }

    /**
     * Handles a SQL command from the remote connection.
     *
     * @return the response to send.
     */
    protected abstract Deadline executeQuery(CommandPacket query);

    /**
     * Handles the authentication scramble response from the client.
     *
     * @param input the response from the client.
     * @param isExitRequested set to <code>true</code> if the connection should be closed.
     * @return the response to send.
     */
    protected Deadline handleAuthentication(final PacketHeader input, boolean[] isExitRequested) {
        // Handle the authentication request from the client.
        byte[] authResponse = new byte[0];
        if (authState.getState() == AuthState.SentScramble) { // Handle normal authentication handshake.
            authResponse = authState.handleHandshakeResponse(input.data, context.localStore, packetSink);
        } else if (authState.getState() == AuthState.AuthSwitch) { // Continue authentication with new auth plugin.
            authResponse = authState.handleAuthSwitch(input.data);
        }

        // Send the authentication response while not authenticated.
        if (authState.getState() != AuthState.Authenticated) {
            return new FinalBlockFeed(authResponse, errorSender);
        }

        // Connection is valid: Initialize session variables.
        session = new ColumnPair();

        // Select the account of the current connection user.
        Option account = context.writer.findAccount(authState.getUser());

        // Remember the client for the current session.
        session.second = (HostPort) account.copy();
        session.second.setHost(channel.getRemoteHost(connectionName));

        // Without a recordStore no per-user authorization is checked, and the handler gets no
        // monitor.
        if (context.recordStore == null) {
            // No authorization instance was registered.
            databaseHandler = new ColumnMetadata(session, context, connectionName, channel, errorSender, null);
            databaseHandler.setWriter(context.writer);

            // Validate the requested database name.
            if (authState.getDatabase() != null) {
                if (!databaseHandler.selectDatabase(authState.getDatabase())) { // Unknown database name.
                    String message = MessageCatalog.formatMessage("Unknown database '{0}'.", authState.getDatabase());
                    errorSink.log(0, connectionName, message);
                    // An unknown database returns error 1049 with SQL state 42000, and the handler
                    // is not registered.
                    return new ChecksumStep(databaseHandler, new MySqlErrorCode(1049, "42000", message));
                }
                // Password and database are correct: set session values and register handler.
                session.first = context.writer.findDatabase(authState.getDatabase());
            }

            // Register handler for authenticated connection.
            channel.activateConnection(connectionName, databaseHandler);
            return new FinalBlockFeed(authResponse, errorSender);
        }

        // Verify that the user has access for the currently authenticated connection.
        try {
            context.recordStore.authorize(connectionName, account.getName(), authState.isSwitched());
        } catch (Exception accessDenied) {

            // Access denied for authenticated user at this host. Reply with proper error message for authentication failure.
            MySqlErrorCode reason = MySqlErrorCode.accessDenied.withMessage(CodedException.messageOf(accessDenied));
            errorSink.log(0, connectionName, reason.getMessage());
            byte[] payload = MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(input.type), reason, CharsetInfo.defaultCharset);
            // A denied user causes the connection to close once the error packet is sent.
            isExitRequested[0] = true;
            return new FinalBlockFeed(payload, errorSender);
        }

        // Connection is valid. Initialize the internal components.
        databaseHandler = new ColumnMetadata(session, context, connectionName, channel, errorSender, ((ConnectionHandler) channel).getMonitor());
        databaseHandler.setWriter(context.writer);

        // Validate the requested database name.
        if (authState.getDatabase() != null) {
            if (!databaseHandler.selectDatabase(authState.getDatabase())) { // Unknown database name.
                String message = MessageCatalog.formatMessage("Unknown database '{0}'.", authState.getDatabase());
                errorSink.log(0, connectionName, message);
                return new ChecksumStep(databaseHandler, new MySqlErrorCode(1049, "42000", message));
            }
            // Password and database are correct: set session values and register handler.
            session.first = context.writer.findDatabase(authState.getDatabase());
        }

        // Register handler for authenticated connection.
        channel.activateConnection(connectionName, databaseHandler);
        return new FinalBlockFeed(authResponse, errorSender);
    }

    /**
     * Processes a single command from the client.
     *
     * @param source the packet from the client.
     * @param flag   set to <code>true</code> if the connection should be closed.
     * @return the response to send.
     */
    private Deadline processCommand(final PacketHeader source, final boolean[] flag) {
        // Process authentication handshake when not already validated.
        if (authState.getState() != AuthState.Authenticated) {
            return handleAuthentication(source, flag);
        }

        // Handle command from the client. First validate command and protocol.
        Charset charset = (databaseHandler != null) ? databaseHandler.getCharset() : CharsetInfo.defaultCharset;
        CommandPacket query = null;
        try {
            query = CommandPacket.readPacket(source.data, charset);
        } catch (MySqlProtocolException commandFailure) {
            errorSink.log(0, connectionName, MessageCatalog.formatMessage("The query failed: '{0}'.", DatedFileLogger.getStackTraceText(commandFailure)));
            // A command that cannot be parsed gets an error reply but leaves the connection open.
            return new FinalBlockFeed(MySqlPacketCodec.buildErrorPacket(PacketHeader.increment(source.type), MySqlErrorCode.serverGone.withMessage(MessageCatalog.formatMessage("The query failed: '{0}'.", CodedException.messageOf(commandFailure))), charset), errorSender);
        }

        // Handle command within engine implementation.
        return executeQuery(query);
    }

    /**
     * This listener ignores every change to the session-local variables.
     */
    public class NoOpListener implements StringPairConsumer {
        protected NoOpListener() {
        }

        @Override
        public void accept(String propertyName, String propertyValue) {
        }
    }
}
