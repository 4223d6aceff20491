package SelveVik;

/**
 * Merge-insert statement holding the target column list.
 */
public class MergeInsertRequest extends ValueHolder2
{
    private ColumnList<Expression> target;
    public MergeInsertRequest(ColumnList<Expression> target)
    {
        super(StatementType.MERGE_INSERT);
        this.target = target;
    }

    public ColumnList<Expression> getTarget()
    {
        return target;
    }
}
