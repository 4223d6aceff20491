package SelveVik;

/**
 * Enumerated type used to convey the state of the row in a MERGE operation.
 */
public enum MergeAction {

    /**
     * An update operation is being applied to the row. 
     */
    MERGE_UPDATE,
    
    /**
     * An insert operation is being applied to the row.
     */
    MERGE_INSERT,
    
    /**
     * A delete operation is being applied to the row.
     */
    MERGE_DELETE,
    
}
