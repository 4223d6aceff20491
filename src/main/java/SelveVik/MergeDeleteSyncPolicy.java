package SelveVik;

/**
 * Value holder for the MERGE_DELETE action.
 */
public class MergeDeleteSyncPolicy extends MergeWhenClause
{
    public MergeDeleteSyncPolicy()
    {
        // The action is fixed to MERGE_DELETE.
        super(MergeAction.MERGE_DELETE);
    }
}
