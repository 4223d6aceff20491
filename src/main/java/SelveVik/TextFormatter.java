/*
 * Builds a name string from a connection, statement and operation.
 */
package SelveVik;

public interface TextFormatter {
    String formatName(CacheConnectionBase unit, SqlStatement query, OpType operation);
}
