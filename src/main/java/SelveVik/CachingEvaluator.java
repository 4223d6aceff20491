/*
 * Result set over a ResultRowCursor. Each column is either read at a mapped data index or computed
 * by an ExpressionResolver. Fields are built from their columns, and unmapped items are skipped.
 */
package SelveVik;

public class CachingEvaluator extends MappedResultSet
{
  public CachingEvaluator( DatabaseMetaDataImpl context,
                        ResultNode qi, ResultRowCursor reader )
  {
    super( context, qi, reader );
  }

  @Override
  protected ColumnDescriptor createField( int colIndex, String alias,
                          NamedTypeBase c, ExpressionResolver expr )
      throws Exception
  {
    return createFieldFromColumn( colIndex, c, expr );
  }
  
  @Override
  protected boolean shouldSkipUnmapped() {
    return true;
  }

  /**
   * Returns null when there is no delegate. Columns with a data index above -1 are fetched
   * directly. Other columns are evaluated: the raw value is returned for vendorType -99 or when
   * the resolved source type matches, and it is converted otherwise. A failure in evaluate or
   * resolve is logged when a factory exists, then rethrown wrapped.
   */
  @Override
  protected Object getObjectOf( int colIndex, int vendorType, int scale )
      throws Exception
  {
    if( delegate == null ) {
      return null;
    }

    int dataIdx = columnIndexes[colIndex];
    if( dataIdx > -1 ) {
      return fetchValue( colIndex, vendorType, dataIdx );
    }
    
    Object value = null;
    Location tinfo;
    ExpressionResolver exprItem = columnInfos[colIndex];
    try {
      value = exprItem.evaluate( rowAccessor, delegate );
    } catch( Exception ex ) {
      if( factory != null ) {
        factory.logThrowable( 0, Messages.SQL_RESSET, ex );
      }
      throw ErrorBuilder.wrap( (Throwable)ex );
    }
    
    if( vendorType == -99 ) {
      return value;
    }
    
    try {
      tinfo = exprItem.resolve( rowAccessor );
    } catch( Exception ex ) {
      if( factory != null ) {
        factory.logThrowable( 0, Messages.SQL_RESSET, ex );
      }
      throw ErrorBuilder.wrap( (Throwable)ex );
    }
    
    // Check requested type identical to its type.
    int srcType = ErrorCodeMapper.toVendor( tinfo.dataType );
    if( vendorType == srcType ){
      return value;
    }

    return convertValue( vendorType, scale, value, exprItem, srcType );
  }
}
