/*
 * Declares one callback that acts on a Context and may throw CodedException2.
 */
package SelveVik;

interface ColumnAction
{
    void apply(Context context, boolean allowExecuteOnly) throws CodedException2;
}
