/*
 * Collects one result row of column metadata for each column that a metadata reader resolves, in
 * the order generate is called, into a ColumnList that getRows returns. With collectErrors on, a
 * column that could not be found still yields a row built from a placeholder descriptor, and
 * generateWithFlags marks such an error in flags[0]. setDetailed and setColumnFilter change how
 * later rows are built and which pseudo columns are kept, so they should be set before resolution
 * starts.
 */
package SelveVik;

import java.sql.Types;

/**
 * Receives column metadata
 */
public class ColumnMetadataCollector implements ColumnResolutionListener
  {
  /**
   * Holds the exception from the last pseudo-column check that threw; the column is still added
   * and nothing is rethrown.
   */
  private Exception lastError;
  private ColumnList rows;
  private boolean detailed = false;
  private boolean collectErrors = false;
  /** Optional column filter */
  private PseudoColumnFilter pseudoColumnFilter;

  public ColumnMetadataCollector(boolean collectErrors)
    {
    rows = new ColumnList();
    this.collectErrors = collectErrors;
    }

  public void setDetailed(boolean detailed)
    {
    this.detailed = detailed;
    }

  public void setColumnFilter(PseudoColumnFilter a_pseudoColumnFilter)
    {
    pseudoColumnFilter = a_pseudoColumnFilter;
    }

  @Override
  public void generate(MetadataReader context, TableSource tableRef, NamedTypeBase colRef,
                       ColumnDescriptor colInfo)
    {

    // When errors are collected, create a dummy column for a missing column descriptor
    if (collectErrors)
      {
      // This table name only labels the placeholder, which is a VARCHAR column of size 2000
      // carrying the missing column's table and name; the row's table name is chosen again below.
      String table = tableRef != null ? tableRef.getName() : "";
      String column = colRef.getName();
      // Check if COLUMN_NOT_FOUND occured
      if (colInfo == null)
        {
        // Create Dummy column descriptor
        colInfo = new ColumnDescriptor(
          -1, "", "", table, column,
          Types.VARCHAR, 0, 2000, 0, 0, false, false, false, true,
          true, false, false, null, null, null);
        }
      }


    String table = colInfo.getTable();
    String column = colInfo.getColumnName();

    // A table reference, when present, replaces the descriptor's table with its plain name.
    if (tableRef != null)
      table = tableRef.toPlainName();
    
    boolean isSkipped = false;

    // Check if the column is pseudo column
    if (colRef instanceof NotNullCriteria)
      {
      // Only NotNullCriteria references keep the descriptor's column name and can be skipped; any
      // other reference is always kept, under its display name.
      try
        {
        // A pseudo column is dropped only when a filter is set and rejects it, so with no filter
        // every pseudo column stays; a hidden column is dropped either way.
        if (StringUtil.parseBooleanStrict(colInfo.getAttribute("IsPseudoColumn"), false)
            && pseudoColumnFilter != null
            && !pseudoColumnFilter.matches(
                table, column)
           )
          isSkipped = true;
        else if (colInfo.isHidden())
        	isSkipped = true;
        }
      catch (Exception ex)
        {
        lastError = ex;
        }
      }
    else
      column = colRef.getDisplayName();

    // Position is the count of rows already added, so skipped columns leave no gap: positions run
    // 0, 1, 2 in the order of addition.
    if(!isSkipped)
    	rows.add(buildColumnInfo(rows.size(), colInfo, table, column));
    }
  
  @Override
  public void generateWithFlags(MetadataReader context, TableSource tableRef,
		  NamedTypeBase colRef,CodedException2 error, boolean[] flags)
  {
    // When errors are collected, flag a column that was not found
    if (collectErrors)
      {
    	// A null ErrorDetails makes the code come from the exception alone; flags[0] is only ever
    	// set here, never cleared.
    	if(StringUtil.equalsIgnoreCase(
    			ErrorBuilder.getErrorCode((ErrorDetails)null, (Throwable)error), "COLUMN_NOT_FOUND"))	
    		flags[0] = true;
      }
  }

  /**
   * @return The collected rows object
   */
  public ColumnList getRows()
    {
    return rows;
    }

  public Exception getLastError()
    {
    return lastError;
    }

  private ResultColumnInfo buildColumnInfo(int position,
                                                  ColumnDescriptor col, String tableName, String colName)
    {
    // The detailed form always reports nullable true and key false.
    if (detailed)
      return new ResultColumnInfo(
        position,
        col.getCatalog(),col.getSchema(),col.getTable(),tableName,colName,colName,
        col.getDataType(),col.getLength(),col.getColumnSize(),col.getPrecision(),col.getScale(),
        col.isDbGenerated(),col.isOwnedByDb(),col.isHidden(),true,
        col.isReadOnly(),false,col.isAutoIncrement(),
        col.getDescription(),col.getDefaultValue(),
        NameValueUtil.toPairs((StringLookup) col));
    else
      return new ResultColumnInfo(
        position,
        col.getCatalog(),col.getSchema(),col.getTable(),tableName,colName,colName,
        col.getDataType(),col.getLength(),col.getColumnSize(),col.getPrecision(),col.getScale(),
        col.isDbGenerated(),col.isOwnedByDb(),col.isHidden(),col.isNullable(),
        col.isReadOnly(),col.isKey(),col.isAutoIncrement(),
        col.getDescription(),col.getDefaultValue(),
        NameValueUtil.toPairs((StringLookup) col));
    }

  }
