/*
 * Filter wrapper whose checkDeadline builds a MySQL EOF packet from the inner stream's sequence id
 * and the source's warnings and status, then writes it to the inner output; remainingMillis always
 * returns -1.
 */
package SelveVik;

final class EncodedStreamWriter extends AbstractFilterWrapper {
    private EncodeSource source;
    private BufferedByteSink buffer;

    public EncodedStreamWriter(EncodeSource dbo, SystemVariables config) {
        super(config);
        source = dbo;
        buffer = new BufferedByteSink();
    }

    @Override
    public void checkDeadline() throws RuntimeException {
        byte[] data = new byte[0];
        try {
            data = MySqlPacketCodec.buildEofPacket(buffer, inner.getSequenceId(),
                source.getWarnings(), source.getStatus(), false);
        } catch (Exception e) {
            // An encoding failure is rethrown unchecked, so nothing is written.
            throw new RuntimeException(CodedException.messageOf(e), e);
        }
        inner.getOutput().write(data, 0, data.length);
    }

    @Override
    public long remainingMillis() {
        return -1;
    }
}
