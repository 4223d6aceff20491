/*
 * Builds the rows of the sys_procedures system table from the source connection's procedure
 * metadata. init fixes ten columns, the last being the IncludeFunctions input. getRows reads the
 * column filters and fetches procedures, plus functions when asked, through the metadata cache. It
 * merges and sorts the two lists, skips routines whose type filters do not match, and turns each
 * remaining routine into a row over the fixed columns plus any custom extra columns.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysProceduresTable extends AbstractSystemTable {

  public SysProceduresTable() throws Exception {
    super("sys_procedures");
  }

  @Override
  public void init() throws Exception {
    columns = new ColumnDescriptor[10];
    columns[0] = createStringColumn(0, "CatalogName", 255);
    columns[1] = createStringColumn(1, "SchemaName", 255);
    columns[2] = createStringColumn(2, "ProcedureName", 255);
    columns[3] = createStringColumn(3, "Description", 512);
    columns[4] = createStringColumn(4, "ProcedureType", 512);
    columns[5] = createStringColumn(5, "SpecificName", 255);
    columns[6] = createBooleanColumn(6, "IsCDataProvided");
    columns[7] = createStringColumn(7, "StoredProcedureType", 255);
    columns[8] = createIntColumn(8, "ProcedureKind");
    // This is an input column: its value arrives as a filter that steers getRows, and no row fills
    // position 9.
    columns[9] = createInputColumn(9, "IncludeFunctions", true);
    super.init();
  }

  @Override
  protected DriverProperty getConnectionProperty() {
    return DriverProperty.CustomizedProcedures;
  }

  @Override
  public List<ResultRow> getRows(ProviderConnection nativeConnection, BoundedRowSet rs, SqlParameterList context)
      throws Exception {
    DatabaseMetaDataImpl metadata = (DatabaseMetaDataImpl)((MetadataConnection)nativeConnection).getSourceConnection();

    String catalog = getFilterValue(rs, "CatalogName", context);
    String schema = getFilterValue(rs, "SchemaName", context);
    String procedure = getFilterValue(rs, "ProcedureName", context);
    String procedureType = getFilterValue(rs, "ProcedureType", context);
    String storedProcedureType = getFilterValue(rs, "StoredProcedureType", context);
    // Defaults to false unless the filter value parses strictly as a boolean.
    boolean includeFunctions = StringUtil.parseBooleanStrict(getFilterValue(rs, "IncludeFunctions", context), false);

    ProcedureOptions options = new ProcedureOptions();
    // Catalog expansion and sorting follow connection properties that default to true. Names are
    // matched as patterns and returned quoted.
    options.expand = metadata.getBooleanProperty(DriverProperty.ExpandCatalogSchemas,
        true);
    options.usePatterns = true;
    options.includeMetadata = true;
    options.sorted = metadata.getBooleanProperty(DriverProperty.SortProcedures, true);
    options.quoteNames = true;

    RoutineMetadata[] procedures = null;
    try {
      procedures = ((CacheConnectionBase) metadata).getProcedures(catalog, schema, procedure, options);
    } catch (Exception e) {
      // Errors the connection marks for rethrow are rethrown, and a not-supported error yields an
      // empty table. Any other error is swallowed and leaves procedures null.
      if (shouldRethrow(nativeConnection, e))
        throw e;
      if (ErrorChainFactory.isNotSupportedError(e))
        return new ArrayList<ResultRow>();
    }

    RoutineMetadata[] functions = null;
    if (includeFunctions) {
      FunctionOptions functionOptions = new FunctionOptions();
      functionOptions.expand = metadata.getBooleanProperty(DriverProperty.ExpandCatalogSchemas,
          true);
      functionOptions.usePatterns = true;
      functionOptions.includeMetadata = true;
      functionOptions.sorted = metadata.getBooleanProperty(DriverProperty.SortProcedures, true);
      functionOptions.quoteNames = true;

      try {
        functions = ((CacheConnectionBase) metadata).getFunctions(catalog, schema, procedure, functionOptions);
      } catch (Exception e) {
        if (shouldRethrow(nativeConnection, e))
          throw e;
        // A not-supported error while fetching functions also returns an empty table, even if
        // procedures were already found.
        if (ErrorChainFactory.isNotSupportedError(e))
          return new ArrayList<ResultRow>();
      }

      ProcedureCollection collection = new ProcedureCollection();

      if (procedures != null && procedures.length > 0)
        collection.addAll(procedures);

      if (functions != null && functions.length > 0)
        collection.addAll(functions);

      // If nothing was collected, procedures keeps its earlier value, which is null or an empty
      // array.
      if (!collection.isEmpty()) {
        collection.sort();
        procedures = collection.buildIndex();
      }
    }

    // procedures is null here only after a swallowed fetch error, and the result is then an empty
    // table.
    if (procedures == null)
      return new ArrayList<ResultRow>();

    List<ResultRow> rows = new ArrayList<ResultRow>();

    CustomSystemTableColumn[] definitions = getExtraColumns(nativeConnection);
    // The fixed columns merged with the custom ones set both the row width and the name index
    // passed to every row.
    ColumnDescriptor[] columns = mergeColumns(this.columns, definitions);
    HashMap index = buildColumnIndex(columns);

    for (int i = 0; i < procedures.length; i++) {
      RoutineMetadata procedureInformation = procedures[i];

      Vector row = new Vector(columns.length);
      // setSize fills the vector with nulls so that set can write any position; Vector.set throws
      // for indexes past the current size.
      row.setSize(columns.length);

      // Both type filters are applied after fetching, with case-insensitive comparison; a null
      // filter matches every routine.
      if (procedureType != null && !StringUtil.equalsIgnoreCase(procedureType, procedureInformation.getType()))
        continue;

      if (storedProcedureType != null && !StringUtil.equalsIgnoreCase(storedProcedureType, procedureInformation.lookup("StoredProcedureType")))
        continue;

      String procedureKind = procedureInformation.lookup("ProcedureKind");
      // A routine without a ProcedureKind attribute gets one from its type: PROCEDURE becomes 2,
      // FUNCTION becomes 1 and anything else becomes 0.
      if (StringUtil.isEmpty(procedureKind)) {
        if (StringUtil.equalsIgnoreCase(procedureInformation.getType(), "PROCEDURE"))
          procedureKind = "2";
        else if (StringUtil.equalsIgnoreCase(procedureInformation.getType(), "FUNCTION"))
          procedureKind = "1";
        else
          procedureKind = "0";
      }

      // Column 2 takes the specific name and column 5 the display name.
      row.set(0, procedureInformation.getCatalog());
      row.set(1, procedureInformation.getSchema());
      row.set(2, procedureInformation.getSpecificName());
      row.set(3, procedureInformation.getComment());
      row.set(4, procedureInformation.getType());
      String name = procedureInformation.getName();
      if (name == null) {
        // A routine without a display name falls back to its specific name.
        name = procedureInformation.getSpecificName();
      }
      row.set(5, name);
      // Written as the text "true" or "false"; the result is false unless the attribute parses
      // strictly as true.
      row.set(6, StringUtil.parseBooleanStrict(procedureInformation.lookup("IsCDataProvided"), false) ? "true" : "false");
      row.set(7, procedureInformation.lookup("StoredProcedureType"));
      row.set(8, procedureKind);
      fillExtraColumns(definitions, row, procedureInformation);

      // The row and the column index are wrapped together into the item added to the result.
      Attribute attribute = new Attribute("", new ItemAttributes(false, index, row, null));
      rows.add(new RssItemWrapper(attribute, true));
    }

    return rows;
  }

}
