package SelveVik;

/**
 * <p/>
 * Enum to indicate a sort order.
 * Asc indicates ascending order, Desc indicates descending order
 * </p>
 */
public enum SortOrder
{
    /**
     * Ascending value
     */
    Asc,

    /**
     * Descending value
     */
    Desc;

}
