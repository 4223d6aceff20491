/*
 * Runs the server role of an SSH transport session: it answers the client's key exchange,
 * authenticates the user, and then serves service, global and channel requests. Incoming packets
 * enter through dispatchPacket, which hands them to handleKexPacket while keyState is not 4; that
 * handler moves keyState toward 3 as the client's group request and init arrive, and processDhInit
 * signs the exchange hash and derives new keys. resetConnection runs authenticate after the base
 * reset while holding sendLock, so windowed channel data waits until the user is accepted.
 * Decisions about services, logins, channels and forwarding go to the SshServerConfig owner along
 * with this connection's id, and the handlers answer by writing into one-element arrays that the
 * code reads back.
 */
package SelveVik;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

/**
 * Server side of an SSH connection.
 */
public class SSHServerConnection extends SshTransport implements Cloneable {

    /**
     * Set only when the constructor's owner is an SshServerConfig; most methods below call through
     * it, and fireProtocolEvent is the only one here that checks it for null first.
     */
    private SshServerConfig config = null;
    protected String connectionId = null;

    private boolean allowForwarding = false;
    /**
     * Denied authentication passes allowed before authenticate disconnects; zero or a negative
     * value turns the limit off, because the count is only kept while this is above zero.
     */
    private int maxAuthAttempts = 3;

    private int forwardCount = 0;

    // Held while a channel data chunk goes out, and during authentication so that no channel data
    // is sent before the client is authenticated.
    private final Object sendLock = new Object();

    // authentication.
    private String clientVersion = "";
    /**
     * Read back by drainPendingPackets, and authenticate uses it as the comma-separated list of
     * authentication methods it accepts and reports in failure replies.
     */
    private String userName = "";
    /**
     * Text for the next user-auth banner; sendUserAuthBanner clears it before each handler call
     * and sends whatever the handler leaves in it.
     */
    private String banner = "";
    /**
     * Holds OptionEntry values pairing prompt text with an echo flag; logDebug fills it,
     * encodePrompts renders it, and getPrompts falls back to the config's list while it is empty.
     */
    private Vector prompts = new Vector(); // used for manual keyboard-interactive.

    /**
     * The connection id is also kept in this class, because every config callback and every
     * channel id string below is built from it.
     */
    SSHServerConnection(Object owner, Socket socket, String connectionId) {
        super(owner, socket, connectionId);

        if (owner instanceof SshServerConfig) {
            this.config = (SshServerConfig) owner;
        }

        this.connectionId = connectionId;

        setClientMode(false);
    }

