/*
 * Implements a WebSocket client on top of the component's TCP and HTTP base. connect(true) runs
 * the upgrade handshake through runAction, which sends the request built by appendHeaders and then
 * waits while fireDataEvent feeds response lines to readResponseHead. getDefaultTrustManager
 * checks the response headers before the state moves to open. Once open, fireDataEvent parses
 * incoming bytes into frames, answers ping and close frames, inflates compressed payloads and
 * passes data to the listener through onFrame. send writes either one frame through sendFrame or a
 * run of frames staged in writeBuffer through sendBuffered. The state field (0 handshaking, 1
 * open, 2 closing, 3 closed) and syncObject are shared by all of these paths.
 */
package SelveVik;

import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class WebSocketClient extends ComponentBase {
    /**
     * Set only when the constructor's listener argument implements WebSocketListener; while it is
     * null, every forwarding method below drops its event.
     */
    private WebSocketListener listener = null;

    /**
     * Connection phase: 0 while the handshake runs, 1 open, 2 after a close frame was sent or
     * received, 3 closed; fireDataEvent, connect and send branch on it.
     */
    protected int state = 3;

    /**
     * 0 makes send pick the opcode per call (1 for valid UTF-8, 2 otherwise); any other value is
     * used as the data opcode as it stands. Set through handleRedirect.
     */
    private int frameMode = 0;
    private String origin = "";
    private String subprotocol = "";
    /**
     * Largest payload per frame in the chunked send path (131072 = 128 * 1024, the same value
     * isMethodOverride restores); the single-frame path passes it to WsFrame instead.
     */
    private int maxFrameSize = 131072;
    /**
     * Keeps the state of a partly received frame across fireDataEvent calls; it is reset after a
     * complete frame and only cleared of payload after a partial one is delivered.
     */
    private WsFrame frameParser = new WsFrame();
    /**
     * Received bytes the frame parser has not consumed yet; parsed bytes are removed from the
     * front after each parse.
     */
    private ByteBuilder frameBuffer = new ByteBuilder();
    private byte[] pongData = AbstractStore.EMPTY_BYTES;
    private boolean sending = false;
    /**
     * Close code and reason of the current close handshake; connect(false) fills them from the
     * DisconnectStatus properties, and a server close frame overwrites them with its own values.
     */
    private int disconnectCode = 1000;
    private String disconnectReason = WsFrame.closeReason(1000);
    /**
     * -1 means no code was chosen through the DisconnectStatusCode property, so connect(false)
     * falls back to 1000.
     */
    private int disconnectStatusCode = -1;
    private String disconnectStatusDescription = "";
    /**
     * Regenerated for every handshake in appendHeaders and needed again in getDefaultTrustManager
     * to check Sec-WebSocket-Accept.
     */
    private String secKey = "";
    /**
     * When not null, each data payload is also written here; a write failure is stored through
     * setException rather than thrown.
     */
    private OutputStream outputStream = null;
    /**
     * When true, partly received data frames are held back and only completed frames reach the
     * listener.
     */
    private boolean bufferMessage = false;
    /**
     * Bytes handled by the last send; inside the chunked send loop it also serves as the running
     * offset into the caller's array.
     */
    private int pendingBytes = 0;
    /**
     * Seconds to wait for the server's close frame, used only while Timeout is 0.
     */
    private int disconnectTimeout = 60;
    /**
     * Serialized frames not yet taken by the transport; what the transport reports as unsent stays
     * here until a later flush.
     */
    private TextBuffer writeBuffer = new TextBuffer();
    private boolean flushing = false;
    /**
     * When greater than 0, sends are cut into fragments so that each message carries exactly
     * messageLength bytes across calls; messageOffset is the position reached in the current
     * message.
     */
    private int messageLength = 0;
    private int messageOffset = 0;
    /**
     * Set when a connect starts or a write is deferred; onDone clears it and calls listener.onDone
     * once.
     */
    private boolean pendingOpen = false;

    // Request Keep-Alive together with Upgrade in the Connection header.
    public boolean keepAlive = false;

    // --- Compression (permessage-deflate) ---
    private int compression = 0;
    /**
     * Turned on only by getDefaultTrustManager, when compression was offered and the server's
     * extensions header accepts permessage-deflate.
     */
    private boolean deflateEnabled = false;
    /**
     * Created on first use and dropped after each message when the no-context-takeover flag for
     * that side is set, so the next message starts a fresh context.
     */
    private Buffer inflater = null;
    private DeflateHelper deflater = null;
    private boolean clientNoContextTakeover = true;
    private boolean serverNoContextTakeover = true;
    /**
     * Collects compressed fragments of one message, because the payload is inflated only once the
     * final fragment has arrived.
     */
    private ByteBuilder fragmentBuffer = null;
    /**
     * When it has a delimiter, data payloads are collected here and handed out again as chunks by
     * requiresBody.
     */
    private DelimitedBuffer lineBuffer = new DelimitedBuffer();

    // The URL schemes of the handshake (RFC 6455 3): the plain one, the one taken when the URL
    // names none, and the one that runs over TLS.
    protected String httpScheme = "WS";
    protected String defaultScheme = "WS";
    protected String httpsScheme = "WSS";
    /** Reading the handshake response head: 0 nothing yet, 1 status line, 2 header fields, 3 done. */
    protected int responseState = 0;
    /**
     * The response status line as read by readResponseHead; getStatusLine returns it for connect
     * to parse.
     */
    private String statusLine = "";
    /**
     * Holds the pieces of a response line until a piece arrives marked complete.
     */
    private StringBuilder headLine = new StringBuilder();

    /**
     * The listener object is passed to the base class as well; the typed reference is kept only
     * when it implements WebSocketListener.
     */
    public WebSocketClient(Object listener, Object owner) {
        super(listener, owner);

        if (listener instanceof WebSocketListener) {
            this.listener = (WebSocketListener) listener;
        }

        isMethodOverride();
    }

    /**
     * Restores the defaults of the connection fields; reset calls it after the base reset. Fields
     * it does not touch, such as keepAlive, compression and pendingOpen, keep their values.
     */
    private void isMethodOverride() {
        state = 3;
        frameMode = 0;
        origin = "";
        subprotocol = "";
        maxFrameSize = 128 * 1024;
        frameParser.reset();
        frameBuffer.reset();
        sending = false;
        disconnectCode = 1000;
        disconnectReason = WsFrame.closeReason(disconnectCode);
        disconnectStatusCode = -1;
        disconnectStatusDescription = "";
        secKey = "";
        outputStream = null;
        bufferMessage = false;
        pendingBytes = 0;
        disconnectTimeout = 60;
        messageLength = 0;
        messageOffset = 0;

        setFollowRedirects(1);

        httpScheme = "WS";
        defaultScheme = "WS";
        httpsScheme = "WSS";

        setTcpKeepAlive(true);
    }

    @Override
    public boolean isConnected() {
        // While the handshake runs, the transport alone decides; afterwards the connection also
        // has to be open (state 1), so it reads false while closing.
        if (state == 0) {
            // Informally connected during the handshake while parsing response headers.
            return super.isConnected();
        } else {
            return super.isConnected() && (state == 1);
        }
    }

    /**
     * Open or close the WebSocket connection.
     *
     * @param open true to set up the connection; false to close it.
     * @throws ProviderException if the operation fails.
     */
    @Override
    public void connect(boolean open)
            throws ProviderException {
        if (open) {
            // Only an open connection refuses a new connect; closed and closing states go on to a
            // fresh handshake.
            if (state == 1) {
                throw new ProviderException(104, "Already connected. " +
                        "If you want to reconnect, close the current connection first.");
            }

            // State 0 makes fireDataEvent route incoming lines to readResponseHead; pendingOpen
            // makes the first onDone after the handshake notify the listener.
            pendingBytes = 0;
            state = 0;
            pendingOpen = true;

            setFollowRedirects(1);
            runAction(1);

            // For "HTTP/1.1 101 Switching Protocols" this yields code 101 and the text "Switching
            // Protocols".
            int code = IntValue.parseValue(getStatusCode(getStatusLine()));
            String text = getStatusText(getStatusLine());

            if (code == 101) { // status 101 switching protocols
                if (getDefaultTrustManager()) {
                    // The data after the head is the frame stream, so reading switches from lines
                    // to blocks of the buffer size.
                    startBody(false, getBufferSize());
                    fireStatusEvent("Websocket connection complete.", 0, "OK", "");
                    notifyConnected(0, "OK");
                    // State turns to 1 only after the connect events; the following fireDataEvent
                    // with no bytes then parses any frame bytes that reached frameBuffer together
                    // with the response head.
                    state = 1;
                    fireDataEvent(EMPTY_BYTES, false);
                    setAutoFlush(true);
                    onDone();
                } else {
                    // The response was 101 but a header check failed: a close frame with 1002 is
                    // sent and the state moves to 2 to wait for the server's answer.
                    int errorCode = 1002;
                    String errorMessage = WsFrame.closeReason(errorCode);
                    logMessage(4003, "Invalid handshake packet.");
                    fireStatusEvent("Websocket connection broken.",
                            errorCode, errorMessage, "");
                    sendFrame(WsFrame.createClose(13, errorCode, errorMessage, true));
                    state = 2;
                }
            } else {
                // Any status other than 101 ends the attempt at once, and the status is reported
                // to the listener as it stands.
                state = 3;
                fireStatusEvent("Websocket connection broken.", code, text, "");
            }
        } else {
            // Nothing to do when already closed or a close is already running.
            if ((state == 3) || (state == 2)) {
                return;
            }

            try {
                // A handshake still running is allowed to finish first, so the close frame is
                // never sent in the middle of the handshake.
                while (state == 0) {
                    waitRemaining();
                }

                if (state == 1) {
                    // Start closing connection
                    state = 2;

                    // Takes the user's code and description once and clears them; an empty
                    // description becomes the standard reason text for the code, for example 1000
                    // with no description sends the default text for 1000.
                    disconnectCode = (disconnectStatusCode > -1)
                            ? disconnectStatusCode : 1000;
                    disconnectReason = findProxyHost(disconnectStatusDescription)
                            ? WsFrame.closeReason(disconnectCode) : disconnectStatusDescription;
                    disconnectStatusCode = -1;
                    disconnectStatusDescription = "";

                    // Send close connection packet.
                    try {
                        sendFrame(WsFrame.createClose(
                                13, disconnectCode, disconnectReason, true));
                    } catch (ProviderException e) {
                        // Report the failure with the disconnect error code.
                        throw new ProviderException(4002, e.getMessage());
                    }
                }

                // Wait for the server close packet.
                int timeout = getTimeout();
                // With Timeout 0 and DisconnectTimeout 60, the wait for the server's close frame
                // is limited to 60 seconds and Timeout goes back to 0 in the finally block.
                boolean useTemporalTimeout = ((timeout == 0) && (disconnectTimeout > 0));
                if (useTemporalTimeout) {
                    setTimeout(disconnectTimeout);
                    updateTimestamp();
                }

                try {
                    // Ends when fireDataEvent handles the server's close frame and sets state 3,
                    // or when the transport drops.
                    while (super.isConnected() && (state == 2)) {
                        waitRemaining();
                        checkException();
                    }
                } finally {
                    if (useTemporalTimeout) {
                        setTimeout(timeout);
                    }
                }
            } finally {
                // Whatever fails above, the connection is reported as closed afterwards.
                state = 3;
            }
        }
    }

    /**
     * Sets frameMode: 0 lets send choose text or binary per call; any other value becomes the
     * opcode of every data frame.
     */
    public void handleRedirect(int mode) {
        frameMode = mode;
    }

    /**
     * Sends the opening handshake (RFC 6455 4.1): an HTTP/1.1 request with the given method code
     * (1, GET) for the URL, over TLS for the secure scheme, and waits until the response head has
     * been read. The head comes in through fireDataEvent, a line at a time (readResponseHead).
     */
    public void runAction(int method) throws ProviderException {
        if (getUrl().indexOf("://") < 0) {
            setUrl(defaultScheme.toLowerCase() + "://" + getUrl());
        }
        URI uri;
        try {
            uri = new URI(getUrl());
        } catch (URISyntaxException e) {
            throw new ProviderException(e, 101, "Invalid URL: " + getUrl());
        }
        String scheme = uri.getScheme();
        // WSS and https both select TLS; WS and http are plain; any other scheme, or a URL without
        // a host, is refused with code 101.
        boolean secure = scheme.equalsIgnoreCase(httpsScheme) || scheme.equalsIgnoreCase("https");
        if (uri.getHost() == null
                || (!secure && !scheme.equalsIgnoreCase(httpScheme) && !scheme.equalsIgnoreCase("http"))) {
            throw new ProviderException(101, "Invalid URL: " + getUrl());
        }
        PacketBuffer methodName = new PacketBuffer();
        getMethodName(method, methodName);
        String head = buildHeaders(methodName.get());

        // The head state is cleared before connecting, so lines read during an earlier handshake
        // cannot mix with the new response.
        statusLine = "";
        headLine.setLength(0);
        headers.clear();
        frameBuffer.reset();
        responseState = 0;

        if (super.isConnected()) {
            disconnectQuietly();
        }
        setSslEnabled(secure);
        // The response head is read line by line; startBody turns line mode off again.
        setSingleLineMode(true);
        setAutoFlush(true);
        String host = uri.getHost();
        // The brackets of an IPv6 literal are part of the URL form, not of the host, so "[::1]"
        // becomes "::1".
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1); // an IPv6 literal
        }
        setRemoteHost(host);
        // A URL without a port uses 443 for TLS and 80 otherwise.
        setRemotePort(uri.getPort() > 0 ? uri.getPort() : (secure ? 443 : 80));
        // The handshake as a whole is bounded by Timeout (0: no limit).
        long deadline = (getTimeout() > 0) ? System.currentTimeMillis() + getTimeout() * 1000L : 0;
        resetMasterThread();
        super.connect(true);
        while (isConnecting()) {
            waitForHandshake(deadline);
        }
        checkException();

        // The head is logged with secrets masked and sent as ISO-8859-1, the byte form HTTP header
        // text uses.
        sentHeaders = head;
        logMessage(2, maskSecrets(head), "RequestHeaders");
        sendData(head.getBytes(StandardCharsets.ISO_8859_1));
        // Returns only after readResponseHead has seen the empty line that ends the head; a
        // transport that closes first raises error 302.
        while (responseState < 3) {
            if (!super.isConnected()) {
                checkException();
                throw new ProviderException(302, "Connection closed without a response.");
            }
            waitForHandshake(deadline);
        }
    }

    /**
     * A deadline of 0 means no limit, so only waitRemaining bounds each round.
     */
    private void waitForHandshake(long deadline) throws ProviderException {
        if ((deadline > 0) && (System.currentTimeMillis() > deadline)) {
            throw new ProviderException(201, "Timeout.");
        }
        waitRemaining();
    }

    /**
     * Takes one piece of the handshake response head: the status line, then the header fields
     * (a line starting with white space continues the field before it) up to the empty line.
     * Interim 1xx responses other than 101 are skipped (RFC 9110 15.2).
     */
    private void readResponseHead(byte[] data, boolean complete) {
        // ISO-8859-1 maps each byte to one char, so raw header bytes survive the conversion
        // unchanged.
        headLine.append(new String(data, StandardCharsets.ISO_8859_1));
        if (!complete) {
            return;
        }
        String line = headLine.toString();
        headLine.setLength(0);

        // Empty lines before the status line are skipped.
        if (responseState == 0) {
            if (line.length() > 0) {
                statusLine = line;
                responseState = 1;
            }
        } else if (line.length() == 0) {
            // The empty line ends the head. An interim status such as 100 discards its headers and
            // goes back to waiting for the next status line.
            int code = IntValue.parseValue(getStatusCode(statusLine));
            if ((code >= 100) && (code < 200) && (code != 101)) {
                headers.clear();
                responseState = 0;
                return;
            }
            // "HTTP/1.1 101 Switching Protocols" splits into version, code and reason; a line
            // without a reason passes an empty text.
            String[] parts = statusLine.split(" ", 3);
            fireStatusLine(parts[0], code, (parts.length > 2) ? parts[2] : "");
            for (int i = 0; i < headers.size(); i++) {
                SpacedText field = (SpacedText) headers.get(i);
                fireHeaderPair(field.getLabel(), field.getText());
            }
            responseState = 3;
        } else if (((line.charAt(0) == ' ') || (line.charAt(0) == '\t')) && (headers.size() > 0)) {
            ((SpacedText) headers.lastElement()).appendText(" " + line.trim(), true);
        } else {
            // A line without a colon, or with the colon first, adds no field but still counts as
            // being inside the header fields.
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new SpacedText(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
            }
            responseState = 2;
        }
    }

    @Override
    public String getStatusLine() {
        return statusLine;
    }

    /** The reason phrase of a status line such as "HTTP/1.1 101 Switching Protocols". */
    private String getStatusText(String line) {
        // Splits on runs of white space, so extra spaces between the version and the code do not
        // shift the reason phrase.
        String[] parts = line.trim().split("\\s+", 3);
        return (parts.length > 2) ? parts[2] : "";
    }

    /** What follows the response head is the frame stream: read in blocks, not lines. */
    private void startBody(boolean lineMode, int blockSize) {
        setSingleLineMode(lineMode);
        setBufferSize(blockSize);
    }

    private void writeLog(String message, String kind) {
        logMessage(1, message, kind);
    }

    /**
     * Send the specified chunk of data.
     *
     * @param data   data to send.
     * @param offset start offset.
     * @param length data length.
     * @throws ProviderException if the operation fails.
     */
    public void send(byte[] data, int offset, int length)
            throws ProviderException {
        // Null or empty arrays return quietly, and pendingBytes keeps its old value.
        if ((data == null) || (data.length == 0)) {
            return;
        }

        if (state != 1) {
            throw new ProviderException(1117, "Action impossible while not connected.");
        }

        synchronized (syncObject) {
            // Determine frame type: 1 for valid UTF-8 data, 2 otherwise, unless set by frameMode.
            int frameType = ((frameMode == 0) ? (WsFrame.isValidUtf8(data, offset, length)
                    ? 1 : 2)
                    : frameMode);

            pendingBytes = 0;

            // With a Timeout set, the whole payload goes through sendFrame as one frame and waits
            // for the write; maxFrameSize is passed to WsFrame, and sendFrame writes every piece
            // it reports. Without a Timeout, the data is cut into frames and staged in
            // writeBuffer.
            if (getTimeout() > 0) {
                if (deflateEnabled) {
                    if (deflater == null) {
                        deflater = new DeflateHelper();
                    }
                    // Each send is compressed on its own and the deflate trailer is removed from
                    // the block, as permessage-deflate frames carry it without.
                    data = DeflateHelper.stripTrailer(
                            deflater.compress(data, offset, length, false));
                    // Dropping the deflater means the next message starts with a new compression
                    // context, as negotiated in appendHeaders.
                    if (clientNoContextTakeover) {
                        deflater = null;
                    }
                    offset = 0;
                    length = data.length;
                }
                WsFrame request = new WsFrame(
                        13, frameType, true, data,
                        offset, length, maxFrameSize);
                request.setRsv1(deflateEnabled);
                sendFrame(request);
                pendingBytes = length;
            } else {
                // Send data that is still buffered first.
                sendBuffered(null, 0, 0);

                // Send the data frame by frame.
                do {
                    // For 300000 bytes and maxFrameSize 131072 the loop sends 131072, 131072 and
                    // 37856 bytes.
                    int payloadSize = Math.min(length, maxFrameSize);
                    // With a MessageLength of 1000 and 800 bytes already sent in the message, at
                    // most 200 more go into this frame.
                    if (messageLength > 0) {
                        int remaining = messageLength - messageOffset;
                        if (remaining < payloadSize) {
                            payloadSize = remaining;
                        }
                    }

                    byte[] compressedData = null;
                    WsFrame request;
                    if (deflateEnabled) {
                        if (deflater == null) {
                            deflater = new DeflateHelper();
                        }
                        compressedData = DeflateHelper.stripTrailer(
                                deflater.compress(data, pendingBytes + offset, payloadSize, false));
                        if (clientNoContextTakeover) {
                            deflater = null;
                        }
                        // Opcode 0 marks a continuation frame, used once the current message
                        // already holds data.
                        request = new WsFrame(
                                13, (messageOffset > 0)
                                ? 0 : frameType, true,
                                compressedData, 0, compressedData.length, -1);
                        request.setRsv1(true);
                    } else {
                        request = new WsFrame(
                                13, (messageOffset > 0)
                                ? 0 : frameType, true, data,
                                pendingBytes + offset, payloadSize, -1);
                    }
                    // Advances the read offset into the caller's array, so after the loop it
                    // equals the total bytes sent by this call.
                    pendingBytes += payloadSize;

                    length -= payloadSize;
                    // With MessageLength 1000 and three sends of 400, the third sends 200 bytes
                    // with FIN, so the offset reaches 1000 and wraps to 0; the loop then starts a
                    // new message with the remaining 200 bytes.
                    if (messageLength > 0) {
                        request.setFin(false);
                        messageOffset += payloadSize;
                        if (messageOffset >= messageLength) {
                            messageOffset = messageOffset % messageLength;
                            request.setFin(true);
                        }
                    }

                    // The serialized frame is staged in writeBuffer and sent from there; if the
                    // transport takes only part of it, the rest waits for onDone.
                    byte[] packet = request.toBytes();
                    sendBuffered(packet, 0, packet.length);
                } while (length > 0);

                // Flushes what is still buffered and, if pendingOpen is set, tells the listener
                // that it may send again.
                onDone();
            }
        }
    }

    /**
     * The text stored here is offered in the Sec-WebSocket-Protocol header of the next handshake.
     */
    public void onCancel(String cancelOrDelay) {
        subprotocol = cancelOrDelay;
    }

    /**
     * Query the number of bytes handled by the last send.
     *
     * @return number of bytes.
     */
    @Override
    public int getBytesAvailable() {
        // Set by send; the chunked path makes it the total byte count of the call.
        return pendingBytes;
    }

    @Override
    public void disconnect() {
        // The same path as connect(false), including the wait for the server's close frame.
        connect(false);
    }

    /**
     * Reset the component and all its customized properties.
     */
    @Override
    public void reset() {
        // The base reset runs first and the WebSocket defaults are laid over it afterwards.
        super.reset();
        isMethodOverride();
    }

    /**
     * A bare attribute reads the property; any other form sets it and returns an empty string.
     * Names not listed here go to the base class.
     */
    @Override
    protected String getConfigValue(PropertyAccessor attr)
            throws ProviderException {
        if (attr.matchesName("StatusLine")) {
            if (attr.isBare()) {
                return getStatusLine();
            }
        } else if (attr.matchesName("TransferredData")) {
            if (attr.isBare()) {
                return StringUtil.toStringValue(getResponseBody());
            }
        } else if (attr.matchesName("MaxFrameSize")) {
            if (attr.isBare()) {
                return "" + maxFrameSize;
            }

            // Takes effect from the next send; frames that are already staged keep their size.
            maxFrameSize = attr.getInt();
        } else if (attr.matchesName("DisconnectStatusCode")) {
            if (attr.isBare()) {
                return "" + disconnectStatusCode;
            }
            disconnectStatusCode = attr.getInt();
        } else if (attr.matchesName("DisconnectStatusDescription")) {
            if (attr.isBare()) {
                return disconnectStatusDescription;
            }
            disconnectStatusDescription = attr.getValue();
        } else if (attr.matchesName("BufferMessage")) {
            if (attr.isBare()) {
                return "" + bufferMessage;
            }
            bufferMessage = attr.getBoolean();
        } else if (attr.matchesName("URL")) {
            if (attr.isBare()) {
                return "" + getUrl();
            }
        } else if (attr.matchesName("DisconnectTimeout")) {
            if (attr.isBare()) {
                return "" + disconnectTimeout;
            }
            disconnectTimeout = attr.getInt();
        } else if (attr.matchesName("MessageLength")) {
            if (attr.isBare()) {
                return "" + messageLength;
            }
            // Changing the message length starts a new message, so the offset is cleared with it.
            messageLength = attr.getInt();
            messageOffset = 0;
        } else if (attr.matchesName("MaxLineLength")) {
            if (attr.isBare()) {
                return "" + lineBuffer.bufferSize;
            }
            lineBuffer.bufferSize = attr.getInt();
        } else if (attr.matchesName("AcceptData")) {
            if (attr.isBare()) {
                return "" + getAutoFlush();
            }
            // AcceptData maps onto the base class's auto-flush switch.
            setAutoFlush(attr.getBoolean());
        } else {
            return super.getConfigValue(attr);
        }

        return "";
    }

    @Override
    protected void resetRequest() {
        super.resetRequest();
    }

    @Override
    protected void appendHeaders(StringBuffer text) {
        // Upgrade and Connection are the two headers that ask the server to switch protocols;
        // Keep-Alive is added only when keepAlive is set.
        text.append("Upgrade: websocket").append("\r\n");
        if (keepAlive) {
            text.append("Connection: Upgrade,Keep-Alive").append("\r\n");
        } else {
            text.append("Connection: Upgrade").append("\r\n");
        }

        // A fresh random 16-byte key is created for each request and kept for the Accept check.
        secKey = StringUtil.encodeToString(CipherEngine.randomBytes(16));
        text.append("Sec-WebSocket-Key: " + secKey).append("\r\n");
        text.append("Sec-WebSocket-Version: 13").append("\r\n"); // RFC-6455

        // The protocol header is left out when no subprotocol is set, and Origin becomes "null"
        // when no origin is set.
        if (!findProxyHost(subprotocol)) {
            text.append("Sec-WebSocket-Protocol: " + (subprotocol)).append("\r\n");
        }
        text.append("Origin: " + (findProxyHost(origin) ? "null" : origin)).append("\r\n");

        // RFC 7692 permessage-deflate negotiation
        if (compression != 0) {
            clientNoContextTakeover = true;
            serverNoContextTakeover = true;
            text.append("Sec-WebSocket-Extensions: permessage-deflate" +
                    "; server_no_context_takeover" +
                    "; client_no_context_takeover").append("\r\n");
        }
    }

    /**
     * Pass data received from the given source over HTTP.
     *
     * @param data new data.
     */
    @Override
    public void fireDataEvent(byte[] data, boolean complete) {

        try {
            // During the handshake, data is head text; while open or closing it is frame bytes;
            // closed falls through to the base class.
            switch (state) {
                case 0: {
                    // Bytes arriving after the head but before the state turns open are stored in
                    // frameBuffer, with CRLF added after each completed line, so connect can parse
                    // them once open.
                    if (responseState == 3) {
                        frameBuffer.append(data);
                        if (complete) frameBuffer.append(CRLF_BYTES);
                    } else readResponseHead(data, complete);
                }
                break;
                case 1:
                case 2: {
                    frameBuffer.append(data);
                    int parsed;
                    do {
                        // Parse buffered data.

                        parsed = frameParser.parse(frameBuffer.toBytes(), 0);
                        frameBuffer.removeRange(0, parsed);

                        // Process frame.

                        if (!frameParser.isDone() && !frameParser.hasPendingPayload()) break;
                        // Complete frames are always processed; partial payloads only when
                        // messages are not buffered.
                        if (frameParser.isDone() || !bufferMessage) {
                            switch (frameParser.getOpcode()) {
                                // In state 2 this is the server's answer to the client's close and
                                // only needs reporting. Otherwise the server started the close:
                                // the first two payload bytes give the code, the rest the reason,
                                // so 03 E8 followed by "bye" yields 1000 and "bye".
                                case 8:
                                    if (state == 2) {
                                        onClosed(disconnectCode, disconnectReason);
                                        state = 3;
                                        doConnect(false, false);
                                    } else {
                                        state = 2;
                                        disconnectCode = 1000;
                                        disconnectReason =
                                                WsFrame.closeReason(disconnectCode);

                                        byte[] payload = frameParser.getAllPayloadBytes();
                                        if ((payload != null) && (payload.length > 0)) {
                                            disconnectCode =
                                                    (int) WsFrame.readLong(payload, 0, 2);
                                            disconnectReason =
                                                    StringUtil.readString(payload, 2, payload.length - 2);
                                            if (findProxyHost(disconnectReason)) {
                                                disconnectReason =
                                                        WsFrame.closeReason(disconnectCode);
                                            }
                                        }
                                        // A failed reply is ignored, because the finally block
                                        // reports the close and shuts the transport either way.
                                        try {
                                            sendFrame(WsFrame.createClose(
                                                    13, 1000,
                                                    WsFrame.closeReason(1000), true));
                                        } catch (Exception e) {

                                        } finally {
                                            onClosed(disconnectCode, disconnectReason);
                                            state = 3;
                                            doConnect(false, false);
                                        }
                                    }
                                    break;
                                // A ping is answered with a pong (opcode 10) that carries the same
                                // payload bytes.
                                case 9: {
                                    // Send response with same data.
                                    byte[] ping = frameParser.getAllPayloadBytes();
                                    onPayload(ping, false);
                                    sendFrame(new WsFrame(
                                            13, 10,
                                            true, ping, 0, ping.length, -1));
                                }
                                break;
                                case 10: {
                                    pongData = frameParser.getAllPayloadBytes();
                                    onPayload(pongData, true);
                                }
                                break;
                                default: {
                                    byte[] newData = null;
                                    // A finished frame yields its whole payload; a partial one
                                    // only the bytes received since the last delivery.
                                    if (frameParser.isDone()) {
                                        newData = frameParser.getAllPayloadBytes();
                                    } else {
                                        newData = frameParser.getLastPayloadBytes();
                                    }

                                    // Compressed fragments are collected until the final one, then
                                    // the trailer is added back and the whole message is inflated
                                    // in one call.
                                    if (deflateEnabled && frameParser.isRsv1()) {
                                        if (!frameParser.isDone()) {
                                            if (fragmentBuffer == null) fragmentBuffer = new ByteBuilder();
                                            fragmentBuffer.append(newData, 0, newData.length);
                                            break;
                                        } else if (fragmentBuffer != null) {
                                            fragmentBuffer.append(newData, 0, newData.length);
                                            newData = fragmentBuffer.toBytes();
                                            fragmentBuffer.reset();
                                        }
                                        if (inflater == null) inflater = new Buffer();
                                        byte[] compressed = DeflateHelper.appendTrailer(newData);
                                        newData = inflater.decompress(compressed, 0, compressed.length);
                                        if (serverNoContextTakeover) inflater = null;
                                    }
                                    try {
                                        // The write error is stored through setException, so
                                        // delivery to the listener still goes on.
                                        if (outputStream != null) outputStream.write(newData);
                                    } catch (Exception e) {
                                        setException(e);
                                    }

                                    int opcode = frameParser.getOpcode();
                                    boolean done = frameParser.isDone();

                                    // Empty partial pieces are skipped, but an empty final frame
                                    // is still delivered so the listener sees the message end.
                                    if ((newData.length > 0) || done) {
                                        if (lineBuffer.hasDelimiter()) {
                                            lineBuffer.append(newData);
                                            requiresBody();
                                        } else {
                                            onFrame(opcode, newData, done, false);
                                        }
                                    }
                                }
                                break;
                            }

                            // A finished frame resets the parser for the next one; a partial frame
                            // keeps its header state and only drops the payload just delivered.
                            if (frameParser.isDone()) {
                                frameParser.reset();
                            } else {
                                frameParser.clearPayload();
                            }
                        }
                    } while ((parsed > 0) && (frameBuffer.length() > 0));
                }
                break;
                default:
                    // Closed state: data is handled by the base component.
                    super.fireDataEvent(data, complete);
            }
        } catch (Exception e) {
            // Errors in this callback are stored rather than thrown; waiting loops such as the one
            // in connect pick them up through checkException.
            setException((e instanceof ProviderException)
                    ? (ProviderException) e : new ProviderException(e));
        }
    }

    @Override
    public void fireTraceEvent(int level, String message, String source) {
        // Trace output is forwarded only; without a listener it is dropped.
        if (listener != null) {
            listener.onLog(level, message, source);
        }
    }

    /**
     * Report an error to the listener.
     *
     * @param level   error code
     * @param message error text
     */
    @Override
    public void logMessage(int level, String message) {
        if (listener != null) listener.onError(level, message);
    }

    /**
     * Drains lineBuffer until it returns null; each chunk goes out with opcode 0, and the flag
     * array tells whether the chunk starts a new frame.
     */
    private void requiresBody() {
        boolean[] newFrame = new boolean[]{false};
        for (; ; ) {
            byte[] chunk = lineBuffer.nextChunk(newFrame);
            if (chunk == null) return;
            onFrame(0, chunk, false, newFrame[0]);
        }
    }

    /**
     * Only one flush runs at a time. On error 135 the buffer is trimmed by the count the transport
     * reports and pendingOpen is set, so onDone notifies the listener after a later flush; the
     * error is still rethrown.
     */
    private void sendBuffered(byte[] data, int offset, int length) {
        synchronized (syncObject) {
            while (flushing) {
                waitRemaining();
            }
            try {
                flushing = true;

                if ((data != null) && (length > 0)) {
                    writeBuffer.append(StringUtil.toText(data, offset, length));
                }

                if (writeBuffer.length() > 0) {
                    try {
                        byte[] bytes = writeBuffer.toBytes();
                        super.sendBytes(bytes, 0, bytes.length);
                        writeBuffer.clear();
                    } catch (ProviderException e) {
                        if (e.getErrorCode() == 135) {
                            int remaining = super.getBytesAvailable();
                            if (remaining > 0) {
                                writeBuffer.truncate(remaining);
                            }
                            pendingOpen = true;
                        }
                        throw e;
                    }
                }
            } finally {
                flushing = false;
            }
        }
    }

    /**
     * Accepts the handshake only if Upgrade contains "websocket", Connection contains "upgrade"
     * and Sec-WebSocket-Accept matches the key; the protocol and extension headers are checked
     * next when present.
     */
    private boolean getDefaultTrustManager() {
        SpacedText header = HeaderBlock.findHeader(headers, "Upgrade");
        if (header == null) {
            return false;
        } else if (header.getText().toLowerCase().indexOf("websocket") < 0) {
            return false;
        }

        header = HeaderBlock.findHeader(headers, "Connection");
        if (header == null) {
            return false;
        } else if (header.getText().toLowerCase().indexOf("upgrade") < 0) {
            return false;
        }

        // The expected accept value is a hash of the sent key joined with the fixed GUID of RFC
        // 6455, encoded and then found in the header case-insensitively.
        byte[] rfc6455SecretHash = StringUtil.hashBytes(
                7, StringUtil.encodeString(secKey
                        + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        header = HeaderBlock.findHeader(headers, "Sec-WebSocket-Accept");
        if (header == null) {
            return false;
        } else if (header.getText().toLowerCase().indexOf(
                StringUtil.encodeToString(rfc6455SecretHash).toLowerCase()) < 0) {
            return false;
        }

        header = HeaderBlock.findHeader(headers, "Sec-WebSocket-Protocol");
        // A protocol named by the server must appear in the client's offer; the server's spelling
        // is then kept as the subprotocol.
        if (header != null) {
            String serverProtocol = header.getText().toLowerCase();
            if (findProxyHost(subprotocol) ||
                    (subprotocol.toLowerCase().indexOf(serverProtocol) < 0)) {
                return false;
            }
            subprotocol = header.getText();
        }

        // Check permessage-deflate negotiation response
        deflateEnabled = false;
        header = HeaderBlock.findHeader(headers, "Sec-WebSocket-Extensions");
        if (header != null) {
            String txt = header.getText().toLowerCase();
            if (compression != 0
                    && txt.contains("permessage-deflate")) {
                deflateEnabled = true;
                serverNoContextTakeover = txt.contains("server_no_context_takeover");
                clientNoContextTakeover = true;
                fireTraceEvent(1,
                        "WebSocket permessage-deflate is enabled.", "WebSocket");
            }
        }

        return true;
    }

    /**
     * Sends buffered data first, then waits for any frame still being written, so frames never
     * interleave. The header part and each piece reported by getFrameCount are written under
     * syncObject; a failed write disconnects and raises error 4001.
     */
    private void sendFrame(WsFrame request) throws ProviderException {
        if (request == null) {
            return;
        }

        // Flush buffered data before sending goal frame.
        if (writeBuffer.length() > 0) {
            updateTimestamp();
            while (!getResponseFlag()) {
                waitRemaining();
            }
            sendBuffered(null, 0, 0);
        }

        // Wait for previous frame sending ended.
        while (sending) {
            waitRemaining();
        }

        // Notify the sending action started.
        synchronized (syncObject) {
            sending = true;
        }

        try {
            {
                synchronized (syncObject) {

                    try {
                        // Write mode 1 is passed to writeAll for the frame header as it is for
                        // each payload piece below.
                        writeAll(request.toBytes(), 1);
                    } catch (Exception e) {
                        disconnectQuietly();
                        String msg = "Error sending packet: " + ProviderException.describe(e);
                        throw new ProviderException(e, 4001, msg);
                    }
                }

                // Send payload, separated by multiple packets for big payload.
                for (int i = 0; i < request.getFrameCount(); i++) {
                    synchronized (syncObject) {

                        try {
                            writeAll(request.getFrame(i).toBytes(), 1);
                        } catch (Exception e) {
                            disconnectQuietly();
                            String msg = "Error sending packet: " + ProviderException.describe(e);
                            throw new ProviderException(e, 4001, msg);
                        }
                    }
                }
            }
        } finally {
            // Notify the sending action stopped.
            sending = false;
        }
    }

    /**
     * Notify the listener that the connection is established.
     *
     * @param callId       status code
     * @param associateIds status text
     */
    public void notifyConnected(int callId, String associateIds) {
        // The connect event is logged even when no listener is set.
        writeLog("WebSocket Connection Complete", "Info");
        if (listener != null) {
            listener.onConnected(callId, associateIds);
        }
    }

    /**
     * Dispatch an event of getting the status of this component.
     *
     * @param message   corresponding message
     * @param errorCode error code
     * @param msg       message
     * @param uri       not forwarded
     */
    @Override
    public void fireStatusEvent(String message, int errorCode,
                                String msg, String uri) {
        // The uri argument is not passed on to the listener.
        if (listener != null) {
            listener.onConnectionStatus(message, errorCode, msg);
        }
    }

    /**
     * Tell listeners that next frame received.
     *
     * @param opcode  received opcode value.
     * @param payload received message.
     * @param done    frame end information
     * @param isnewm  message end information
     */
    protected void onFrame(int opcode, byte[] payload, boolean done, boolean isnewm) {
        // Forwards a data frame or chunk to the listener's onBlob callback.
        if (listener != null) {
            listener.onBlob(opcode, payload, done, isnewm);
        }
    }

    /**
     * Pass the payload of a ping or pong frame to the listener.
     *
     * @param payload frame payload
     * @param done    true for a pong, false for a ping
     */
    protected void onPayload(byte[] payload, boolean done) {
        if (listener != null) {
            listener.onBytes(payload, done);
        }
    }

    /**
     * Report a closed connection to the listener.
     *
     * @param code   Corresponding code
     * @param reason corresponding information
     */
    public void onClosed(int code, String reason) {
        // A close is reported three ways: a status event, a log line and listener.onClose.
        fireStatusEvent("Websocket disconnected.", code, reason, "");
        writeLog("WebSocket Connection Closed: " + reason, "Info");
        if (listener != null) {
            listener.onClose(code, reason);
        }
    }

    @Override
    public void fireProtocolEvent(int errorCode, String msg) {
        // The transport has gone: a close that was in progress reports its own code, an open or
        // handshaking connection reports 1001, and a connection already closed reports nothing.
        if (state == 2) {
            onClosed(disconnectCode, disconnectReason);
        } else if (state != 3) {
            onClosed(1001, WsFrame.closeReason(1001));
        }
        state = 3;
    }

    /**
     * Forward the two strings to the listener.
     *
     * @param message corresponding message
     * @param msg     message
     */
    @Override
    public void logMessage(String message, String msg) {
        if (listener != null) {
            listener.onPair(message, msg);
        }
    }

    /** The transport can take data again (ReadyToSend). */
    @Override
    public void fireReadyEvent() {
        // The transport can take data again, so buffered frames are flushed and the listener may
        // be told it can send.
        onDone();
    }

    /**
     * Flush buffered data and notify the listener when it may send again.
     */
    public void onDone() {
        // Works only while open. Error 135 means the transport is busy again, so the listener is
        // not notified until a later onDone succeeds.
        if (state != 1) {
            return;
        }

        synchronized (syncObject) {
            if ((writeBuffer != null) && (writeBuffer.length() > 0)) {
                try {
                    sendBuffered(null, 0, 0);
                } catch (ProviderException e) {
                    if (e.getErrorCode() == 135) {
                        return;
                    }
                    throw e;
                }
            }
        }

        // The listener hears onDone once for each time pendingOpen was set.
        if ((listener != null) && pendingOpen) {
            pendingOpen = false;
            listener.onDone();
        }
    }

    @Override
    public void fireAuthPrompt(String challenge, boolean[] retry) {
        // The challenge and the retry array go to the listener, which can set the retry flag for
        // the base class.
        if (listener != null) {
            listener.onFlags(challenge, retry);
        }
    }

    @Override
    public void fireCookie(String name, String value, String domain,
                           String path, String expire, boolean secure) {
        if (listener != null) {
            // Cookie details from the handshake response are forwarded to the listener unchanged.
            listener.onRecord(name, value, domain, path, expire, secure);
        }
    }

    /**
     * True for null or empty text; used to choose defaults for an empty reason, subprotocol or
     * origin.
     */
    private static boolean findProxyHost(String text) {
        return ((text == null) || (text.length() <= 0));
    }

}
