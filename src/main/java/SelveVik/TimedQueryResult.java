/*
 * Gives callers page-by-page access to a query result filled by a background cursor, with a wait
 * limit per page. The constructor creates the cursor and keeps its page queue. The first hasNext
 * starts the worker, and each hasNext then waits on the queue for the next page, adds its size to
 * a running row total and logs the read. If no page came, hasNext rethrows any error the worker
 * recorded. The remaining accessors forward to the cursor, except getColumns, which always throws.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

public class TimedQueryResult implements ResultSetHandle {

    private BackgroundPagedCursor reader;
    private PageDownloadQueue rowSource;
    private ResultCursor currentRow;

    private DatabaseMetaDataImpl connectionProperties;
    private NamedHandle protocolOptions;
    private int timeoutMillis;
    private long firstReadTime;
    private long totalRows;

    public TimedQueryResult(AbstractDataProvider protocol, DatabaseMetaDataImpl connectionProperties, ScriptContext streamContext, Hashtable outgoingPacketData,
            StatementHandle outgoingAdapter, NamedHandle parentAdapter, Object asyncState, int batchSize) throws CodedException2 {
        this.connectionProperties = connectionProperties;
        this.reader = new BackgroundPagedCursor(protocol, (CacheConnectionBase) connectionProperties, streamContext, outgoingPacketData, outgoingAdapter, parentAdapter, asyncState, batchSize);
        this.rowSource = this.reader.getCache();
        this.protocolOptions = parentAdapter;

        // Timeout is taken as seconds and stored in milliseconds: 30 becomes 30000, while zero, or
        // the -1 fallback times 1000, becomes -1, which is what the page wait receives when no
        // limit is set.
        this.timeoutMillis = StringUtil.parseInt(connectionProperties.getProperty("Timeout"), -1);
        this.timeoutMillis *= 1000;
        this.timeoutMillis = this.timeoutMillis <= 0 ? -1 : this.timeoutMillis;
    }

    @Override
    public void advance() throws Exception {
        this.rowSource.finish();
        this.reader.advance();
    }

    @Override
    public ResultCursor getCurrentPage() throws CodedException2 {
        return this.currentRow;
    }

    @Override
    public boolean hasNext() throws Exception {
        long timeNow = System.currentTimeMillis();
        // A zero firstReadTime marks the first call, so the worker starts only once, on the first
        // hasNext rather than in the constructor.
        if (this.firstReadTime == 0) {
            this.firstReadTime = timeNow;
            this.reader.startWorker();
        }

        // Waits up to timeoutMillis for the next page. A null result means none arrived; hasNext
        // then returns false unless the worker recorded an error, which is thrown instead.
        this.currentRow = this.rowSource.getSignatureSubpacket(this.timeoutMillis);
        if (this.currentRow != null) {
            String commandText;
            commandText = this.reader.readText();
            // totalRows grows by each page's size across calls; timeNow, taken before the wait, is
            // what logRead receives as the start time.
            this.totalRows += this.currentRow.size();
            this.logRead(commandText, this.currentRow.size(), timeNow);
        }
        else {
            Exception transportError = this.reader.getWorkerError();
            if (transportError != null) {
                throw transportError;
            }
        }

        return this.currentRow != null;
    }

    @Override
    public String readText() throws Exception {
        return this.reader.readText();
    }

    @Override
    public List<ResultRow> getColumns() throws Exception {
        // Always throws; callers iterate with hasNext and read the pages instead.
        throw SqlExceptions.toSqlException(new ErrorDetails(JdbcMessages.format("Feature is not supported.")));
    }

    @Override
    public List<ResultRow> getParameters() throws Exception {
        return this.reader.getParameters();
    }

    @Override
    public ColumnList getStatement() throws Exception {
        return this.reader.getStatement();
    }

    @Override
    public Exception getError() {
        return this.reader.getError();
    }

    /**
     * Delegates to ConnectionStringParser.logRead with the connection properties given to the
     * constructor.
     */
    private void logRead(String text, int rowCountIfStripedShard, long timeSentTicks) {
        ConnectionStringParser.logRead(this.connectionProperties, text, rowCountIfStripedShard, timeSentTicks);
    }

}
