/*
 * Holds QUIC transport parameters as public fields with local defaults, writes them as a parameter
 * list with encode, reads a peer's list with decode, and prints them with toString. Both encode
 * and decode go through VarIntBuffer, writing or reading an identifier followed by its length and
 * value; decode first resets several fields so parameters the peer omits get their protocol
 * defaults.
 */
package SelveVik;

class QuicTransportParameters {

    /**
     * An empty array means absent: encode skips empty connection IDs and any reset token that is
     * not exactly 16 bytes long.
     */
    public byte[] originalDestinationConnectionId = CryptoConfigBase.EMPTY_BYTES;

    /**
     * QUIC counts this in milliseconds, so the default is 30 seconds.
     */
    public int maxIdleTimeout = 30000;

    public byte[] statelessResetToken = CryptoConfigBase.EMPTY_BYTES;

    public int maxUdpPayloadSize = 1252;

    /**
     * 768 * 1024 = 786432 bytes for the whole connection; the stream limits below are 524288 bytes
     * each.
     */
    public int initialMaxData = 768 * 1024;

    public int initialMaxStreamDataBidiLocal = 512 * 1024;

    public int initialMaxStreamDataBidiRemote = 512 * 1024;

    public int initialMaxStreamDataUni = 512 * 1024;

    public int initialMaxStreamsBidi = 100;

    public int initialMaxStreamsUni = 100;

    public int ackDelayExponent = 3;

    /**
     * 26 differs from QUIC's default of 25, so encode writes this parameter unless it is set to
     * 25.
     */
    public int maxAckDelay = 26;

    public boolean disableActiveMigration = false;

    public int preferredAddressSize = 0;

    public int activeConnectionIdLimit = 4;

    public byte[] initialSourceConnectionId = CryptoConfigBase.EMPTY_BYTES;

    public byte[] retrySourceConnectionId = CryptoConfigBase.EMPTY_BYTES;

    /**
     * -1 means no version information; encode writes it only for a positive chosen version with at
     * least two other versions.
     */
    public long chosenVersion = -1L;

    public long[] otherVersions = new long[0];

    public byte[] encode() {
        VarIntBuffer buffer = new VarIntBuffer();
        // Writes a reserved parameter with an identifier of the form 31 * N + 27, which receivers
        // must ignore, followed by a random length and that many random bytes, so peers are
        // exercised with unknown parameters.
        int value = 27 + 31 * CipherEngine.nextRandomBounded(100);
        int nextValue = CipherEngine.nextRandomBounded(16);
        buffer.writeVarInt(value);
        buffer.writeVarInt(nextValue);
        buffer.writeBytes(CryptoFacade.randomBytes(nextValue));
        // Each writeVarIntPair call writes the identifier number followed by the value; the order
        // of the parameters does not matter to receivers.
        buffer.writeVarIntPair(5L, this.initialMaxStreamDataBidiLocal);
        buffer.writeVarIntPair(6L, this.initialMaxStreamDataBidiRemote);
        buffer.writeVarIntPair(7L, this.initialMaxStreamDataUni);
        buffer.writeVarIntPair(4L, this.initialMaxData);
        buffer.writeVarIntPair(8L, this.initialMaxStreamsBidi);
        buffer.writeVarIntPair(9L, this.initialMaxStreamsUni);
        buffer.writeVarIntPair(1L, this.maxIdleTimeout);
        buffer.writeVarIntPair(3L, this.maxUdpPayloadSize);
        // Values equal to the QUIC defaults, 25 for the maximum ack delay and 3 for the exponent,
        // are left out because receivers assume them.
        if (this.maxAckDelay != 25) {
            buffer.writeVarIntPair(11L, this.maxAckDelay);
        }
        if (this.ackDelayExponent != 3) {
            buffer.writeVarIntPair(10L, this.ackDelayExponent);
        }
        // A flag parameter with zero length: its presence alone means true.
        if (this.disableActiveMigration) {
            buffer.writeVarInt(12L);
            buffer.writeVarInt(0L);
        }
        if (this.statelessResetToken.length == 16) {
            buffer.writeVarInt(2L);
            buffer.writeVarInt(16L);
            buffer.writeBytes(this.statelessResetToken);
        }
        if (this.originalDestinationConnectionId.length > 0) {
            buffer.writeVarInt(0L);
            buffer.writeLengthPrefixedBytes(this.originalDestinationConnectionId);
        }
        // Always written, even at its default of 4.
        buffer.writeVarIntPair(14L, this.activeConnectionIdLimit);
        if (this.initialSourceConnectionId.length > 0) {
            buffer.writeVarInt(15L);
            buffer.writeLengthPrefixedBytes(this.initialSourceConnectionId);
        }
        // The length is 4 bytes for the chosen version plus 4 for each other version, so two
        // others give 4 * 2 + 4 = 12.
        if (this.chosenVersion > 0 && this.otherVersions.length > 1) {
            buffer.writeVarInt(17L);
            buffer.writeVarInt(4 * this.otherVersions.length + 4);
            buffer.writeBytes(toUint32Bytes(this.chosenVersion));
            for (int i = 0; i < this.otherVersions.length; i++) {
                buffer.writeBytes(toUint32Bytes(this.otherVersions[i]));
            }
        }
        return buffer.toByteArray();
    }

