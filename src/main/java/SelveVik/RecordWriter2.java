package SelveVik;

/**
 * A writer of named records
 */
public interface RecordWriter2 {

    /**
     * Write flags
     */
    public void writeFlags(String keys,
                           int namespaceFlags,
                           boolean[] flags);

    /**
     * Write a table
     */
    public void writeTable(String id,
                           int depth,
                           String code,
                           int[] flags,
                           String[] prefixes,
                           String[] suffixes,
                           String[] namespaces);

    /**
     * Write a named object
     */
    public void writeNamed(String id,
                           int depth,
                           String code);

    /**
     * Write a key-value pair
     */
    public void writePair(String id, String label);

    /**
     * Write a blob
     */
    public void writeBlob(String label, String type, byte[] hkey);

    /**
     * Write a reference
     */
    public void writeReference(String id, String label);

    /**
     * Write a column
     */
    public void writeColumn(String key,
                            String autoIncrement,
                            String defValue,
                            byte[] startValue,
                            boolean[] encryptFlags);

    /**
     * Write an index
     */
    public void writeIndex(String id,
                           String name,
                           String spec,
                           byte[] keySpec,
                           boolean[] unique);

    /**
     * Write a key
     */
    public void writeKey(String icon,
                         String keyLabel,
                         String string,
                         byte[] keySpecID);

    /**
     * Write an alias
     */
    public void writeAlias(String id,
                           String name);

    /**
     * Write an owner
     */
    public void writeOwner(String id,
                           String name);

    /**
     * Write options
     */
    public void writeOptions(String id,
                             String name,
                             boolean[] passOk);

    /**
     * Write a comment
     */
    public void writeComment(String key,
                             String value);

    /**
     * Write a row
     */
    public void writeRow(String id,
                         int index,
                         String columnExpr,
                         String subject);

    /**
     * Write a constraint
     */
    public void writeConstraint(String id,
                                String table,
                                String code,
                                String expr,
                                String details,
                                boolean[] password,
                                boolean[] forUpdate,
                                String[] aliases,
                                String oldValue);

    /**
     * Write a sequence
     */
    public void writeSequence(String name,
                              int start,
                              String incrementExpr,
                              int[] maxValue,
                              boolean[] cycle);

    /**
     * Write a count
     */
    public void writeCount(String key,
                           String icon,
                           int expirationTime);
}
