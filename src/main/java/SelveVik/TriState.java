/*
 * Three-valued logic with constants TRUE, FALSE and UNKNOWN and Kleene-style or/and. UNKNOWN holds
 * a null value and prints as StatusCode.NULL_VALUE.
 */
package SelveVik;

public class TriState extends StatusCode
{

    private TriState()
    {
        super(null, null);
    }

    private TriState(Boolean value)
    {
        super(value, value != null ? (value.booleanValue() ? "true" : "false") : StatusCode.NULL_VALUE.toString());
    }

    /**
     * Any TRUE decides or; FALSE needs both operands FALSE. For example, or(FALSE, UNKNOWN) gives
     * UNKNOWN.
     */
    public static TriState or(TreeNode2 v1, TreeNode2 v2)
    {
        if(v1.equals(TRUE) || v2.equals(TRUE))
            return TRUE;
        else
        if(v1.equals(FALSE) && v2.equals(FALSE))
            return FALSE;
        else
            return UNKNOWN;
    }

    public static TriState and(TreeNode2 v1, TreeNode2 v2)
    {
        // Both operands must be TRUE, and any FALSE decides. For example, and(TRUE, UNKNOWN) gives
        // UNKNOWN and and(FALSE, UNKNOWN) gives FALSE.
        if(v1.equals(TRUE) && v2.equals(TRUE))
            return TRUE;
        if(v1.equals(FALSE) || v2.equals(FALSE))
            return FALSE;
        else
            return UNKNOWN;
    }

    public String toString()
    {
        return getValue() != null ? super.toString() : StatusCode.NULL_VALUE.toString();
    }

    public int hashCode()
    {
        Object ob = getValue();
        // Gives the three states distinct hashes: Integer.MAX_VALUE for true, 0 for false and
        // -MAX_VALUE for null.
        return ob != null ? (((Boolean)ob).booleanValue() ? 2147483647 : 0) : -2147483647;
    }

    public static TriState TRUE = new TriState(Boolean.valueOf(true));
    public static TriState FALSE = new TriState(Boolean.valueOf(false));
    public static TriState UNKNOWN = new TriState();

}
