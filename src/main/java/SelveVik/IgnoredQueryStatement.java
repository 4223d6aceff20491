package SelveVik;

/**
 * Statement that does not run the query. A USE target is still passed to the
 * metadata connection, and an empty result is returned.
 */
class IgnoredQueryStatement extends BaseStatement
{

    @Override
    public ResultRowCursor executeQuery() throws Exception
    {
        ResultRowCursor result = null;
        ProviderConnection mc = getMetaConnection();
        // Only a MetadataStatement can apply the USE target. Any other connection just logs the
        // skipped query.
        if ( mc instanceof MetadataStatement )
        {
          try
          {
            UseStatement use = statement.getUse();
            if ( use != null )
            {
              MetadataStatement ms = (MetadataStatement)mc;
              ms.useDatabase( use.getDatabase() );
            }
          }
          catch ( CodedException2 ipe )
          {
            // Ignorable errors are logged and the query is skipped. Any other error is rethrown.
            if ( SqlExceptions.isIgnorable( ipe ) )
            {
              // Ignorable errors are logged and the query is skipped.
              logger.logMessage(
                0, Messages.CATEGORY,
                "Query Ignored: \"{0}\". {1}",
                statement.getSql(),
                CodedException.messageOf( ipe )
              );
            }
            else
            {
              throw ipe;
            }
          }
        } else {
          logger.logMessage(0, Messages.CATEGORY,
              "Query Ignored: \"{0}\". ", statement.getSql());          
        }

        // Always returns an empty result set, with a fetch limit of 0.
        result = new ResultSetBuilder(connBase, null).fetchLimit(0).getResultSet();

        return result;
        
    }    
}
