/*
 * Describes one statement's scope, chained to an optional parent: the create factories fill a
 * Builder with the statement, its children as columns and, for the two-argument form, the parent,
 * and the private constructor copies those three values into final fields, so a scope's fields
 * never change after build. Passing the enclosing scope as parent gives a chain that ends in a
 * scope with a null parent.
 */
package SelveVik;

public final class StatementScope {
    // ==================================================================================================================
    // Factory members ----------------------------------------------------------------------------------------------

    public static StatementScope create(ResultNode statement) {
        // Calls statement.getChildren(), so a null statement throws NullPointerException; the
        // parent stays null.
        return new Builder().setStatement(statement).setColumns(statement.getChildren()).build();
    }

    public static StatementScope create(StatementScope parent, ResultNode statement) {
        return new Builder().setStatement(statement).setColumns(statement.getChildren()).setParent(parent).build();
    }

    // ==================================================================================================================
    // Private Members ----------------------------------------------------------------------------------------------

    private final ResultNode statement;
    private final CloneableList<FunctionDescriptor> columns;
    private final StatementScope parent;

    // ==================================================================================================================

    private StatementScope(Builder builder) {
        statement = builder.statement;
        // References are copied, not lists: the scope shares the builder's column list, so changes
        // to that list show through getColumns.
        columns = builder.columns;
        parent = builder.parent;
    }

    // Properties --------------------------------------------------------------------------------------------------

    public CloneableList<FunctionDescriptor> getColumns() {
        return columns;
    }

    public StatementScope getParent() {
        return parent;
    }

    // ==================================================================================================================

    public static final class Builder {
        // Properties
        public ResultNode statement;
        /**
         * build checks nothing, so a field never set stays null in the scope.
         */
        public CloneableList<FunctionDescriptor> columns;
        public StatementScope parent;

        // Methods

        public Builder setStatement(ResultNode statement) {
            this.statement = statement;
            return this;
        }

        public Builder setColumns(CloneableList<FunctionDescriptor> columns) {
            this.columns = columns;
            return this;
        }

        public Builder setParent(StatementScope parent) {
            this.parent = parent;
            return this;
        }

        public StatementScope build() {
            return new StatementScope(this);
        }
    }
}