    private static byte[] toUint32Bytes(long v) {
        // Big-endian low 32 bits: 1 becomes {0, 0, 0, 1}; higher bits are dropped.
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    public void decode(byte[] tokenValue) {
        VarIntBuffer buffer = new VarIntBuffer(tokenValue);
        // Resets the parameters whose absence means zero, and the payload size to 65527, QUIC's
        // default; fields not reset here, such as the ack settings, migration flag and connection
        // IDs, keep their current values when the peer omits them.
        this.maxIdleTimeout = 0;
        this.maxUdpPayloadSize = 65527;
        this.initialMaxData = 0;
        this.initialMaxStreamDataBidiLocal = 0;
        this.initialMaxStreamDataBidiRemote = 0;
        this.initialMaxStreamDataUni = 0;
        this.initialMaxStreamsBidi = 0;
        this.initialMaxStreamsUni = 0;
        this.activeConnectionIdLimit = 0;
        // Each entry is an identifier followed by a length and body, so every case must consume
        // exactly its own body to keep the next identifier aligned.
        while (buffer.remaining() > 0) {
            switch ((int) buffer.readVarInt()) {
                case 0:
                    this.originalDestinationConnectionId = buffer.readBytes((int) buffer.readVarInt());
                    break;
                case 1:
                    this.maxIdleTimeout = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 2:
                    this.statelessResetToken = buffer.readBytes((int) buffer.readVarInt());
                    break;
                case 3:
                    this.maxUdpPayloadSize = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 4:
                    this.initialMaxData = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 5:
                    this.initialMaxStreamDataBidiLocal = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 6:
                    this.initialMaxStreamDataBidiRemote = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 7:
                    this.initialMaxStreamDataUni = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 8:
                    this.initialMaxStreamsBidi = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 9:
                    this.initialMaxStreamsUni = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 10:
                    this.ackDelayExponent = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 11:
                    this.maxAckDelay = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 12:
                    // The length must be zero; any other value raises a ProviderException before
                    // the flag is set.
                    if (buffer.readVarInt() != 0L) {
                        throw new ProviderException(-1, "wrong length for disable_active_migration");
                    }
                    this.disableActiveMigration = true;
                    break;
                case 13:
                    // The preferred address is skipped by its length and not stored.
                    buffer.readBytes((int) buffer.readVarInt());
                    break;
                case 14:
                    this.activeConnectionIdLimit = (int) buffer.readLengthPrefixedVarInt();
                    break;
                case 17:
                    // The body is read into its own buffer: the first 4 bytes are the chosen
                    // version, the rest are split into 4-byte versions, and trailing bytes are
                    // dropped, so 14 bytes give one chosen and two other versions.
                    VarIntBuffer nestedBuffer = new VarIntBuffer(buffer.readBytes((int) buffer.readVarInt()));
                    this.chosenVersion = nestedBuffer.readUnsignedInt();
                    this.otherVersions = new long[nestedBuffer.remaining() / 4];
                    for (int i = 0; i < this.otherVersions.length; i++) {
                        this.otherVersions[i] = nestedBuffer.readUnsignedInt();
                    }
                    break;
                case 15:
                    this.initialSourceConnectionId = buffer.readBytes((int) buffer.readVarInt());
                    break;
                case 16:
                    this.retrySourceConnectionId = buffer.readBytes((int) buffer.readVarInt());
                    break;
                default:
                    // Unknown identifiers, including the reserved 31 * N + 27 ones, are skipped by
                    // their length.
                    buffer.readBytes((int) buffer.readVarInt());
                    break;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Byte fields are shown as hex; the preferred address is printed only as a placeholder.
        builder.append("original_destination_connection_id(").append(StringUtil.toHex(this.originalDestinationConnectionId)).append(") ");
        builder.append("max_idle_timeout(").append(this.maxIdleTimeout).append(") ");
        builder.append("stateless_reset_token(").append(StringUtil.toHex(this.statelessResetToken)).append(") ");
        builder.append("max_udp_payload_size(").append(this.maxUdpPayloadSize).append(") ");
        builder.append("initial_max_data(").append(this.initialMaxData).append(") ");
        builder.append("initial_max_stream_data_bidi_local(").append(this.initialMaxStreamDataBidiLocal).append(") ");
        builder.append("initial_max_stream_data_bidi_remote(").append(this.initialMaxStreamDataBidiRemote).append(") ");
        builder.append("initial_max_stream_data_uni(").append(this.initialMaxStreamDataUni).append(") ");
        builder.append("initial_max_streams_bidi(").append(this.initialMaxStreamsBidi).append(") ");
        builder.append("initial_max_streams_uni(").append(this.initialMaxStreamsUni).append(") ");
        builder.append("ack_delay_exponent(").append(this.ackDelayExponent).append(") ");
        builder.append("max_ack_delay(").append(this.maxAckDelay).append(") ");
        builder.append("disable_active_migration(").append(this.disableActiveMigration).append(") ");
        builder.append("preferred_address(...) ");
        builder.append("active_connection_id_limit(").append(this.activeConnectionIdLimit).append(") ");
        builder.append("initial_source_connection_id(").append(StringUtil.toHex(this.initialSourceConnectionId)).append(") ");
        builder.append("retry_source_connection_id(").append(StringUtil.toHex(this.retrySourceConnectionId)).append(") ");
        builder.append("version_information(").append(this.chosenVersion).append(", ").append(java.util.Arrays.toString(this.otherVersions)).append(")");
        return builder.toString();
    }

}
