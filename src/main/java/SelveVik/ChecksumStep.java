package SelveVik;

/**
 * The step that answers a command with an error packet: the error code, SQL state and message go
 * to the client under the next sequence number of the session.
 */
final class ChecksumStep extends AbstractFilterWrapper {

    private final MySqlErrorCode error;

    public ChecksumStep(SystemVariables session, MySqlErrorCode error) {
        super(session);
        this.error = error;
    }

    @Override
    public void checkDeadline() throws RuntimeException {
        byte[] packet = MySqlPacketCodec.buildErrorPacket(inner.nextCounter(), this.error, inner.getCharset());
        inner.getClientOutput().write(packet, 0, packet.length);
    }

    @Override
    public long remainingMillis() {
        // An error answer carries no result rows.
        return -1L;
    }
}
