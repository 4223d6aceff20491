/*
 * Handles a command packet that sends prepared-statement parameter data in pieces. It logs the
 * command, finds the prepared entry by statement id, and appends the packet's bytes to the stored
 * value for that parameter. It then returns an empty NullStream.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PreparedParamAppender extends AbstractDatabaseResolver {
    private final HandleRegistry handles;

    public PreparedParamAppender(SystemVariables variables, RemotingLogger options, HandleRegistry handles) {
        super(variables, options);
        this.handles = handles;
    }

    @Override
    public Deadline create(CommandPacket packet) throws Exception {
        catalog.log(2, connection.getSessionId(), CommandPacket.commandName(packet.getCommand()) + " " + packet.getStatementId());
        // An unknown statement id fails with the "No prepared SQL statement." error.
        SchemaEntry entry = this.handles.lookup(packet.getStatementId());
        if (entry == null) {
            throw SqlExceptions.wrap(new ErrorDetails(MessageCatalog.formatMessage("No prepared SQL statement.")));
        } else {
            int index = packet.getParameterId();
            byte[] data = packet.getData();
            // An index outside the bounds of entry.outputs, or null data, is skipped with no
            // error, and the reply is still sent.
            if (index > -1 && index < entry.outputs.length && data != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                try {
                    // Chunks build up in order: with 3 bytes already stored and a 5-byte packet,
                    // the value becomes 8 bytes. The first chunk finds null and stores only the
                    // new data.
                    byte[] existing = (byte[])entry.values[index];
                    if (existing != null) {
                        stream.write(existing);
                    }

                    stream.write(data);
                    entry.values[index] = stream.toByteArray();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }

                }
            }

            return new NullStream();
        }
    }
}
