package SelveVik;

import java.sql.Types;

/**
 * Base class for typed parameter nodes.
 *
 * <p>This class represents a typed parameter node and inherits from
 * `BinaryOperatorExpression`
 * to maintain the parent cursor context.</p>
 *
 */
public abstract class AbstractTypedNode extends BinaryOperatorExpression implements SqlExpression , ConditionNode {

    AbstractUpdateCommand parentGroup; // The parent dml group that contains the current node.

    /**
     * Constructs a new typed node with optional parent reference and force parent dml group reference.
     *
     * @param alias node alias
     * @param cursor the parent cursor context
     * @param forcedParentDmlGroup the forced parent dml group
     */
    public AbstractTypedNode(String alias, SqlExpression cursor,AbstractUpdateCommand forcedParentDmlGroup) {
        super(alias,cursor);
        // The forced group is kept here for getParentGroup.
        this.parentGroup = forcedParentDmlGroup;
    }

    /**
     * Creates metadata for the node when added to query results.
     *
     * @param n the column number
     * @param parentAlias unused
     * @return column metadata representing this node
     */
    @Override
    protected ResultColumnInfo buildColumnInfo(int n, int parentAlias) {
        String columnName = getName();
        if (columnName == null) {
            columnName = "";
        }
        // Always reported as a BOOLEAN column. A null name is replaced with an empty string so the
        // metadata never holds null.
        return new ResultColumnInfo(n, "", "", columnName, columnName, toSql(),getAlias(), Types.BOOLEAN, 0, 1, 0, 0, false, false, false, true, true, false, false, null,null,null);
    }

    /**
     * Returns the forced parent dml group that was explicitly set.
     *
     * @return the forced parent dml group that was explicitly set
     */
    @Override
    public AbstractUpdateCommand getParentGroup() {
        return parentGroup;
    }

}
