package SelveVik;

/**
 * Runs a CHECKCACHE statement, after checking the connection's permission 64 for it.
 */
class CacheFlushingTask
    extends BaseStatement
{
    @Override
    public void validateStatement()
        throws Exception
    {
        super.validateStatement();
        if (cacheEnabled) {
            checkPermission(64, "CACHECACHE");
        }
    }
    
    @Override
    public ResultRowCursor executeQuery()
        throws Exception
    {
        // The CacheChecker compares the cached table with the data source.
        ResultRowCursor result = new CacheChecker(
            connBase).execute(getMetaConnection(), statement.asCheckCache());
        return result;
    }
}
