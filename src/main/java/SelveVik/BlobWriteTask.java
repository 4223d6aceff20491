package SelveVik;

/**
 * Writes the encoded parameter data to the output of the connection.
 */
final class BlobWriteTask extends AbstractFilterWrapper {
    /**
     * Source parameters.
     */
    private final ParameterList source;

    /**
     * Constructor.
     *
     * @param connection system variables
     * @param source source parameters
     */
    public BlobWriteTask(SystemVariables connection, ParameterList source) {
        super(connection);
        this.source = source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkDeadline() throws RuntimeException {
        final SystemVariables connection = inner;
        // Encoding uses the sequence number and character set of the connection
        // at the moment of execution.
        byte[] lng = new byte[0];
        try {
            lng = MySqlPacketCodec.buildFieldsPackets(connection.getSequenceId(), source, false,
                                                                       connection.getEncoding(),
                                                              connection.getLimit());
        } catch (Exception err) {
            // Encoding errors become unchecked exceptions with a message taken from the cause; in
            // that case nothing is written.
            throw new RuntimeException(CodedException.messageOf(err), err);
        }
        connection.getOutput().write(lng, 0, lng.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long remainingMillis() {
        // Size counts the source parameters, not the encoded bytes.
        return source.size();
    }
}
