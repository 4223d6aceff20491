/*
 * Declares the callbacks through which catalog metadata is handed to an implementer: index flags
 * and columns, table types, remarks, schema and type names, procedures, column entries and
 * details, tables, privileges, keys, functions, sequences, counters, synonyms, grants and index
 * entries. It holds no logic or state, and every method returns void, so an implementer keeps
 * whatever it receives. Most callbacks name their item by a table string and a schema string. The
 * two index callbacks at the top take a catalog string and an int index instead.
 */
package SelveVik;

public interface CatalogVisitor {
    void    addIndexFlags(String theCatalog, int theIndex, boolean[] theFlags);
    void    addIndexColumns(String theCatalog, int theIndex, String theCollation,
                            int[] theColumnOrdinals, String[] theConditions,
                            String[] theOperators, String[] theAscending);
    /**
     * Here and in addRemark and addTypeName the schema comes last, while the later callbacks take
     * it second, so arguments must be passed in the declared order.
     */
    void    addTableType(String theTable, int theType, String theSchema);
    void    addRemark(String theTable, int theRemark, String theSchema);
    /**
     * The only callback that carries nothing beyond the table and schema strings.
     */
    void    addSchemaName(String theTable, String theSchema);
    void    addTypeName(String theTable, int theType, String theTypeName, String theSchema);
    void    addProcedureEntry(String theTable, String theSchema, String procName, String theRemark,
                              String theType, boolean[] theKnownTypes, boolean[] theFlags,
                              String[] theParameterNames, String[] theScale, String theTypeName);
    void    addColumnEntry(String theTable, String theSchema, String theColumn, int theRemark,
                           String[] theFlags, int[] theTypeOrdinal);
    void    addColumnDetails(String theTable, String theSchema, String theColumn,
                             int theType, int[] theNumericTypes, long[] theSizes, String[] theFlags, String[] theOthers,
                             int[] theNulls, long[] theScales, long[] theSizes2, long[] theSizes3, int[] theFlags2, int[] theTypes2,
                             String[] theTypes3, int[] theSizes4);
    void    addTableDetails(String theTable, String theSchema, String theOwner, int theField, long theSize, String theType,
                            String theFlags, int theNulls, long theSize2, long theSize3, long theSize4, int theNullable, int theKey,
                            String theTimestamp, boolean theCacheable, int[] theFlags2);
    void    addPrivilege(String theTable, String theSchema, String theField, boolean theFlags, int[] theTypes);
    /**
     * Declares the same parameter list as addTableDetails, so either can be fed from the same
     * values.
     */
    void    addTableRow(String theTable, String theSchema, String theOwner, int theField, long theSize, String theType,
                        String theFlags, int theNulls, long theSize2, long theSize3, long theSize4, int theNullable, int theKey,
                        String theTimestamp, boolean theCacheable, int[] theFlags2);
    /**
     * Shares its (String, String, String, boolean, int[]) shape with addPrivilege and
     * addIndexEntry.
     */
    void    addKeyEntry(String theTable, String theSchema, String theField, boolean theFlags, int[] theTypes);
    void    addFunctionDetails(String theTable, String theSchema, String theOwner, int theField, int theSize,
                               int theType, long theSize2, String theFlags, String theNulls,
                               int theNullable, long theSize3, long theSize4, long theSize5, int theNullable2, int theNulls2,
                               String theFlags2, String[] theNamedColumns, boolean theFlags3, int[] theTypes2);
    void    addSequence(String theTable, String theSchema, String theField, long theSize, int theType, int[] theTypes);
    void    addCounter(String theTable, String theSchema, String theField, long theSize, boolean theFlags, int[] theTypes);
    void    addSynonym(String theTable, String theSchema, String theField, String theFlags, int theSize, boolean theFlags2, int[] theTypes);
    void    addGrant(String theTable, String theSchema, String theField, String theFlags, int[] theTypes);
    void    addIndexEntry(String theTable, String theSchema, String theField, boolean theFlags, int[] theTypes);
}
