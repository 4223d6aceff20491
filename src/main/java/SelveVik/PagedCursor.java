package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * Result set handle that reads query results page by page through a page
 * buffer filled by a page fetcher.
 */
public class PagedCursor
  implements ResultSetHandle {

  /**
   * Whether the first fetch is still pending.
   */
  private boolean pendingFetch;

  /**
   * The queue where results are buffered.
   */
  private SignatureSource pageBuffer;

  /**
   * The paged result set cursor.
   */
  private BackgroundPagedCursor cursor;

  /**
   * Timeout in milliseconds when waiting for the next page; -1 when unset.
   */
  private int timeoutMs;

  /**
   * The current page.
   */
  private ResultCursor currentPage;

  /**
   * The connection settings.
   */
  private CacheConnectionBase context;

  /**
   * The options.
   */
  private NamedHandle options;

  private long startTime;

  private long rowCount;

  /**
   * Constructor.
   */
  public PagedCursor(AbstractDataProvider provider, CacheConnectionBase context,
    ScriptContext environment, Hashtable tables,
    StatementHandle statement, NamedHandle options,
    Object extraOptions, int optionCode) throws CodedException2 {
    this.context = context;
    cursor = new BackgroundPagedCursor(provider, context, environment, tables, statement,
      options, extraOptions, optionCode);

    int numPages = context.getInt(DriverProperty.PageBufferMaxPages, 5);
    pageBuffer = new PageDownloadQueue(numPages, context);
    pendingFetch = true;
    cursor.startWorker();

    this.options = options;
    startTime = System.currentTimeMillis();
    String globalTimeout = context.getProperty("Timeout");
    if (!StringUtil.isEmpty(globalTimeout)) {
      timeoutMs = StringUtil.parseInt(globalTimeout, -1) * 1000;
      if (timeoutMs <= 0)
        timeoutMs = -1;
    }
    environment.setAttribute("QueryPageBuffer", pageBuffer);
  }

  /**
   * Returns the current page.
   *
   * @return the current page
   */
  @Override
  public ResultCursor getCurrentPage() throws CodedException2 {
    return currentPage;
  }

  @Override
  public void advance() throws Exception {
    cursor.advance();
    pageBuffer.finish();
  }

  /**
   * Fetches the next page.
   *
   * @return whether a next page was retrieved.
   */
  @Override
  public boolean hasNext()
    throws Exception {
    long fetchStart = System.currentTimeMillis();
    while (!pageBuffer.hasNext()) {
      if (!pendingFetch && !cursor.hasNext()) {
        return false;
      }
      pendingFetch = false;
      cursor.fetchRows();
    }
    currentPage = pageBuffer.getSignatureSubpacket(timeoutMs);
    if (currentPage == null) {
      return false;
    }
    rowCount += currentPage.size();
    logTiming(readText(), currentPage.size(), fetchStart);
    return true;
  }

  @Override
  public String readText()
    throws Exception {
    return cursor.readText();
  }

  @Override
  public List<ResultRow> getColumns()
    throws Exception {
    return cursor.getColumns();
  }

  @Override
  public List<ResultRow> getParameters()
    throws Exception {
    return cursor.getParameters();
  }

  @Override
  public ColumnList getStatement()
    throws Exception {
    return cursor.getStatement();
  }

  /**
   * Returns the exception thrown last.
   *
   * @return the exception thrown last
   */
  @Override
  public Exception getError() {
    return cursor.getError();
  }

  private void logTiming(String session, int rowcount, long startTime) {
    ConnectionStringParser.logQuery(context, session, rowcount, startTime);

  }
}
