/*
 * Exposes stored-procedure parameters as a system table. init defines 24 fixed columns. getRows
 * reads the filters (catalog, schema, procedure, a column-name pattern and three boolean options)
 * from the query and fetches parameter descriptions through the metadata connection. When
 * IncludeFunctions is set, it merges in function parameters. It then drops entries whose name
 * fails the filter and turns each remaining entry into a row. Per-connection custom columns are
 * appended after the fixed ones and filled by applyExtras. Errors judged ignorable return an empty
 * list instead of failing.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/*
System table listing the parameters of stored procedures.
*/


class ProcedureParametersTable extends AbstractSystemTable
{

       public ProcedureParametersTable() throws Exception
       {
               super("sys_procedureparameters");
       }

       public void init() throws Exception
       {
               // The array size must equal the number of columns added below, and each index
               // passed equals its position.
               this.columns = new ColumnDescriptor[24];
               int num=0;
       
               columns[num++] = createVarcharColumn(0,"CatalogName",255);
               columns[num++] = createVarcharColumn(1,"SchemaName",255);
               columns[num++] = createVarcharColumn(2,"ProcedureName",512);
               columns[num++] = createVarcharColumn(3,"ColumnName",512);
               columns[num++] = createIntColumn(4,"Direction");
               columns[num++] = createIntColumn(5,"DataType");
               columns[num++] = createVarcharColumn(6,"DataTypeName",32);
               columns[num++] = createIntColumn(7,"NumericPrecision");
               columns[num++] = createIntColumn(8,"Length");                      
               columns[num++] = createIntColumn(9,"NumericScale");
               columns[num++] = createBoolColumn(10,"IsNullable");
               columns[num++] = createBoolColumn(11,"IsRequired");
               columns[num++] = createBoolColumn(12,"IsArray");            
               columns[num++] = createVarcharColumn(13,"Description",512);
               columns[num++] = createIntColumn(14,"Ordinal");
               columns[num++] = createVarcharColumn(15,"Values",2000);
               columns[num++] = createBoolColumn(16,"SupportsStreams");
               columns[num++] = createBoolColumn(17,"IsPath");
               columns[num++] = createVarcharColumn(18,"Default",2000);
               // This column, IncludeResultColumns and IncludeFunctions are read in getRows as
               // input options. The row vector never fills them, so they stay null.
               columns[num++] = createFlagColumn(19,"IsOdbcTypeCode",true);
               columns[num++] = createFlagColumn(20,"IncludeResultColumns",true);
               columns[num++] = createVarcharColumn(21,"SpecificName",255);
               columns[num++] = createBoolColumn(22,"IsCDataProvided");
               columns[num++] = createFlagColumn(23,"IncludeFunctions",true);
               
               super.init();
       }

       protected DriverProperty getConnectionProperty()
       {
               return(DriverProperty.CustomizedProcedureParameters);
       }

