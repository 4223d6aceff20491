package SelveVik;

/**
 * A connection that keeps virtual tables in memory and hands out the store of one of them, so
 * bulk rows can be written into it.
 */
public interface BlockCreator {
    /**
     * The in-memory store of the named table, or null when the table does not exist.
     */
    ColumnIndexMap create(TableSource domainName) throws Exception;
}
