/*
 * Declares a batch executor: statements run with or without a parameter list, a reset, and
 * accessors for lengths, field types, per-row errors by zero-based index and a count.
 */
package SelveVik;

public interface BatchStatementExecutor {
    void execute(StatementHandle streams, SqlStatement statement) throws Exception;

    void executeWithParameters(StatementHandle streams, SqlStatement statement, SqlParameterList parameters) throws Exception;

    void reset() throws Exception;

    int[] getLengths() throws Exception;

    int getFieldType(int ordinal);

    Exception getError(int rowIndexZeroBased);

    int getCount();
}
