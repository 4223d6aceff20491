package SelveVik;

/**
 * An immutable context of a statement, its child columns and an optional parent context.
 */
public final class QueryContext3 {
    // ==================================================================================================================
    // Factory members ----------------------------------------------------------------------------------------------

    public static QueryContext3 create(ResultNode statement) {
        // The columns always come from the statement's children; a null statement throws here.
        return new Builder().setStatement(statement).setColumns(statement.getChildren()).build();
    }

    /**
     * Links the new context to its parent so that outer contexts can be reached.
     */
    public static QueryContext3 create(QueryContext3 parent, ResultNode statement) {
        return new Builder().setStatement(statement).setColumns(statement.getChildren()).setParent(parent).build();
    }

    // ==================================================================================================================
    // Private Members ----------------------------------------------------------------------------------------------

    private final ResultNode statement;
    private final CloneableList<FunctionDescriptor> columns;
    private final QueryContext3 parent;

    // ==================================================================================================================

    private QueryContext3(Builder builder) {
        statement = builder.statement;
        columns = builder.columns;
        parent = builder.parent;
    }

    // Properties --------------------------------------------------------------------------------------------------

    public CloneableList<FunctionDescriptor> getColumns() {
        return columns;
    }

    public QueryContext3 getParent() {
        return parent;
    }

    // ==================================================================================================================

    public static final class Builder {
        // Properties
        public ResultNode statement;
        public CloneableList<FunctionDescriptor> columns;
        public QueryContext3 parent;

        // Methods

        public Builder setStatement(ResultNode statement) {
            this.statement = statement;
            return this;
        }

        public Builder setColumns(CloneableList<FunctionDescriptor> columns) {
            this.columns = columns;
            return this;
        }

        public Builder setParent(QueryContext3 parent) {
            this.parent = parent;
            return this;
        }

        public QueryContext3 build() {
            return new QueryContext3(this);
        }
    }
}