       public java.util.List<  ResultRow  > getRows( ProviderConnection mc, BoundedRowSet ctx, SqlParameterList items) throws Exception
       {
               // Both casts require a MetadataConnection whose source is a DatabaseMetaDataImpl;
               // any other connection throws ClassCastException.
               MetadataConnection mdc = (MetadataConnection)mc;
               DatabaseMetaDataImpl metaData = (DatabaseMetaDataImpl)mdc.getSourceConnection();
               
                    String parameterCatalog = getParameterValue(ctx,"CatalogName",items);
                    String parameterSchema = getParameterValue(ctx,"SchemaName",items);
                    String parameterProcedure = getParameterValue(ctx,"ProcedureName",items);                       
                    AbstractSystemTable.ParsedFilter parameterColumn = getParameterPattern(ctx,"ColumnName",items);

                    String tempIsOdbcTypeCode = getParameterValue(ctx,"IsOdbcTypeCode",items);
                    // The strict parse falls back to false, so a missing or unparsable value
                    // disables ODBC type codes.
                    boolean isOdbc = StringUtil.parseBooleanStrict(tempIsOdbcTypeCode,false);

                    // The connection option IncludeSpResultColumns supplies the default, so the
                    // query value only overrides it when given.
                    boolean defaultValue = (metaData.getBooleanOption("IncludeSpResultColumns",false));
                    String tempIncludeResultSet = getParameterValue(ctx,"IncludeResultColumns",items);
                    boolean includeResultSet = StringUtil.parseBooleanStrict(tempIncludeResultSet, defaultValue);
                    String tempIncludeFunctions = getParameterValue(ctx,"IncludeFunctions",items);
                    boolean includeFunctions = StringUtil.parseBooleanStrict(tempIncludeFunctions,false);
           
               // Procedure lookup options: result columns are included only when
               // IncludeResultColumns resolves to true.
               ProcedureColumnOptions opts = new ProcedureColumnOptions();
               opts.includeParameters = true;
               opts.includeSystem = false;
               opts.includeResultColumns = false;
               opts.resolveTypes = true;
               opts.includeAttributes = true;
               opts.includeDefaults = true;
               if (includeResultSet)
               {
                   opts.includeResultColumns = true;
               }

               ProcedureColumn[] cols=null;
               try
               {
                  // The source is also cast to CacheConnectionBase, which provides the column
                  // lookups.
                  cols=((CacheConnectionBase) metaData).getProcedureColumns( parameterCatalog, parameterSchema, parameterProcedure, opts );
               }
               catch( Exception e)
               {
                  // Errors that shouldRethrow picks are thrown and ignorable ones give an empty
                  // table. Any other error is swallowed and leaves cols null, so the table is
                  // empty unless function columns are found below.
                  if(shouldRethrow(mc,e))
                  {
                    throw e;
                  }
                  if(SqlExceptions.isIgnorable(e) )
                  {
                    ArrayList<ResultRow> retValue = new ArrayList<ResultRow>();
                    return retValue;
                  }
               }
               
               if (includeFunctions)
               {
                    // Unlike the procedure lookup, this one always asks for result columns and
                    // does not set includeAttributes or includeDefaults.
                    ProcedureColumnOptions montyOpts = new ProcedureColumnOptions();
                    montyOpts.includeParameters = true;
                    montyOpts.includeSystem = false;
                    montyOpts.includeResultColumns = true;
                    montyOpts.resolveTypes = true;
           
                    ProcedureColumn[] functionCols=null;
                    try
                    {
                       functionCols=((CacheConnectionBase) metaData).getFunctionColumns( parameterCatalog, parameterSchema, parameterProcedure, montyOpts );
                    }
                    catch( Exception e)
                    {
                       if(shouldRethrow(mc,e))
                       {
                         throw e;
                       }
                       // A no-data error here returns an empty result only when no procedure
                       // columns were found.
                       if(SqlExceptions.isIgnorable(e) && (cols == null || cols.length == 0) )
                       {
                               ArrayList<ResultRow> retValue = new ArrayList<ResultRow>();
                               return retValue;
                       }
                    }        
                    // Only non-empty arrays are added. If neither has entries, cols keeps its
                    // earlier value, which may be null or empty.
                    IdentityMap isMap = new IdentityMap();
                    if (cols != null && cols.length > 0)
                    {
                       isMap.add(cols);
                    }
                    if (functionCols != null && functionCols.length > 0)
                    {
                       isMap.add(functionCols);
                    }
                    if (!isMap.isEmpty())
                    {
                       // merge the procedure and function parameters into one list
                       isMap.setMode(2);
                       isMap.resolve();
                       cols = isMap.toArray();                                     
                    }
               }

               // cols is null here only when the procedure lookup produced nothing and no merge
               // replaced it.
               if (cols == null)
               {
                  ArrayList<ResultRow> retValue = new ArrayList<ResultRow>();
                  return retValue;
               }
               
               List finalResult=new ArrayList();
               // Custom columns for this connection follow the fixed ones, and nameHash is built
               // from that merged list so values can be found by column name.
               CustomSystemTableColumn[] extendedCols=getColumnDefinitions( mc );
               ColumnDescriptor[] allColumns=mergeColumns( this.columns , extendedCols );
               HashMap nameHash = buildNameIndex(allColumns);

               for(int i=0; i<cols.length;i++)
               {
                  ProcedureColumn col=cols[i];
                  Vector task=new Vector(allColumns.length);                                      
 
               // setSize fills the vector with nulls so that any index can be set. Positions that
               // are never set stay null.
               task.setSize(allColumns.length);

               boolean isOk = false;

               // A LIKE pattern takes priority. Otherwise an exact case-insensitive match is
               // required, and with no filter value every entry passes.
               if (parameterColumn.pattern != null)
               {
                  boolean match = StringUtil.matchesLike(parameterColumn.pattern, col.getNonce());
                  isOk = match; 
               }
               else if (parameterColumn.value == null || StringUtil.equalsIgnoreCase(parameterColumn.value,col.getNonce()))
               {
                  isOk = true;     
               }

               if(!isOk)
               {
                  continue;
               }

                  task.set(0,col.getPath() );
                  task.set(1,col.getUser() );
                  task.set(2,col.getPassword());
                  task.set(3,col.getNonce() );
                  task.set(4,col.getTimeout()+"");
                  // With IsOdbcTypeCode true, the value goes through toOdbcTypeCode before being
                  // stored as text; otherwise it is stored raw.
                  task.set(5,(isOdbc?toOdbcTypeCode(col.getRetries()):col.getRetries())+"");
                  task.set(6,col.getProxyHost() );
                  task.set(7,col.getChunkSize()+"");
                  task.set(8,col.getBufferSize()+"");
                  task.set(9,col.getPageSize()+"");
                  task.set(10,col.isSecure()+"");
                  task.set(11,col.isCompressed()+"");
                  // A missing or unparsable IsArray attribute gives "false".
                  task.set(12, StringUtil.parseBooleanStrict(col.getAttribute("IsArray"),false)?"true":"false");
                  task.set(13,col.getProxyUser() );
                  task.set(14,col.getPort()+"");                  
                  task.set(15,col.getAttribute("values")); 

                  // SupportsStreams is true when either StreamInput or StreamOutput parses as
                  // true.
                  boolean streams = StringUtil.parseBooleanStrict(col.getAttribute("StreamInput"),false) || StringUtil.parseBooleanStrict(col.getAttribute("StreamOutput"),false);
                  task.set(16,streams?"true":"false"); //SupportsStreams
                  task.set(17, StringUtil.parseBooleanStrict(col.getAttribute("IsPath"),false)?"true":"false");
                  task.set(18, col.getAttribute("default"));
                  // SpecificName falls back to the procedure name
                  String realm = col.getRealm();
                  // Only null triggers the fallback; an empty realm is kept.
                  if (realm == null)
                  {
                     realm = col.getPassword();
                  }
                  task.set(21, realm);
                  task.set(22, StringUtil.parseBooleanStrict(col.getAttribute("IsCDataProvided"), false) ? "true" : "false");

                  // applyExtras runs after the fixed values are in place and fills the custom
                  // columns for this entry.
                  applyExtras(extendedCols,task,col);  
       
                  // Each row wraps the value vector with the name index, and rows are added in the
                  // order of cols.
                  ItemAttributes attrlist=new ItemAttributes(false,nameHash,task,null);
                  Attribute notes= new Attribute( "", attrlist );
                  ResultRow notesRow= new RssItemWrapper(notes,true);

                  finalResult.add(notesRow);                                      
               }

               return(finalResult);
       }
}
