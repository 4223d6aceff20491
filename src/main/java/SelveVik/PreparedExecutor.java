/*
 * Executes a prepared statement from a binary execute packet. It looks up the statement by id and
 * decodes the parameter block: a null bitmap, an optional new type list and binary values. A
 * parameter with stored bytes in item.values takes its value from those bytes, decoded in the
 * connection charset, but only for string types. The statement then runs with positional
 * parameters. Updates get an OK packet with the row count; queries are wrapped in a cached result
 * for a query execution task.
 */
package SelveVik;

import java.nio.charset.Charset;

final class PreparedExecutor extends AbstractDatabaseResolver {
    private final HandleRegistry statements;

    public PreparedExecutor(SystemVariables dbo, RemotingLogger fh, 
                        HandleRegistry statements) {
        super(dbo, fh);
        this.statements = statements;
    }

    @Override
    public Deadline create(CommandPacket pkt) throws Exception {
        catalog.log(2, connection.getId(), CommandPacket.commandName(pkt.getCommand()) + " " + pkt.getStatementId());

        long id = pkt.getStatementId();
        byte[] data = pkt.getPayload();

        SchemaEntry item = statements.lookup(id);
        if (item == null) {
            throw SqlExceptions.create(new ErrorDetails(MessageCatalog.formatMessage("No prepared SQL statement.")));
        }

        ByteArrayStream buffer = new ByteArrayStream(data);

        int count = item.outputs.length;
        Charset targetEnc = connection.getCharset();
        int targetCharset = connection.getCharsetIndex();

        int[] types = item.types;
        Object[] values = new Object[count];

        // Skips the flags byte and the iteration count.
        buffer.read(); // skipped

        buffer.readInt();

        if (count > 0) {
            // One bit per parameter, rounded up to whole bytes: 10 parameters take (10 + 7) / 8 =
            // 2 bytes, and parameter 9 is bit 1 of byte 1.
            byte[] nullMap = buffer.readBytes((count + 7) / 8);
            int newParams = buffer.read();

            // Types are sent only when this flag is 1. Otherwise the types of the last execute are kept.
            if (newParams == 1) {
                for (int n = 0; n < count; n++) {
                    // Masking keeps the low 15 bits of each two-byte type.
                    types[n] = buffer.readShort() & 32767;
                }
            }

            for (int n = 0; n < count; n++) {
                int nullByte = nullMap[n / 8];
                boolean isNull = (nullByte & (1 << (n % 8))) > 0 ? true : false;

                // A parameter that already has stored bytes is not read from the packet; its value
                // comes from those bytes below.
                if (item.values[n] == null) {
                    values[n] = isNull ? null : MysqlTypes.readBinaryValue(types[n], buffer, targetEnc);
                }
            }
        }

        for (int n = 0; n < count; n++) {
            byte[] param = (byte[])item.values[n];
            // Stored bytes are cleared for every parameter on each execute, so they apply to one
            // execution only.
            item.values[n] = null;

            if (param != null) {
                int type = types[n];
                // Types 15, 253 and 254 are MySQL VARCHAR, VAR_STRING and STRING; stored bytes for
                // any other type are dropped, and the value stays null.
                if (!(type == 15 || type == 253 || type == 254)) {
                    continue; // Only string types
                }

                Object current = values[n];
                StringBuilder temp = new StringBuilder();

                if (current != null) {
                    temp.append((String)current);
                }

                temp.append(CharsetInfo.decode(param, targetCharset));
                values[n] = temp.toString();
            }
        }

        SqlParameterList params = new SqlParameterList();

        for (int n = 0; n < count; n++) {
            // Parameters are named by position: "1", "2" and so on.
            params.add(new SqlParameter("" + (n + 1), values[n]));
        }

        ResultRowCursor set = getDatabase(item.name).executePrepared(item.binding, params);

        // When binding.isEnabled() is false the statement is treated as an update, and the OK
        // packet carries the row count with zeros in the other numeric fields.
        if (!item.binding.isEnabled()) {
            /* This is an update */
            return new EncryptedWriteTask(
                connection, new OkPacketInfo(set.getRowCount(), 0, 0, ""), false
            );
        } else {
            /* This is a query, so load it into the cache. */
            try {
                ColumnDefinition[] colMetas = InfoSchemaColumns.fromResultSetMetaData(set, connection.getCharsetIndex());
                MysqlQueryResult resultSet = new MysqlQueryResult(item.name, colMetas, set);
                resultSet.setCached(true);
                return new QueryExecutionTask(catalog, connection, resultSet, false);
            } catch (Exception e) {
                if (set != null) {
                    try {
                        set.close();
                    } catch (Exception e2) {}
                }
                throw e;
            }   
        }
    }
}
