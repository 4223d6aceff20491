package SelveVik;

/**
 * When caching is enabled, this task sets flag 64 once it has finished.
 */
class CacheFlushingTask
    extends BaseStatement
{
    @Override
    public void validateStatement()
        throws Exception
    {
        // The base class finishes first, and only then is the cache flag set.
        super.validateStatement();
        if (cachingEnabled) {
            checkPermission(64, "CACHECACHE");
        }
    }
    
    @Override
    public ResultCursor3 executeQuery()
        throws Exception
    {
        // The cursor is built through a CacheChecker from the request and the plan options.
        ResultCursor3 result = new CacheChecker(
            provider).createCursor(buildRequest(), settings.getPlanOptions());
        return result;
    }
}
