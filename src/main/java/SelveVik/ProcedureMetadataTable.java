/*
 * Defines a 20-column table that caches procedure parameter metadata and prepares the statements
 * used on it: a filtered select of 17 columns, a filtered delete and a one-row insert. Filters on
 * catalog, schema and procedure name are optional; a null argument leaves that column unfiltered,
 * and the remaining filters are joined with AND. readParameters turns the selected rows back into
 * ProcedureColumn objects, so its column positions depend on the select list built in the
 * constructor.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

class ProcedureMetadataTable
  extends AbstractQueryProvider
{
  private SelectQuery procedureQuery;
  private DeleteStatement parameterQuery;
  private InsertStatement columnsQuery;
  
  public ProcedureMetadataTable(TableSource metaDatabase) {
    // 20 equals the number of column definitions added below.
    init(metaDatabase, 20);
    this.columnList.add(newColumnDef("Index", "INTEGER", null));
    this.columnList.add(newColumnDef("Ordinal", "INTEGER", null));
    this.columnList.add(newColumnDef("Id", "VARCHAR", "2000"));
    this.columnList.add(newColumnDef("CatalogName", "VARCHAR", "512"));
    this.columnList.add(newColumnDef("SchemaName", "VARCHAR", "512"));
    this.columnList.add(newColumnDef("ProcedureName", "VARCHAR", "512"));
    this.columnList.add(newColumnDef("ParameterName", "VARCHAR", "512"));
    this.columnList.add(newColumnDef("ParamType", "INTEGER", null));
    this.columnList.add(newColumnDef("DataType", "INTEGER", null));
    this.columnList.add(newColumnDef("ColumnSize", "INTEGER", null));
    this.columnList.add(newColumnDef("Precision", "INTEGER", null));
    this.columnList.add(newColumnDef("Scale", "INTEGER", null));
    this.columnList.add(newColumnDef("IsNullable", "BIT", null));
    this.columnList.add(newColumnDef("IsRequired", "BIT", null));
    columnList.add(newColumnDef("DataTypeName", "VARCHAR", "512"));
    columnList.add(newColumnDef("Description", "TEXT", "5000"));
    columnList.add(newColumnDef("ExtraInfo", "TEXT", "10000"));
    columnList.add(newColumnDef("CreateTime", "TIMESTAMP", null));
    columnList.add(newColumnDef("Version", "VARCHAR", "50"));
    columnList.add(newColumnDef("Edition", "VARCHAR", "50"));
    // Index, Version and Edition are left out of this list, so position 0 is Ordinal and position
    // 16 is CreateTime. readParameters reads by these positions, so reordering this list breaks
    // it.
    this.procedureQuery = buildSelect(new String[] { "Ordinal", "Id", "CatalogName", "SchemaName", "ProcedureName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime" }, null, null, new String[] { "Index" });
    this.parameterQuery = buildWhere((String[])null, (Object[])null);
    // The first 18 columns take parameters @p0 to @p17 in order, while Version and Edition are
    // filled from this.version and this.edition as they stand when the constructor runs.
    this.columnsQuery = buildInsert(new String[] { "Index", "Ordinal", "Id", "CatalogName", "SchemaName", "ProcedureName", "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale", "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime", "Version", "Edition" }, new Object[] { new NamedValueRef("@p0"), new NamedValueRef("@p1"), new NamedValueRef("@p2"), new NamedValueRef("@p3"), new NamedValueRef("@p4"), new NamedValueRef("@p5"), new NamedValueRef("@p6"), new NamedValueRef("@p7"), new NamedValueRef("@p8"), new NamedValueRef("@p9"), new NamedValueRef("@p10"), new NamedValueRef("@p11"), new NamedValueRef("@p12"), new NamedValueRef("@p13"), new NamedValueRef("@p14"), new NamedValueRef("@p15"), new NamedValueRef("@p16"), new NamedValueRef("@p17"), this.version, this.edition });
  }

  public PreparedQuery selectProcedures(String catalog, String schema, String name) {
    // The new query gets the template's root and entries built from it, so the filters below are
    // attached to this query rather than to procedureQuery.
    SelectQuery select = new SelectQuery(null);
    select.setRoot(this.procedureQuery.getRoot());
    select.attachEntries(this.procedureQuery.createEntries());
    SqlParameterList v = new SqlParameterList();
    ArrayList<AbstractUpdateCommand> conds = new ArrayList();
    if (catalog != null) {
      conds.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef("@CatalogName")));
      v.add(new SqlParameter("CatalogName", catalog));
    } 
    if (schema != null) {
      conds.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef("@SchemaName")));
      v.add(new SqlParameter("SchemaName", schema));
    } 
    if (name != null) {
      conds.add(new ComparisonCondition(new NamedColumn("ProcedureName"), CompareOp.EQUAL, new NamedValueRef("@ProcedureName")));
      v.add(new SqlParameter("ProcedureName", name));
    } 
    // With catalog 'c', schema null and name 'p', the filter is CatalogName = @CatalogName AND
    // ProcedureName = @ProcedureName with two parameter values; with all three arguments null, no
    // filter is attached.
    if (conds.size() > 0) {
      select.attachFallback(SqlTypes.combineChain(conds, LogicalOp.And));
    }

    select.setRows(this.procedureQuery.getRows());
    return new PreparedQuery(new SqlStatement(select), collectFilter(select, v));
  }

  public PreparedQuery selectProcedureParameters(String catalog, String schema, String name) {
    DeleteStatement delete = new DeleteStatement(null);
    delete.setRoot(this.parameterQuery.getRoot());
    List<AbstractUpdateCommand> conds = new ArrayList();
    // The template's own condition is always the first term, so the AND chain is attached even
    // when no argument is given.
    conds.add(this.parameterQuery.getCondition());
    if (catalog != null) {
      // Values are embedded as string literals rather than named parameters, which is why an empty
      // parameter list is returned.
      conds.add(new ComparisonCondition(new NamedColumn("CatalogName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, catalog)));
    }
    
    if (schema != null) {
      conds.add(new ComparisonCondition(new NamedColumn("SchemaName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, schema)));
    }
    
    if (name != null) {
      conds.add(new ComparisonCondition(new NamedColumn("ProcedureName"), CompareOp.EQUAL, new NamedValueRef(ValueType.STRING, name)));
    }
    
    delete.attachFallback(SqlTypes.combineChain(conds, LogicalOp.And));
    return new PreparedQuery(new SqlStatement(delete), new SqlParameterList());
  }

  public SqlStatement newLookupQuery() {
    return new SqlStatement(this.columnsQuery);
  }
  
  public ProcedureColumn[] readParameters(ResultRowCursor reader) throws Exception {
    ColumnIndexResolver list = new ColumnIndexResolver();
    JsonConverter converter = new JsonConverter();
    boolean foundRow = true;
    while (reader.isAfterLast()) {
      if (foundRow) {
        // Only the first row's CreateTime, read as a TIMESTAMP, is passed to checkExpired.
        checkExpired(reader.getValueAt(16, Types.TIMESTAMP));
        foundRow = false;
      } 
      
      int ordinal = getIntOption(reader, 0, 0);
      String id = getStringOption(reader, 1, null);
      String catalogName = getStringOption(reader, 2, null);
      String schemaName = getStringOption(reader, 3, null);
      String procedureName = getStringOption(reader, 4, null);
      String parameterName = getStringOption(reader, 5, null);
      int paramType = getIntOption(reader, 6, 0);
      // Missing values fall back to defaults: type 12, size and precision 255, scale 0, nullable
      // true and required false.
      int type = getIntOption(reader, 7, 12);
      int size = getIntOption(reader, 8, 255);
      int precision = getIntOption(reader, 9, 255);
      int scale = getIntOption(reader, 10, 0);
      boolean nullable = getBooleanOption(reader, 11, true);
      boolean required = getBooleanOption(reader, 12, false);
      String typeName = getStringOption(reader, 13, null);
      String description = getStringOption(reader, 14, null);
      String extraInfo = getStringOption(reader, 15, null);
      // ExtraInfo is parsed as JSON before the column is built.
      list.addColumn(new ProcedureColumn(ordinal, id, catalogName, schemaName, procedureName, parameterName, paramType, type, size, precision, scale, nullable, required, typeName, description, converter.parse(extraInfo)));
    } 

    return list.getColumns();
  }
}
