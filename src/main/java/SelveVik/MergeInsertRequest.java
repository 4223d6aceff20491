/*
 * Merge clause of kind MERGE_INSERT that keeps the list of named target entries given at
 * construction and returns it unchanged.
 */
package SelveVik;

public class MergeInsertRequest extends MergeWhenClause
{
    private CloneableList<NamedTypeBase> target;
    public MergeInsertRequest(CloneableList<NamedTypeBase> target)
    {
        super(MergeAction.MERGE_INSERT);
        this.target = target;
    }

    public CloneableList<NamedTypeBase> getTarget()
    {
        return target;
    }
}
