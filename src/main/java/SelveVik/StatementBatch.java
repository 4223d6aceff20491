/*
 * Runs a fixed array of statements one at a time: getCurrent selects by index, execute runs the
 * current one and wraps its cursor, and advance moves to the next and copies its session, column
 * parameters and query into the inherited fields. close closes all of them and discards the array.
 */
package SelveVik;

public class StatementBatch extends BaseStatement {
    private BaseStatement[] statements;
    private StatementCursor currentResult;
    private int index = -1;

    public StatementBatch(final CacheConnectionBase owner,
            BaseStatement[] statements) throws Exception {
        setConnBase(owner);
        this.statements = statements;
        this.currentResult = null;
        // Starts at the first statement, so execute runs it directly; its session and query are
        // not copied into the inherited fields, and advance first moves on to index 1.
        this.index = 0;
    }

    public boolean advance() {
        this.index++;
        // Past the end, index becomes -2 and prepared is cleared; a later call raises it to -1,
        // which fails the same test, so the batch stays exhausted.
        if (this.index <= -1 || this.index >= this.statements.length) {
            this.prepared = null;
            this.index = -2;
            return false;
        }
        BaseStatement current = getCurrent();
        this.prepared = current.getSession();
        this.colParams = current.getColumnParams();
        this.statement = current.getQuery();
        return true;
    }

    public BaseStatement getCurrent() {
        if (this.statements == null)
            return null;
        if (this.index >= this.statements.length || this.index < 0)
            return null;
        return this.statements[this.index];
    }

    @Override
    public ResultRowCursor execute(final SqlParameterList listener)
            throws Exception {
        this.params = listener;
        BaseStatement current = getCurrent();
        if (current == null)
            throw ErrorBuilder.create(ErrorCategory.STMT,
                    "No statement to execute.");
        ResultRowCursor result = current.execute(this.params);
        this.currentResult = new StatementCursor(this, result);
        return this.currentResult;
    }

    @Override
    public int getFlags() {
        int accumulatedFlags = 0;
        if (this.statements != null) {
            for (BaseStatement provider : this.statements)
                accumulatedFlags |= provider.getFlags();
        }
        return accumulatedFlags;
    }

    @Override
    public void close() throws Exception {
        // Every statement gets a close attempt; only the first failure is kept and thrown after
        // the loop, and the array is dropped so a second close does nothing.
        Exception closeError = null;
        if (this.statements != null) {
            for (BaseStatement provider : this.statements) {
                try {
                    provider.close();
                } catch (Exception e) {
                    if (closeError == null)
                        closeError = e;
                }
            }
            this.index = -1;
            this.statements = null;
            this.prepared = null;
        }
        if (closeError != null)
            throw closeError;
    }

    @Override
    public ResultRowCursor executeQuery() throws Exception {
        // Returns no cursor; results are obtained through execute.
        return null;
    }
}
