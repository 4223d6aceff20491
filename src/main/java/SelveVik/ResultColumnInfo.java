/*
 * Column metadata that adds a source name and a display name to ColumnDescriptor, keeping both in
 * its own fields. Instances come from a full constructor, from one that maps the row-transfer
 * shape onto it, and from a private one that takes the packed flags. The factories fromBase,
 * withIndex and copyNormalized and the copy method all build through that private constructor, so
 * a source column's flags carry over unchanged.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.List;

/**
 * Holds metadata for a single column in query results (name, type, size, etc.).
 */
public class ResultColumnInfo extends ColumnDescriptor {
  /**
   * The getter overrides return these fields; the private constructor keeps the names here and
   * passes null in two of the superclass's name arguments.
   */
  private String sourceName;
  private String displayName;

  public ResultColumnInfo(int aIndex, String aCatalogName, String aSchemaName, String aTableName, String sourceName, String columnName, String displayName, int aJavaType, int aSize, int aColumnSize, int aPrecision,
      int aScale, boolean aIsDbGenerated, boolean aIsOwnedByDb, boolean aIsHidden, boolean aIsNullable, boolean aIsReadOnly, boolean aIsKey, boolean aIsAutoIncrement, String aRemarks, String aDefVal, List<String> aTypeAttributes) {
    super(aIndex, aCatalogName, aSchemaName, aTableName, columnName, aJavaType, aSize, aColumnSize, aPrecision, aScale, aIsDbGenerated, aIsOwnedByDb, aIsHidden, aIsNullable, aIsReadOnly, aIsKey, aIsAutoIncrement, aRemarks, aDefVal, aTypeAttributes);
    this.sourceName = sourceName;
    this.displayName = displayName;
  }

  /**
   * A column described the row-transfer way (as ColumnDescriptor.derive): the names, the type with its
   * name, size, precision and scale, the flags, default value, remarks, ordinal and name/value
   * properties. The type name and uniqueness are kept as properties; the base column name stands
   * in for a missing source name.
   */
  public ResultColumnInfo(String columnName, String aCatalogName, String aSchemaName, String aTableName, String sourceName, String baseColumnName, String displayName, int aJavaType, String typeName, int columnSize, int precision, int scale,
      boolean aIsNullable, boolean aIsAutoIncrement, boolean aIsReadOnly, boolean aIsKey, boolean aIsUnique, boolean aIsHidden, String aDefVal, String aRemarks, int aIndex, List<String> properties) {
    // Size is fixed at 0 and the db-generated and owned-by-db flags at false; the type properties
    // are merged into the given properties list.
    this(aIndex, aCatalogName, aSchemaName, aTableName, sourceName != null ? sourceName : baseColumnName, columnName, displayName, aJavaType, 0, columnSize, precision, scale,
        false, false, aIsHidden, aIsNullable, aIsReadOnly, aIsKey, aIsAutoIncrement, aRemarks, aDefVal, NameValueUtil.merge(properties, typeProperties(typeName, aIsUnique)));
  }

  /**
   * SystemDataType is set only for a non-null type name, while IsUnique is always set: VARCHAR
   * with unique false gives SystemDataType=VARCHAR and IsUnique=false.
   */
  private static Hashtable<String, String> typeProperties(String typeName, boolean unique) {
    Hashtable<String, String> ext = new Hashtable<String, String>();
    if (typeName != null)
      ext.put("SystemDataType", typeName);
    ext.put("IsUnique", String.valueOf(unique));
    return ext;
  }

  /**
   * Keeps the packed flags of a source column as they are.
   */
  private ResultColumnInfo(int aIndex, String aCatalogName, String aSchemaName, String aTableName, String sourceName, String columnName, String displayName, int aJavaType, int aSize, int aColumnSize, int aPrecision,
      int aScale, byte aFlags, String aRemarks, String aDefVal, List<String> aTypeAttributes) {
    super(aIndex, aCatalogName, aSchemaName, aTableName, null, columnName, null, aJavaType, aSize, aColumnSize, aPrecision, aScale, aFlags, aRemarks, aDefVal, aTypeAttributes);
    this.sourceName = sourceName;
    this.displayName = displayName;
  }