    /** The client's identification string ("SSH-2.0-..."). */
    public String getStatus() {
        return remoteIdentification;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setForwardCount(int value) {
        forwardCount = value;
    }

    /**
     * Returns userName, which authenticate treats as the list of allowed method names; trimToSshId
     * is the matching setter.
     */
    public String drainPendingPackets() {
        return userName;
    }

    public void trimToSshId(String value) {
        userName = value;
    }

    @Override
    public String getKerberosSpn() {
        return clientVersion;
    }

    @Override
    public void setKerberosSpn(String value) {
        clientVersion = value;
    }

    public String decryptBuffered() {
        return banner;
    }

    /**
     * Sets the banner field; text set while checkAuthentication is running goes out in the banner
     * packet that sendUserAuthBanner builds.
     */
    public void isAeadCipher(String value) {
        banner = value;
    }

    public void setMaxAuthAttempts(int value) {
        this.maxAuthAttempts = value;
    }

    /**
     * Returns allowForwarding, which is passed to each new channel's setReadBuffered.
     */
    public boolean isOutboundAead() {
        return allowForwarding;
    }

    public void flushOutput(boolean value) {
        allowForwarding = value;
    }

    public boolean getSslCacheFlag() {
        return config.isConnected();
    }

    @Override
    public void setTimeoutCount(int value) {
        // Zero passes; only negative values are refused, with error 202.
        if (value < 0) throw new ProviderException(202, "Timeout must be a positive value.");

        super.setTimeoutCount(value);
    }

    @Override
    protected void resetConnection() {
        try {
            // The base reset runs first, then authenticate under sendLock, and popMasterThread is
            // reached only if authenticate returns; any exception skips it and goes to the catch
            // block.
            resetMasterThread();

            super.resetConnection();

            synchronized (this.sendLock) {
                authenticate();


            }

            // Authentication is over: the connection's own thread no longer owns the events.
            popMasterThread();
        } catch (Exception ex) {
            // A failure anywhere in the reset or authentication is logged and then
            // doConnect(false, false) is called; a ProviderException from that call is ignored.
            logMessage("SSH handshake failed: " + ProviderException.describe(ex));

            try {
                doConnect(false, false);
            } catch (ProviderException e2) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Diffie-Hellman Key Exchange Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void sendDhPublicValue(BigInteger value) {
        // Stores the server's public Diffie-Hellman value, produced by initDhGroup, in
        // dhReplyValue.
        dhReplyValue = value;
    }

    /**
     * Stores the client's public Diffie-Hellman value, parsed in processDhInit as an unsigned
     * number, in dhInitValue for prepareExchangeHash.
     */
    public void toUnsignedBytes(BigInteger value) {
        dhInitValue = value;
    }

    /**
     * Stores the server's own elliptic-curve public key, prepared in readKexInit, in ecPointA,
     * which processDhInit writes into the reply.
     */
    public void hexDump(byte[] value) {
        ecPointA = value;
    }

    /**
     * Stores the client's elliptic-curve public key from processDhInit in ecPointB, the peer point
     * given to ecdhDerive.
     */
    public void setSessionSecret(byte[] value) {
        ecPointB = value;
    }

    @Override
    public void prepareExchangeHash() {
        // Calculate the shared secret.
        if (KexAlgorithms.isEcdh(kexAlgorithm)) {
            // For ECDH the secret comes from the server's key pair in ecCurve and the client's
            // point ecPointB, and is read as a non-negative big integer (signum 1).
            byte[] secret = null;

            try {
                secret = CryptoFacade.ecdhDerive(ecCurve, new EcKeyParams(ecCurve.curve, ecPointB));
            } catch (Exception exc) {
                reportError(1038, ProviderException.describe(exc));
            }

            sharedSecret = new BigInteger(1, secret);
        } else {
            try {
                // For classic Diffie-Hellman the secret is computed by modPow from the client's
                // value, the server's private exponent and the group; a failure is passed to
                // reportError with code 1034.
                sharedSecret = CryptoFacade.modPow(dhInitValue, dhPrivateValue, dhPrime, dhGenerator);
            } catch (Exception exc) {
                reportError(1034, ProviderException.describe(exc));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // KEXINITiation phase.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setLocalVersion(String value) {
        // Stores into remoteIdentification, the field getStatus returns; setRemoteVersion likewise
        // fills localIdentification, which isInboundAead returns.
        remoteIdentification = value;
    }

    @Override
    public void setRemoteVersion(String value) {
        localIdentification = value;
    }

    public String isInboundAead() {
        return localIdentification;
    }

    @Override
    public void setLocalKexPayload(byte[] value) {
        // The value goes to remoteKexInit, while setRemoteKexPayload's goes to localKexInit, in
        // the same way as the identification setters above.
        remoteKexInit = value;
    }

    @Override
    public void setRemoteKexPayload(byte[] value) {
        localKexInit = value;
    }

    /**
     * Returns the config's SSH banner text; authenticate sends it as the instruction line of each
     * keyboard-interactive request.
     */
    public String buildKexList() {
        return config.getSshBanner();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Keyboard Interactive
    ///////////////////////////////////////////////////////////////////////////

    public Vector getPrompts() {
        // A non-empty local list wins; otherwise the prompts come from config.getAuthorizedKeys().
        if (prompts != null && prompts.size() > 0) return prompts;

        return config.getAuthorizedKeys();
    }

    public String encodePrompts() {
        if (prompts == null && prompts.size() == 0) return "";

        // Builds text in the form prompt,echo=true;prompt,echo=false, putting a backslash before
        // each backslash, comma and semicolon in the prompt text so logDebug can parse it back.
        // For example, the prompt Code, please with echo off becomes Code\, please,echo=false.
        PacketBuffer builder = new PacketBuffer();

        for (int index = 0; index < prompts.size(); index++) {
            if (index > 0) builder.append(';');

            OptionEntry prompt = (OptionEntry) prompts.get(index);

            String value = prompt.getValue();

            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);

                if (ch == '\\' || ch == ',' || ch == ';') {
                    builder.append('\\');
                }

                builder.append(ch);
            }

            builder.append(",echo=" + ((prompt.isEnabled()) ? "true" : "false"));
        }

        return builder.getText();
    }

    /**
     * Replaces the prompt list by parsing the format encodePrompts writes: prompt text up to an
     * unescaped comma, then a key that must read echo, then true or false up to a semicolon. For
     * example, Password:,echo=false;PIN,echo=true yields two entries, the first with echo off. The
     * list is cleared first, so a null, empty or blank value leaves it empty.
     */
    public void logDebug(String value) {
        prompts.clear();

        if (StringUtil.isNullOrEmpty(value)) return;

        value = value.trim();

        if (value.length() == 0) return;

        // States: prompt text, the key before '=', and the echo value before ';'.
        final int promptStart = 0;
        final int promptQuery = 1;
        final int promptEcho = 2;

        int state = promptStart;

        PacketBuffer promptBuffer = new PacketBuffer();
        PacketBuffer buffer = new PacketBuffer();

        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);

            switch (state) {
                case promptStart:
                    // A backslash takes the next character literally; a backslash in the last
                    // position is kept as an ordinary character.
                    if (ch == '\\' && (index < value.length() - 1)) {
                        index++;
                        promptBuffer.append(value.charAt(index));
                    } else if (ch == ',') {
                        state = promptQuery;
                    } else {
                        promptBuffer.append(ch);
                    }

                    break;

                case promptQuery:
                    if (ch == '=') {
                        // The key is trimmed before the check; any key other than echo stops
                        // parsing and keeps the entries added so far.
                        buffer.trimStart();

                        buffer.trimEnd();

                        if (!buffer.equals("echo")) return;

                        buffer.clear();

                        state = promptEcho;
                    } else {
                        buffer.append(ch);
                    }

                    break;

                case promptEcho:
                    if (ch == ';') {
                        // Only true or false, after trimming, completes an entry; any other value
                        // stops parsing and keeps the earlier entries.
                        buffer.trimStart();

                        buffer.trimEnd();

                        if (buffer.equals("true") || buffer.equals("false")) {
                            prompts.add(new OptionEntry(promptBuffer.getText(),
                                    (buffer.equals("true")) ? true : false));

                            promptBuffer.clear();
                            buffer.clear();

                            state = promptStart;
                        } else {
                            return;
                        }
                    } else {
                        buffer.append(ch);
                    }
                    break;
            }
        }

        // The last entry needs no trailing semicolon, so it is added here if parsing ended inside
        // a complete echo value.
        if ((buffer.equals("true") || buffer.equals("false")) && (state == promptEcho)) {
            prompts.add(new OptionEntry(promptBuffer.getText(),
                    (buffer.equals("true")) ? true : false));
        }
    }

    @Override
    protected String chooseAlgorithm(String[] serverList, String[] clientList) {
        // The lists are passed in swapped order so the client's list comes first; SSH negotiation
        // picks by the client's order.
        return firstCommon(clientList, serverList);
    }

    @Override
    protected void readKexInit(BinaryPacketBuffer packet) {
        // The server's ephemeral key for the chosen algorithm is prepared here, before the
        // client's init packet arrives, so processDhInit can reply at once.
        super.readKexInit(packet);

        if (KexAlgorithms.isEcdh(kexAlgorithm)) {
            try {
                // Select parameters for diffie-hellman key exchanging.
                if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
                    // The NIST curves are paired with a hash by size (256, 384 and 521 bits with
                    // SHA-256, SHA-384 and SHA-512), and curve25519 is paired with SHA-256.
                    ecCurve = CryptoFacade.generateEdDsaKey(0);
                    kexDigest.setAlgorithm("SHA256");
                } else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
                    ecCurve = CryptoFacade.generateEdDsaKey(1);
                    kexDigest.setAlgorithm("SHA384");
                } else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
                    ecCurve = CryptoFacade.generateEdDsaKey(2);
                    kexDigest.setAlgorithm("SHA512");
                } else if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("curve25519-sha256@libssh.org")) {
                    ecCurve = CryptoFacade.generateEdDsaKey(5);
                    kexDigest.setAlgorithm("SHA256");
                }

                byte[] publicKey = null;

                // curve25519 sends its raw public key bytes; the NIST curves send the point as
                // encoded by encodePublicKey(false).
                if (kexAlgorithm.equals("curve25519-sha256") || kexAlgorithm.equals("curve25519-sha256@libssh.org")) {
                    publicKey = ecCurve.publicKey;
                } else {
                    publicKey = ecCurve.encodePublicKey(false);
                }

                hexDump(publicKey);
            } catch (Exception ex) {
                // Releases the master thread before the failure is rethrown as error 1038.
                popMasterThread();

                throw new ProviderException(1038, ProviderException.describe(ex));
            }
        } else if (!KexAlgorithms.isGroupExchange(kexAlgorithm)) {
            // Fixed-group Diffie-Hellman prepares its key now; group exchange waits until the
            // client's group request picks the prime in logPacket.
            initDhGroup();
        }
    }

    /**
     * Answers a group-exchange size request. With old true (the older request form), only the
     * preferred size is read, and the bounds default to 1024 and 8192 bits.
     */
    protected void logPacket(BinaryPacketBuffer packet, boolean old) {
        // Read the minimal, preferred and maximal values specified by client.
        this.fixedDhGroup = old;
        dhMinBits = (old) ? 1024 : packet.readInt();  // minimal
        dhGroupBits = packet.readInt();   // preferred
        dhMaxBits = (old) ? 8192 : packet.readInt(); // maximal

        logMessage("Received Diffie-Hellman group exchange request (" + dhMinBits + "<" + dhGroupBits + "<" + dhMaxBits + ").");

        // Select the first pre-generated safe prime which is at least as large
        // as the preferred value. If there is none, select the smallest one when
        // the preferred value is below 1024 bits, else the last one.
        int groupIndex = -1;

        // For example, if the client prefers 2048 bits, the first table entry of at least 2048
        // bits is picked; the client's minimum and maximum are logged but play no part in the
        // choice.
        for (int index = 0; index < KexAlgorithms.primeSizes.length; index++) {
            if (KexAlgorithms.primeSizes[index] >= dhGroupBits) {
                groupIndex = index;

                break;
            }
        }

        if (groupIndex < 0) {
            if (dhGroupBits < 1024) {
                groupIndex = 0;
            } else {
                groupIndex = KexAlgorithms.primeSizes.length - 1;
            }
        }

        // Set the generator and safe prime number for Diffie-Hellman group exchange.
        dhPrime = new BigInteger(KexAlgorithms.safePrimes[groupIndex], 16);
        // The generator is always 2, and the chosen prime's actual bit length, not the client's
        // request, is what gets passed to initDhGroup.
        dhGenerator = new BigInteger("2", 10);

        int bitLength = dhPrime.bitLength();

        // Generate the server's values for the selected group.
        initDhGroup(dhPrime.bitLength());

        logMessage("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + bitLength + " bits.");

        // Send the Diffie-Hellman group exchange init message.
        BinaryPacketBuffer initPacket = newPacket((byte) 31);

        // Message 31 here is the group-exchange group reply: the prime and the generator as blobs
        // of their two's-complement bytes.
        initPacket.writeBlob(dhPrime.toByteArray());
        initPacket.writeBlob(dhGenerator.toByteArray());

        sendPacketForced(initPacket, true);
    }

    /**
     * Selects SHA-256 for the DH_SHA256 algorithm and SHA-1 for every other Diffie-Hellman
     * variant, then creates a key pair in the current group; a ProtocolException becomes error
     * 1006.
     */
    protected void initDhGroup(int length) {
        try {
            // Select the message digest algorithm.
            if (kexAlgorithm.equals(KexAlgorithms.DH_SHA256)) {
                kexDigest.setAlgorithm("SHA256");
            } else {
                kexDigest.setAlgorithm("SHA1");
            }

            // Generate the private value and the matching public value.
            BigInteger[] keys = CryptoFacade.modExpRandom(dhGenerator, dhPrime, length);
            // modExpRandom returns the private value first and the public value second.
            dhPrivateValue = keys[0];
            sendDhPublicValue(keys[1]);
        } catch (ProtocolException ex) {
            String message = "Cannot set diffie-hellman group: " + ProviderException.describe(ex);

            throw new ProviderException(1006, message);
        }
    }

    protected void processDhInit(BinaryPacketBuffer kexPacket) {
        // The host key blob is fetched once, stored with setHostKeyData, and also written into the
        // reply below.
        byte[] hostPublicKey = selectHostKeyFor(hostKeyAlgorithm);
        setHostKeyData(hostPublicKey);

        // Read the public value sent by the client.
        if (KexAlgorithms.isEcdh(kexAlgorithm)) {
            // The client's public value is stored before computeExchangeHash: ECDH keeps the raw
            // point, while classic Diffie-Hellman reads it as an unsigned integer.
            setSessionSecret(kexPacket.readBytes());
        } else {
            toUnsignedBytes(new BigInteger(1, kexPacket.readBytes()));
        }

        computeExchangeHash();

        try {
            // The reply type is 31 for fixed-group and ECDH exchange and 33 for group exchange,
            // matching the SSH numbers for KEXDH_REPLY and KEX_DH_GEX_REPLY.
            int type = 31;

            if (KexAlgorithms.isGroupExchange(kexAlgorithm)) {
                type = 33;
            }

            // Build the key exchange reply packet.
            BinaryPacketBuffer replyPacket = newPacket((byte) type);

            replyPacket.writeBlob(hostPublicKey);

            if (KexAlgorithms.isEcdh(kexAlgorithm)) {
                replyPacket.writeBlob(ecPointA);
            } else {
                replyPacket.writeBlob(getDhReplyValue().toByteArray());
            }

            // The host key signs the exchange hash with hostKeyAlgorithm, and the signature is
            // appended to the reply.
            signData(replyPacket, getExchangeHash(), hostKeyAlgorithm);

            // Send the KEXDH_REPLY packet.
            logMessage("Sending Diffie-Hellman key exchange reply.");
            sendPacketForced(replyPacket, true);

            // Now Diffie-Hellman key exchange is finished.
            logMessage("Diffie-Hellman key exchange complete.");

            // Session keys are derived only after the reply is sent; NEWKEYS follows unless
            // keyExchangeFlag is set.
            deriveKeys();

            // Finally send the SSH_MSG_NEWKEYS packet.
            if (!this.keyExchangeFlag) onKeysReady();
        } catch (Exception ex) {
            // Any failure in the reply stage, including signing and key derivation, is rethrown as
            // error 1000 with the cause's description.
            String message = "Diffie-Hellman key exchange failed: " + ProviderException.describe(ex);

            throw new ProviderException(1000, message);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Initializes the required cipher algorithms for connection.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onKeysSwitched() throws ProviderException {
        // Incoming traffic switches to the client-to-server keys once the client's NEWKEYS has
        // arrived.
        logMessage("Received new key packet from client. Setting client keys.");

        // Set algorithms for receiving packets from client.
        super.initIncomingCipher(clientCipher, clientIv, clientEncKey,
                clientMac, clientMacKey, clientCompression);
    }

    @Override
    protected void onKeysReady() {
        logMessage("Sending new key packet to client. Setting server keys.");

        // NEWKEYS (21) goes out before the outgoing cipher changes, so it still travels under the
        // old keys and every later packet uses the new ones.
        sendPacketForced(newPacket((byte) 21), true);

        // Set algorithms for sending packets to client.
        initOutgoingCipher(serverCipher, serverIv, serverEncKey,
                serverMac, serverMacKey, serverCompression);

        // EXT_INFO (7), with a single server-sig-algs extension (hence the count of 1), is sent
        // only when the client announced extension support and it is enabled here.
        if (extInfoClient && extInfoEnabled) {
            if (getLogLevel() >= 2)
                log(2, "Sending enabled public key signature algorithms.");

            BinaryPacketBuffer extInfo = newPacket((byte) 7);
            extInfo.writeInt(1);
            extInfo.writeString("server-sig-algs");
            extInfo.writeString(getSignatureAlgorithms());

            sendPacketForced(extInfo, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Channel Management
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public SshChannel createChannel(String type) {
        // Channel ids are searched from nextChannelId upward, wrapping at getMaxChannelCount(),
        // until a free id turns up; coming back to the start id means every id is taken, and error
        // 1020 is thrown. For example, with 8 ids and ids 5, 6 and 7 taken, a start of 5 ends on
        // id 0.
        int nextId = nextChannelId;
        String channelId = "" + nextId;

        // Next channel id should be available, but repeat search to be sure. Also
        // try our best to avoid creating a duplicated channel by mistake.
        while (HashtableUtil.get(channels, channelId) != null) {
            nextId = (nextId + 1) % getMaxChannelCount();

            if (nextId == nextChannelId) {
                throw new ProviderException(1020, "No channels available.");
            }

            channelId = "" + nextId;
        }

        // nextChannelId is set to the id just chosen, not past it, so the next search begins by
        // probing that now-used id.
        nextChannelId = nextId;
        channelId = "" + nextChannelId;

        // Channel connection ids are the connection id and the channel id joined by a dot, so
        // channel 3 on connection X is X.3.
        String connectionId = this.connectionId + "." + channelId;

        logMessage("Attempting to open \"" + type + "\" channel [" + connectionId + "].");

        // Create the new channel.
        SshChannel channel = newChannel(this, type, connectionId);
        // Establish the channel references.
        channel.setWindowParams(nextChannelId, getMaxWindowSize(), getMaxPacketSize());
        // Each channel's read buffering follows the allowForwarding flag, read through
        // isOutboundAead().
        channel.setReadBuffered(isOutboundAead());

        HashtableUtil.put(channels, channelId, channel);

        return channel;
    }

    @Override
    protected void handleChannelOpen(BinaryPacketBuffer openPacket) {
        int nextId = nextChannelId;
        String channelId = "" + nextId;

        // Here a full id space does not throw; it sets rejected, which skips the handler and leads
        // to an open failure with reason 4.
        boolean rejected = false;

        // Next channel id should be available, but repeat search to be sure. Also
        // try our best to avoid creating a duplicated channel by mistake.
        while (HashtableUtil.get(channels, channelId) != null) {
            nextId = (nextId + 1) % getMaxChannelCount();

            if (nextId == nextChannelId) {
                rejected = true;

                break;
            }

            channelId = "" + nextId;
        }

        nextChannelId = nextId;
        channelId = "" + nextChannelId;

        String connectionId = this.connectionId + "." + channelId;

        // Read message fields.
        String type = openPacket.readString();
        // CHANNEL_OPEN fields are the channel type, the client's channel number, the initial
        // window and the maximum packet size; the bytes left after these are type-specific data
        // for the handler.
        int remoteId = openPacket.readInt();
        long remoteWindow = (long) openPacket.readInt();
        int remotePacket = openPacket.readInt();
        byte[] extraData = openPacket.getBytesFrom(openPacket.getPosition());

        boolean[] allowed = new boolean[]{false};

        // The handler is consulted only when an id is free; allowed starts false, so a handler
        // that leaves it alone denies the channel.
        if (!rejected) {
            onChannelOpenRequest(connectionId, type, extraData, allowed);
        }

        BinaryPacketBuffer replyPacket = null;

        if (!allowed[0]) {
            // Failed to open the requested channel.
            replyPacket = newPacket((byte) 92);
            replyPacket.writeInt(remoteId);

            if (rejected) {
                // Failure reasons 4 and 2 are the SSH codes for resource shortage and connect
                // failure; the final empty string is the language tag.
                replyPacket.writeInt(4);
                replyPacket.writeString("No channels available.");
            } else {
                replyPacket.writeInt(2);
                replyPacket.writeString("Connection denied by software.");
            }

            replyPacket.writeString("");
        } else {
            // Create the new channel.
            SshChannel channel = newChannel(this, type,
                    connectionId);
            // Establish the channel references.
            channel.setWindowParams(nextChannelId, getMaxWindowSize(), getMaxPacketSize());
            // Set the parameters of the client's side of the channel.
            channel.setRemoteParams(remoteId, remoteWindow, remotePacket);
            channel.setReadBuffered(isOutboundAead());

            HashtableUtil.put(channels, channelId, channel);
            // Prepare the SSH message.
            // SSH_MSG_CHANNEL_OPEN_CONFIRMATION
            replyPacket = newPacket((byte) 91);
            replyPacket.writeInt(channel.getTimeout());
            replyPacket.writeInt(channel.getLocalWindow());
            replyPacket.writeInt(channel.getLocalMaxPacket());
            replyPacket.writeInt(channel.getRemoteMaxPacket());

            // onChannelOpened registers the channel with the config before the confirmation packet
            // is sent.
            onChannelOpened(channel);
        }

        // Send the SSH message.
        sendPacket(replyPacket);
    }

    private void handleServiceRequest(BinaryPacketBuffer message) {
        String serviceName = message.readString();
        boolean[] allowed = new boolean[1];
        allowed[0] = false;

        // The config decides through allowed[0]; acceptance echoes the service name in
        // SERVICE_ACCEPT (6), and refusal disconnects with reason 7, service not available.
        config.forwardAuthResult(connectionId, serviceName, allowed);

        if (allowed[0]) {
            BinaryPacketBuffer responsePacket = newPacket((byte) 6);
            responsePacket.writeString(serviceName);

            sendPacket(responsePacket);
        } else {
            disconnect(7, "Service \"" + serviceName + "\" is not available.");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Authentication
    ///////////////////////////////////////////////////////////////////////////
    private void authenticate() {
        // Each pass reads one USERAUTH_REQUEST (50) and returns only after sending
        // USERAUTH_SUCCESS (52); a denied pass sends USERAUTH_FAILURE (51) and counts toward
        // maxAuthAttempts.
        BinaryPacketBuffer clientPacket = null;
        String prompt = null;
        String subsystem = null;
        String authMethod = null;
        int authCount = 0;

        while (true) {
            clientPacket = waitForMessageType((byte) 50);

            // User names are read as UTF-8 only when the config asks for it; the service and
            // method are read as plain strings, and the method is lowercased.
            if (config.isUtf8Auth()) {
                prompt = clientPacket.readEncodedString("UTF8");
            } else {
                prompt = clientPacket.readString();
            }

            subsystem = clientPacket.readString();
            authMethod = clientPacket.readString().toLowerCase();

            // The accepted-method list is wrapped in a one-element array so checkAuthentication's
            // handler can replace it; the replacement is what later failure replies advertise.
            String[] publicKeys = new String[]{drainPendingPackets()};
            boolean[] allowed = new boolean[]{false};
            boolean[] authorized = new boolean[]{false};

            // A none request is first offered to the handler; if refused, the failure reply lists
            // the methods, and the client's next request is read in its place within the same
            // pass.
            if (authMethod.equalsIgnoreCase("none")) {
                sendUserAuthBanner(prompt, subsystem, authMethod,
                        "", allowed, authorized, publicKeys, "");

                if (!allowed[0]) {
                    sendAuthFailure(publicKeys, false);

                    clientPacket = waitForMessageType((byte) 50);

                    if (config.isUtf8Auth()) {
                        prompt = clientPacket.readEncodedString("UTF8");
                    } else {
                        prompt = clientPacket.readString();
                    }

                    subsystem = clientPacket.readString();
                    authMethod = clientPacket.readString();
                }
            }

            if (authMethod.equalsIgnoreCase("none")) {
                // Nothing more to check for the "none" method.
            } else {
                String[] temp = StringUtil.split(publicKeys[0],
                        ",");

                // A method missing from the comma-separated accepted list gets a failure reply and
                // is never shown to the handler.
                if (!StringUtil.contains(temp, authMethod)) {
                    sendAuthFailure(publicKeys, false);
                } else {
                    if (authMethod.equalsIgnoreCase("password")) {
                        // The boolean skipped here is the password-change flag of a password
                        // request.
                        clientPacket.readBoolean();

                        String password;

                        if (config.isUtf8Auth()) {
                            password = clientPacket.readEncodedString("UTF8");
                        } else {
                            password = clientPacket.readString();
                        }

                        sendUserAuthBanner(prompt, subsystem, authMethod,
                                password, allowed, authorized, publicKeys,
                                "");
                    } else if (authMethod.equalsIgnoreCase("publickey")) {
                        // A publickey request carries a has-signature flag, the algorithm name and
                        // the key blob, in that order.
                        boolean hasSignature = clientPacket.readBoolean();
                        String signatureAlg = clientPacket.readString();

                        String[] signatureAlgs = getSignatureAlgorithmList();
                        boolean algAccepted = true;

                        // When the server's signature-algorithm list is non-empty, an algorithm
                        // outside it means the handler is never asked, so allowed and authorized
                        // stay false.
                        if (signatureAlgs.length > 0 && !StringUtil.contains(signatureAlgs, signatureAlg)) {
                            algAccepted = false;

                            logMessage("Cannot perform public key authentication: Client used a public key signature algorithm that is not enabled (client: " + signatureAlg + " server: " + StringUtil.join(",", signatureAlgs) + ")");
                        }

                        byte[] publicKey = clientPacket.readBytes();
                        String encodedKey;

                        // The key reaches the handler PEM-wrapped, as CERTIFICATE for X.509
                        // algorithms and SSH2 PUBLIC KEY otherwise, in the password argument.
                        if (isX509Signature(signatureAlg)) {
                            encodedKey = StringUtil.toText(StringUtil.wrapPem(publicKey,
                                    "CERTIFICATE", 4));
                        } else {
                            encodedKey = StringUtil.toText(StringUtil.wrapPem(publicKey,
                                    "SSH2 PUBLIC KEY", 4));
                        }

                        if (algAccepted) {
                            sendUserAuthBanner(prompt, subsystem, authMethod,
                                    encodedKey, allowed, authorized,
                                    publicKeys, signatureAlg);
                        }

                        if (allowed[0] || authorized[0]) {
                            // A request without a signature is only a query: the server answers
                            // PK_OK (60) with the algorithm and key, then reads the client's
                            // signed request within the same pass.
                            if (!hasSignature) {
                                BinaryPacketBuffer replyPacket = newPacket((byte) 60);
                                replyPacket.writeString(signatureAlg);
                                replyPacket.writeBlob(publicKey);

                                String queriedUser = prompt;
                                String queriedService = subsystem;
                                String queriedAlg = signatureAlg;

                                clientPacket = sendAndWaitType(replyPacket,
                                        (byte) 50);

                                if (config.isUtf8Auth()) {
                                    prompt = clientPacket.readEncodedString("UTF8");
                                } else {
                                    prompt = clientPacket.readString();
                                }

                                subsystem = clientPacket.readString();
                                authMethod = clientPacket.readString().toLowerCase();
                                hasSignature = clientPacket.readBoolean();
                                signatureAlg = clientPacket.readString();
                                byte[] signedKey = clientPacket.readBytes();

                                // The signed request must name the same user, service, method,
                                // algorithm and key that the handler approved in the query.
                                if (!prompt.equals(queriedUser) || !subsystem.equals(queriedService)
                                        || !authMethod.equals("publickey")
                                        || !signatureAlg.equals(queriedAlg)
                                        || !Arrays.equals(signedKey, publicKey)) {
                                    // A mismatch is treated as an unsigned request, which clears
                                    // whichever flag the handler set.
                                    hasSignature = false;
                                }
                            }

                            // Verification rebuilds the signed content: the session id as a blob,
                            // followed by the request bytes read so far, that is everything before
                            // the signature field. The signature is read after the slice, so the
                            // position still marks where it starts.
                            if (hasSignature) {
                                CertificateEntry pubKey = null;

                                if (isX509Signature(signatureAlg)) {
                                    pubKey = new CertificateEntry(publicKey);
                                } else {
                                    pubKey = new CertificateEntry(10,
                                            publicKey, "", "*");
                                }

                                BinaryPacketBuffer signedData = new BinaryPacketBuffer();
                                signedData.writeBlob(getSessionId());
                                signedData.writeBytes(StringUtil.slice(clientPacket.toByteArray(), 0, clientPacket.getPosition()));
                                byte[] data = signedData.toByteArray();
                                byte[] signature = clientPacket.readBytes();

                                // Only the flag the handler set is replaced by the verification
                                // result, with allowed checked first.
                                if (allowed[0]) {
                                    allowed[0] = verifySignature(pubKey, signatureAlg, signature, data);
                                } else if (authorized[0]) {
                                    authorized[0] = verifySignature(pubKey, signatureAlg, signature, data);
                                }
                            } else {
                                if (allowed[0]) {
                                    allowed[0] = false;
                                } else if (authorized[0]) {
                                    authorized[0] = false;
                                }
                            }

                            // In strict mode the handler hears the outcome as a sigstatus call,
                            // with 1 when either flag is still set and 0 otherwise.
                            if (algAccepted && isStrictMode()) {
                                sendUserAuthBanner(prompt, subsystem, "sigstatus",
                                        ((!allowed[0] && !authorized[0])) ? "0" : "1",
                                        allowed, authorized, publicKeys, signatureAlg);
                            }
                        }
                    } else if (authMethod.equalsIgnoreCase("keyboard-interactive")) {
                        // Prompts are sent in rounds. Each INFO_REQUEST (60) has an empty name,
                        // the config banner as the instruction, an empty language, then the
                        // prompts from promptIndex on with their echo flags. Because getPrompts()
                        // is read again after each round, a handler that adds prompts while
                        // checking answers causes another round carrying only the new ones.
                        int promptIndex = 0;
                        int promptCount = 0;

                        do {
                            BinaryPacketBuffer replyPacket = newPacket((byte) 60);

                            replyPacket.writeString("", "UTF8");
                            replyPacket.writeString(buildKexList(), "UTF8");
                            replyPacket.writeString("");

                            Vector prompts = getPrompts();

                            replyPacket.writeInt(prompts.size() - promptIndex);

                            for (; promptIndex < prompts.size(); promptIndex++) {
                                OptionEntry prompt2 = (OptionEntry) prompts.get(promptIndex);

                                replyPacket.writeString(prompt2.getValue(), "UTF8");
                                replyPacket.writeBoolean(prompt2.isEnabled());
                            }

                            clientPacket = sendAndWaitType(replyPacket,
                                    (byte) 61);

                            // INFO_RESPONSE (61) holds a count followed by that many UTF-8
                            // strings.
                            int responseCount = clientPacket.readInt();

                            for (int index = 0; index < responseCount; index++) {
                                String response = clientPacket.readEncodedString("UTF8");

                                // Each answer is checked as keyboard-interactive-N, with N
                                // counting from 1 across all rounds, so two prompts give -1 then
                                // -2; the first refusal ends the method.
                                sendUserAuthBanner(prompt, subsystem,
                                        "keyboard-interactive-" + (promptCount + 1), response,
                                        allowed, authorized, publicKeys, "");

                                if (!allowed[0]) {
                                    break;
                                }

                                promptCount++;
                            }

                            if (!allowed[0]) {
                                break;
                            }

                            // Once every prompt is answered, the handler gets one more call with
                            // method keyboard-interactive and an empty response to give the final
                            // verdict.
                            if (promptIndex >= getPrompts().size()) {
                                sendUserAuthBanner(prompt, subsystem,
                                        "keyboard-interactive", "",
                                        allowed, authorized, publicKeys, "");
                            }
                        } while (promptIndex < getPrompts().size());
                    }
                }
            }

            // channelsReady follows the final verdict of this pass.
            channelsReady = allowed[0];

            if (allowed[0]) {
                sendPacket(newPacket((byte) 52));

                if (clientCompression.equals("zlib@openssh.com")) {
                    enableCompression();
                }

                return;
            } else {
                // A failure reply carries the current method list and, as its partial-success
                // flag, the handler's authorized result.
                sendAuthFailure(publicKeys, authorized[0]);

                // With the default limit of 3, the third denied pass sends DISCONNECT reason 11
                // and throws error 1300, which resetConnection catches.
                if (maxAuthAttempts > 0) {
                    authCount++;

                    if (authCount >= maxAuthAttempts) {
                        disconnect(11, "The maximum number of authentication attempts has been reached.");

                        throw new ProviderException(1300, "Could not authenticate client.");
                    }
                }
            }
        }
    }

    @Override
    protected boolean isKeyExchangeDone() {
        // Key exchange counts as unfinished while a rekey is in progress, even if the base class
        // considers it done.
        return super.isKeyExchangeDone() && !rekeying;
    }

    private void sendAuthFailure(String[] publicKeys, boolean authorized) {
        BinaryPacketBuffer authMessage = newPacket((byte) 51);
        authMessage.writeString(publicKeys[0]);
        authMessage.writeBoolean(authorized);

        sendPacket(authMessage);
    }

    private void sendUserAuthBanner(String username, String sshId,
                                    String authMethod, String password,
                                    boolean[] allowed, boolean[] authorized, String[] publicKeys,
                                    String signatureAlg) {
        // banner is cleared first so only text set during this check is sent, and cleared again
        // before sending so it goes out once.
        banner = "";

        checkAuthentication(username, sshId, authMethod,
                password, allowed, authorized, publicKeys,
                signatureAlg);

        if (banner.length() > 0) {
            if (!banner.endsWith("\n")) {
                banner = banner + "\n";
            }

            // USERAUTH_BANNER (53) carries the text, which always ends in a newline, and the
            // language tag us-en.
            BinaryPacketBuffer bannerPacket = newPacket((byte) 53);

            bannerPacket.writeBlob(StringUtil.toBytes(banner));
            bannerPacket.writeString("us-en");

            banner = "";

            sendPacket(bannerPacket);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Message Handling
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean dispatchPacket(BinaryPacketBuffer message) {
        // Until keyState reaches 4, every packet goes to the key-exchange handler first, which
        // passes unhandled types back to the base dispatcher.
        if (keyState != 4) {
            return handleKexPacket(message);
        }

        switch (getPacketType(message)) {
            case 5:
                handleServiceRequest(message);
                break;

            case 80:
                handleGlobalRequest(message);
                break;

            default:
                return super.dispatchPacket(message);
        }

        return true;
    }

    private boolean handleKexPacket(BinaryPacketBuffer message) {
        // When the client guessed its first key-exchange packet wrongly, the first packet other
        // than IGNORE (2) seen in keyState 1 is dropped, once.
        if (keyState == 1 && guessedWrong
                && getPacketType(message) != 2) {
            guessedWrong = false;

            logMessage("Drop the first key exchanging packet.");

            return true;
        }

        if (KexAlgorithms.isGroupExchange(kexAlgorithm)) {
            /*
            *   Diffie-Hellman Group Exchange Protocol
            */
            switch (getPacketType(message)) {
                // Group exchange accepts REQUEST (34) or REQUEST_OLD (30) only in state 1, moving
                // to 2, then INIT (32) only in state 2, moving to 3; any other order fails with
                // error 13003.
                case 34:
                    if (keyState != 1) {
                        throw new ProviderException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST from client.");
                    }

                    logPacket(message, false);
                    keyState = 2;

                    break;

                case 32:
                    if (keyState != 2) {
                        throw new ProviderException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_INIT from client.");
                    }

                    processDhInit(message);
                    keyState = 3;

                    break;

                case 30:
                    if (keyState != 1) {
                        throw new ProviderException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
                    }

                    logPacket(message, true);
                    keyState = 2;

                    break;

                default:
                    return super.dispatchPacket(message);
            }
        } else {
            /*
            *   Fixed group and elliptic curve key exchange
            */
            switch (getPacketType(message)) {
                // Fixed-group and ECDH exchange need just one client message, type 30, in state 1,
                // and processDhInit answers it at once.
                case 30:
                    if (keyState != 1) {
                        throw new ProviderException(13003, "Received unexpected message SSH_MSG_KEXDH_INIT from client.");
                    }

                    logMessage("Received Diffie-Hellman key exchange initialization request from client.");

                    processDhInit(message);
                    keyState = 3;

                    break;

                default:
                    return super.dispatchPacket(message);
            }
        }

        return true;
    }

    protected void handleGlobalRequest(BinaryPacketBuffer message) {
        String requestId = message.readString();
        boolean reply = message.readBoolean();

        // tcpip-forward carries a bind address and a port; assigned starts at the requested port,
        // so the handler can leave it as is or put a different one.
        if (requestId.equals("tcpip-forward")) {
            // Specifies that the client would like to establish forwarding listener.
            String hostname = message.readString();
            int port = message.readInt();
            int[] assigned = new int[]{port};
            boolean[] allowed = new boolean[]{false};

            // The handler may write the assigned port into assigned[0].
            checkForward(hostname, port, assigned, allowed);

            // An allowed forward answers REQUEST_SUCCESS (81) with the assigned port when a reply
            // is wanted; a refused one falls through to REQUEST_FAILURE.
            if (allowed[0]) {
                if (reply) {
                    BinaryPacketBuffer replyPacket = newPacket((byte) 81);

                    replyPacket.writeInt(assigned[0]);
                    sendPacket(replyPacket);
                }

                return;
            }
        } else if (requestId.equals("cancel-tcpip-forward")) {
            String hostname = message.readString();
            int port = message.readInt();

            // Cancellation is always answered with success once the config has been told.
            cancelForward(hostname, port);

            if (reply) {
                sendPacket(newPacket((byte) 81));
            }

            return;
        }

        // Unknown requests and refused forwards end up here and get REQUEST_FAILURE (82), but only
        // if the client asked for a reply.
        if (reply) {
            sendPacket(newPacket((byte) 82));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sending Message
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void sendChannelDataWindowed(SshChannel channel, byte[] data, int startIndex, int length) {
        // Sends the data in chunks sized by computeChunkSize from the remaining length and the
        // maximum packet size. Once the remote window is empty or the channel is blocked,
        // everything not yet sent goes to the channel's pending buffer and the loop ends; for
        // example, if 30000 of 100000 bytes went out, the remaining 70000 are queued.
        int sent = 0;
        int chunkSize = 0;

        while (sent < length) {
            // Wait for adjust to send the channel data.
            if (channel.getRemoteWindow() == 0 || channel.isBlocked()) {
                synchronized (channel) {
                    // Append the undelivered data to the pending buffer.
                    channel.appendPending(data, startIndex + sent, length - sent);

                    // When queued input reaches 134217728 bytes (128 MiB), the config is told with
                    // code 11 and doConnect(false, false) is called.
                    if (channel.getInputCount() >= 134217728) {
                        String message = "Pending data has been reached the maximum window, disconnect the connection.";
                        config.handleError(connectionId, 11, message);

                        logMessage(1, message, "Info");

                        doConnect(false, false);
                    }
                }

                break;
            } else {
                // Each chunk is sent under sendLock, so it waits while authenticate holds that
                // lock and never interleaves with a chunk from another call.
                synchronized (this.sendLock) {
                    chunkSize = channel.computeChunkSize(length - sent, getMaxPacketSize());

                    sendChannelData(channel, data, startIndex + sent, chunkSize);

                    sent += chunkSize;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Events
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void fireConnectionEvent(int type, String message) {
        config.handleDisconnect((Object) connectionId, type, message);
    }

    @Override
    public void fireProtocolEvent(int severity, String message) {
        // channelsReady is cleared before the config is told, even when there is no config.
        channelsReady = false;

        if (config != null) {
            config.handleClose((Object) connectionId, severity, message);
        }
    }

    protected void checkAuthentication(String username, String sshId,
                                       String authMethod, String password, boolean[] authenticated,
                                       boolean[] authorized, String[] authorizedKeys,
                                       String signatureAlg) {
        // The handler answers through the shared arrays: authenticated holds the allowed result,
        // authorized the partial-success flag, and authorizedKeys[0] the method list.
        config.forwardAuthRequest(connectionId, username, sshId,
                authMethod, password, authenticated, authorized,
                authorizedKeys, signatureAlg);
    }

    @Override
    protected void onChannelOpened(SshChannel channel) {
        config.registerChannel(connectionId, channel);
    }

    @Override
    protected void onChannelClose(SshChannel channel) {
        config.onChannelOpened(connectionId, channel);
    }

    @Override
    protected void onChannelMessage(SshChannel channel, BinaryPacketBuffer message) {
        // Channel data reaches the config as the channel's command plus the bytes read as one blob
        // from the message.
        config.forwardData(connectionId,
                channel.getCommand(), message.readBytes());
    }

    @Override
    protected void onChannelRequest(SshChannel channel, String requestId, BinaryPacketBuffer message, boolean[] accepted) {
        config.forwardCertificateData(connectionId,
                channel.getCommand(), requestId, message.toByteArray(),
                accepted);
    }

    @Override
    protected void onChannelRequestReply(SshChannel channel, String requestId, BinaryPacketBuffer message) {
        config.forwardPublicKey(connectionId,
                channel.getCommand(), requestId, message.toByteArray());
    }

    @Override
    protected void onDebugMessage(String message) {
        config.forwardRequest(connectionId, message);
    }

    @Override
    public void logMessage(int level, String message, String logLevel) {
        config.forwardError(connectionId, level, message, logLevel);
    }

    @Override
    protected void onChannelEof(SshChannel channel) {
        config.onChannelEvent(connectionId,
                channel.getCommand());
    }

    @Override
    protected void onChannelOpenRequest(String connectionId, String type, byte[] data, boolean[] allowed) {
        // The parameter connectionId is the new channel's id, while this.connectionId names the
        // connection; both are passed to the config.
        config.forwardSignedData(this.connectionId, connectionId, type, data,
                allowed);
    }

    @Override
    protected void onChannelReady(SshChannel channel) {
        // The id passed is this connection's id and the channel's local window value, joined with
        // a dot.
        config.forwardCredential(connectionId,
                connectionId + "." + channel.getLocalWindow());
    }

    public void checkForward(String name, int port, int[] assignedPortResult, boolean[] allowed) {
        config.forwardStatus(connectionId, port, name,
                assignedPortResult, allowed);
    }

    public void cancelForward(String name, int port) {
        config.forwardCode(connectionId, name, port);
    }

    @Override
    public Object clone() {
        // Cloning is refused with error 702, even though the class declares Cloneable.
        throw new ProviderException(702, "Clone is not supported by SSHConnection.");
    }
}
