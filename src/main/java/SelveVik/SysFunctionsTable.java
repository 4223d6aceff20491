/*
 * Describes the sys_functions system table and builds its rows. init declares seven columns.
 * getRows asks the source connection for functions only, filtered by the CatalogName, SchemaName
 * and FunctionName parameters, and turns each function into one row. Each row also carries the
 * connection's extension columns, merged with the seven base ones.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Metadata for a system table that lists the functions
 * of the connection.
 * 
 */
class SysFunctionsTable extends AbstractSystemTable {

   /**
    * Default constructor
    * 
    * @throws Exception
    */
   public SysFunctionsTable() throws Exception {
      super("sys_functions");
   }


   /**
    * Creates the list of columns
    */
   @Override
   public void init() throws Exception {
      // The ordinals 0 to 6 set here are the positions getRows writes in each row.
      columns = new ColumnDescriptor[7];
      columns[0] = createSizedColumn(0, "CatalogName", 255);
      columns[1] = createSizedColumn(1, "SchemaName", 255);
      columns[2] = createSizedColumn(2, "FunctionName", 255);
      columns[3] = createSizedColumn(3, "Description", 512);
      columns[4] = createSizedColumn(4, "FunctionType", 512);
      columns[5] = createSizedColumn(5, "SpecificName", 255);
      columns[6] = createIntColumn(6, "FunctionKind");
      super.init();
   }



   /**
    * Get the table type
    * 
    * @return table type
    */
   @Override
   protected DriverProperty getConnectionProperty() {
      return DriverProperty.CustomizedProcedures;
   }


   /**
    * Get the result set rows
    * 
    * @param context Context
    * @param request BoundedRowSet
    * @param options Process options
    * @return A list of result set Rows
    * @throws Exception on exception
    */
   @Override
   public List<ResultRow> getRows(ProviderConnection context, BoundedRowSet request, SqlParameterList options) throws Exception    {
      // The casts require the context to be a MetadataConnection whose source is a
      // CacheConnectionBase; any other type throws ClassCastException.
      CacheConnectionBase currentConnection = 
         (CacheConnectionBase) (((MetadataConnection)context).getSourceConnection());

      String CatalogName = getParameter(request,"CatalogName",options);
      String SchemaName = getParameter(request,"SchemaName",options);
      String FunctionName = getParameter(request,"FunctionName",options);
      
      FunctionOptions callContex = new FunctionOptions();
      // Catalog and schema expansion and sorting follow connection properties, both defaulting to
      // true. Only functions are requested, with details included.
      callContex.expand = currentConnection.getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
      callContex.includeProcedures = false;
      callContex.includeFunctions = true;    
      callContex.sorted = currentConnection.getBooleanProperty(DriverProperty.SortProcedures, true);
      callContex.includeDetails = true;

      RoutineMetadata[] functions = null;
      try 
      {
         functions = currentConnection.getFunctions(CatalogName, SchemaName, FunctionName, callContex);
      } 
      catch (Exception ex)
      {
         // When shouldRethrow says not to rethrow, the exception is swallowed; functions stays
         // null and the table returns no rows.
         if (shouldRethrow(context, ex))
            throw ex;
      }

      if (functions == null)
         return new ArrayList();

      List list = new ArrayList();
      
      //
      // Get the column definitions, adding extension columns if necessary
      //
      CustomSystemTableColumn [] columnDefinitions = getColumnDefinitions(context);
      ColumnDescriptor[] descriptors = mergeColumns(columns, columnDefinitions);
      // Maps each column name to its ordinal, for use by the row wrapper.
      HashMap ordinalByName = buildOrdinalMap(descriptors);

      for (int i = 0; i < functions.length; ++i) 
      {
         RoutineMetadata info = functions[i];

         Vector row = new Vector(descriptors.length);
         // setSize fills the vector with nulls so positions can be set directly; any position not
         // filled stays null.
         row.setSize(descriptors.length);
         
         String functionKind = info.getAttribute("FunctionKind");
         // A missing or empty FunctionKind is reported as "1".
         if (StringUtil.isEmpty(functionKind))
            functionKind = "1";

         row.set(0, info.getSchema());
         row.set(1, info.getCatalog());
         row.set(2, info.getName());
         row.set(3, info.getComment());
         row.set(4, info.getType());
         row.set(5, info.getSpecificName());
         row.set(6, functionKind);
         
         // Extension columns are filled from the same function's metadata.
         fillExtensionColumns(columnDefinitions, row, info);
         
         // Each row is wrapped with the name-to-ordinal map so values can be looked up by column
         // name.
         list.add(new RssItemWrapper(new Attribute("", new ItemAttributes(false, ordinalByName, row, null)), true));
      }
      
      return list;
   }

}