  /**
   * Catalog, schema, type, sizes, flags, remarks and default come from aBase, but the table and
   * the three names come from the arguments; properties come from NameValueUtil.toPairs(aBase).
   */
  public static ResultColumnInfo fromBase(int aIndex, String aTableName, String sourceName, String columnName, String displayName, ColumnDescriptor aBase) {
    ResultColumnInfo result = new ResultColumnInfo(aIndex, aBase.getCatalog(), aBase.getSchema(), aTableName, sourceName, columnName, displayName, aBase.getDataType(), aBase.getSize(), aBase.getColumnSize(), aBase.getPrecision(),
        aBase.getScale(), aBase.flags, aBase.getRemarks(), aBase.getDefaultValue(), NameValueUtil.toPairs(aBase));
    return result;
  }

  /**
   * Yields the same column under a new ordinal, with everything else read from aBase through its
   * getters.
   */
  public static ResultColumnInfo withIndex(int aIndex, ResultColumnInfo aBase) {
    ResultColumnInfo result = new ResultColumnInfo(aIndex, aBase.getCatalog(), aBase.getSchema(), aBase.getTable(), aBase.getSourceName(), aBase.getColumnName(), aBase.getDisplayName(), aBase.getDataType(), aBase.getSize()
        , aBase.getColumnSize(), aBase.getPrecision(), aBase.getScale(), aBase.flags, aBase.getRemarks(), aBase.getDefaultValue(), NameValueUtil.toPairs(aBase));
    return result;
  }

  /**
   * Null gives null and flags 0 gives a plain copy. Only bit 1 is read: with it, the six names are
   * upper-cased where non-null; for any other non-zero flags, such as 2, all six names are null in
   * the result. Types, sizes, flags, remarks, default and extras carry over.
   */
  public static ResultColumnInfo copyNormalized(ResultColumnInfo aSource, int flags) {
    if (aSource == null)
      return null;

    if (flags == 0)
      return (ResultColumnInfo)aSource.copy();

    String catalog = null;
    String schema = null;
    String table = null;
    String sourceName = null;
    String columnName = null;
    String displayName = null;
    // bit 1: upper-case all object names
    if ((flags & 1) > 0) {
      catalog = aSource.getCatalog();
      schema = aSource.getSchema();
      table = aSource.getTable();
      sourceName = aSource.getSourceName();
      columnName = aSource.getColumnName();
      displayName = aSource.getDisplayName();
      if (catalog != null)
        catalog = catalog.toUpperCase();
      if (schema != null)
        schema = schema.toUpperCase();
      if (table != null)
        table = table.toUpperCase();
      if (sourceName != null)
        sourceName = sourceName.toUpperCase();
      if (columnName != null)
        columnName = columnName.toUpperCase();
      if (displayName != null)
        displayName = displayName.toUpperCase();
    }

    ResultColumnInfo result = new ResultColumnInfo(
          aSource.ordinal,
          catalog, schema, table, sourceName, columnName, displayName,
          aSource.dataType, aSource.size,
          aSource.columnSize, aSource.precision, aSource.scale,
          aSource.flags, aSource.remarks, aSource.defaultValue, aSource.extras);

    return result;
  }

  @Override
  public String getSourceName() {
    return sourceName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Builds through the private constructor from the inherited fields, so the packed flags are kept
   * as they are.
   */
  @Override
  public ColumnDescriptor copy() {
    ResultColumnInfo result = new ResultColumnInfo(
          ordinal, catalog, schema, table, sourceName, columnName, displayName,
          dataType, size,
          columnSize, precision, scale,
          flags, remarks, defaultValue, extras);
    return result;
  }

  /**
   * Uses copy rather than Object.clone, so the result is a new instance built field by field.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}
