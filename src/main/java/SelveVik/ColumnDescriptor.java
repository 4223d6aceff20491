package SelveVik;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

public class ColumnDescriptor implements StringLookup {
    public ColumnDescriptor(String columnName, String namespace) {
        this(-1, "", "", "", "", columnName, namespace, 12, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    public ColumnDescriptor(String columnName, int dataType, int dataSize) {
        this(-1, "", "", "", "", columnName, null, dataType, dataSize, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    public ColumnDescriptor(int rowOrdinal, String catalog0, String schema0, String table0, String columnName0, int dataType0, int dataSize0) {
        this(rowOrdinal, catalog0, schema0, table0, "", columnName0, null, dataType0, dataSize0, 0, 0, false, false, false, true, true, false, false, null, null, null);
    }

    public ColumnDescriptor(String catalog0, String schema0, String table0, String columnName0, int dataType0, int dataSize0) {
        this(-1, catalog0, schema0, table0, "", columnName0, null, dataType0, dataSize0, 0, 0, false, false, false, true, true, false, false,  null, null, null);
    }
    
    public ColumnDescriptor(int ordinal0, ColumnDescriptor source) {
    	this(ordinal0, source.catalog, source.schema, source.table, null, source.columnName, null, source.dataType, source.size, source.columnSize, source.precision, source.scale, source.flags, source.remarks, source.defaultValue, source.extras);
	} 

    @SuppressWarnings("rawtypes")
	public ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String columnName0, int dataType0, int dataSize0, int precision0, int scale0, boolean isDbGenerated0, boolean isOwnedByDb0, boolean isHidden0, boolean isNullable0, boolean isReadonly0, boolean isKey0, boolean isAutoIncrement0, String remarks0, String defaultValue0, Hashtable ext) {
		this(ordinal0, catalog0, schema0, table0, table0, columnName0, columnName0, dataType0, dataSize0, precision0, scale0, isDbGenerated0, isOwnedByDb0, isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0, remarks0, defaultValue0, ext);
	}

    @SuppressWarnings("rawtypes")
	public ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String columnName0, String namespace0, String prefix0, int dataType0, int dataSize0, int precision0, int scale0, boolean isDbGenerated0, boolean isOwnedByDb0, boolean isHidden0, boolean isNullable0, boolean isReadonly0, boolean isKey0, boolean isAutoIncrement0, String remarks0, String defaultValue0, Hashtable ext) {
		this(ordinal0, catalog0, schema0, table0, columnName0, namespace0, prefix0, dataType0, 0, dataSize0, precision0, scale0, isDbGenerated0, isOwnedByDb0, isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0, remarks0, defaultValue0, ext);
	}

    @SuppressWarnings("rawtypes")
    public ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String columnName0, String namespace0, String prefix0, int dataType0, int size2, int columnSize0, int precision0, int scale0, boolean isDbGenerated0, boolean isOwnedByDb0, boolean isHidden0, boolean isNullable0, boolean isReadonly0, boolean isKey0, boolean isAutoIncrement0, String remarks0, String defaultValue0, Hashtable ext0) {
		this(ordinal0, catalog0, schema0, table0, columnName0, namespace0, prefix0, dataType0, size2, columnSize0, precision0, scale0, NameValueUtil.packFlags(isDbGenerated0, isOwnedByDb0, isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0), remarks0, defaultValue0, NameValueUtil.merge(null, ext0));
	}

    public ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String columnName0, int dataType0, int size2, int columnSize0, int precision0, int scale0, boolean isDbGenerated0, boolean isOwnedByDb0, boolean isHidden0, boolean isNullable0, boolean isReadonly0, boolean isKey0, boolean isAutoIncrement0, String remarks0, String defaultValue0, List<String> extras0) {
		this(ordinal0, catalog0, schema0, table0, null, columnName0, null, dataType0, size2, columnSize0, precision0, scale0, NameValueUtil.packFlags(isDbGenerated0, isOwnedByDb0, isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0), remarks0, defaultValue0, extras0);
	}

    /**
     * A result column described the ResultSetMetaData way (QueryResolver re-tags nested query
     * columns so): auto-increment, case sensitive, currency, signed, searchable, writable and
     * definitely writable. Case sensitivity, currency, sign and searchability follow from the
     * data type here, so only auto-increment, nullability and writability are kept.
     */
    public ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String columnName0, String namespace0, String prefix0, int dataType0, int size2, int columnSize0, int precision0, int scale0, boolean autoIncrement0, boolean caseSensitive0, boolean currency0, boolean signed0, boolean searchable0, boolean writable0, boolean definitelyWritable0, List<String> extras0) {
		this(ordinal0, catalog0, schema0, table0, namespace0, columnName0, prefix0, dataType0, size2, columnSize0, precision0, scale0, NameValueUtil.packFlags(false, false, false, scale0 == java.sql.ResultSetMetaData.columnNullable, !writable0, false, autoIncrement0), null, null, extras0);
	}

    /**
      * @param ordinal0 the column ordinal
      * @param catalog0 the catalog name
      * @param schema0 the schema name
      * @param table0 the table name
      * @param namespace0 not stored
      * @param columnName0 the column name
      * @param prefix0 not stored
      * @param dataType0 the data type
      * @param size2 the size; 0 becomes 1 for data types -2 and -3
      * @param columnSize0 the column size
      * @param precision0 the precision
      * @param scale0 the scale
      * @param flags0 the packed boolean properties
      * @param remarks0 any remarks on the field
      * @param defaultValue0 any default value 
      * @param extras0 extended name/value data
      */
    protected ColumnDescriptor(int ordinal0, String catalog0, String schema0, String table0, String namespace0, String columnName0, String prefix0, int dataType0, int size2, int columnSize0, int precision0, int scale0, byte flags0, String remarks0, String defaultValue0, List<String> extras0) {
    	this.ordinal = ordinal0;
        this.catalog = catalog0;
        this.schema = schema0;
        this.table = table0;
        this.columnName = columnName0;
        this.dataType = dataType0;
        if ((this.dataType == Types.BINARY || this.dataType == Types.VARBINARY) && (size2 == 0)){
        	this.size = 1;
        } else {
        	this.size = size2;
        }
        this.columnSize = columnSize0;
        this.precision = precision0;
        this.scale = scale0;
        this.flags = flags0;
        this.remarks = remarks0;
        this.defaultValue = defaultValue0;
        this.extras = extras0;
	}


    public static ColumnDescriptor derive(ColumnDescriptor source, int ordinal0, String catalog0, String schema0, String table0, String columnName0, String namespace0, String prefix0, int dataType0, int size2, int columnSize0, int precision0, int scale0, boolean isDbGenerated0, boolean isOwnedByDb0, boolean isHidden0, boolean isNullable0, boolean isReadonly0, boolean isKey0, boolean isAutoIncrement0, String remarks0, String defaultValue0) {
    	return new ColumnDescriptor(ordinal0, catalog0, schema0, table0, columnName0, namespace0, prefix0, dataType0, size2, columnSize0, precision0, scale0, NameValueUtil.packFlags(isDbGenerated0, isOwnedByDb0, isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0), remarks0, defaultValue0, source.extras);
	}

    /**
     * A copy described the row-transfer way (TableSchemaSync): names, the type with its name, size,
     * precision and scale, then default value, auto-increment, unique, nullable, read-only, key,
     * remarks, hidden and the name/value properties. The source table and alias are not stored (the
     * column keeps its own name); database generation and ownership come from source.
     */
    public static ColumnDescriptor derive(ColumnDescriptor source, int ordinal0, String catalog0, String schema0, String table0, String sourceTable0, String columnName0, String alias0, int dataType0, String typeName0, int size0, int precision0, int scale0, String defaultValue0, boolean isAutoIncrement0, boolean isUnique0, boolean isNullable0, boolean isReadonly0, boolean isKey0, String remarks0, boolean isHidden0, List<String> properties0) {
    	Hashtable<String, String> ext = new Hashtable<String, String>();
    	if (typeName0 != null)
    		ext.put("SystemDataType", typeName0);
    	ext.put("IsUnique", String.valueOf(isUnique0));
    	return new ColumnDescriptor(ordinal0, catalog0, schema0, table0, null, columnName0, null, dataType0, source.size, size0, precision0, scale0, NameValueUtil.packFlags(source.isDbGenerated(), source.isOwnedByDb(), isHidden0, isNullable0, isReadonly0, isKey0, isAutoIncrement0), remarks0, defaultValue0, NameValueUtil.merge(properties0, ext));
	}

    /**
     * A copy under other names described the ResultSetMetaData way (UserDefinedViewBase): the view's
     * catalog, schema and table, the source table and alias (not stored), the type, then
     * auto-increment, case sensitive, searchable, signed, read-only and writable. Case sensitivity,
     * searchability, sign and writability follow from the type and read-only here, and the type
     * name from the properties, so the other flags and the properties come from source.
     */
    public static ColumnDescriptor copyWith(ColumnDescriptor source, int ordinal0, String catalog0, String schema0, String table0, String sourceTable0, String columnName0, String alias0, int dataType0, int size2, int columnSize0, int precision0, int scale0, boolean autoIncrement0, boolean caseSensitive0, boolean searchable0, boolean signed0, boolean readOnly0, boolean writable0, String typeName0, String remarks0, String defaultValue0) {
    	return new ColumnDescriptor(ordinal0, catalog0, schema0, table0, null, columnName0, null, dataType0, size2, columnSize0, precision0, scale0, NameValueUtil.packFlags(source.isDbGenerated(), source.isOwnedByDb(), (source.flags & 1) != 0, source.isNullable(), readOnly0, source.isPrimaryKey(), autoIncrement0), remarks0, defaultValue0, source.extras);
    }

    /** A copy with another ordinal and names; the rest as in source. */
    public static ColumnDescriptor withNames(ColumnDescriptor source, int ordinal0, String catalog0, String schema0, String table0, String columnName0) {
    	return new ColumnDescriptor(ordinal0, catalog0, schema0, table0, null, columnName0, null, source.dataType, source.size, source.columnSize, source.precision, source.scale, source.flags, source.remarks, source.defaultValue, source.extras);
	}

    @SuppressWarnings("rawtypes")
	public static ColumnDescriptor withExtensions(ColumnDescriptor source, Hashtable ext) {
    	return new ColumnDescriptor(source.ordinal, source.catalog, source.schema, source.table, null, source.columnName, null, source.dataType, source.size, source.columnSize, source.precision, source.scale, source.flags, source.remarks, source.defaultValue, NameValueUtil.merge(source.extras, ext));
	}

	/**
	 * Returns a copy; with bit 1 of dataFormat set the names are upper-cased,
	 * otherwise (for a non-zero dataFormat) they are left out.
	 */
	public static ColumnDescriptor normalize(ColumnDescriptor source,int dataFormat) {
		if (source == null) {
			return null;
		}
		if (dataFormat == 0) {
			return source.copy();
		}
		String catalog = null;
		String schema = null;
		String table = null;
		String name = null;		
        if ((dataFormat & 1) > 0) {
        	catalog = source.getCatalog();
        	schema = source.getSchema();
        	table = source.getTable();
        	name = source.getColumnName();
        	
        	if (catalog != null) {
        		catalog = catalog.toUpperCase();
        	}
        	if (schema != null) {
            	schema = schema.toUpperCase();
        	}
        	if (table != null) {
        		table = table.toUpperCase();
        	}
        	if (name != null) {
            	name = name.toUpperCase();
        	}
        } 
        return new ColumnDescriptor(source.ordinal, catalog, schema, table, null, name, null, source.dataType, source.size, source.columnSize, source.precision, source.scale, source.flags, source.remarks, source.defaultValue, source.extras);
	}
    
    public int getOrdinal() {return this.ordinal;}

    public String getCatalog() {return this.catalog;}

    public String getSchema() {return this.schema;}

    public String getTable() {return this.table;}

    public String getNamespace() {return null;}

    public String getColumnName() {return this.columnName;}

    public String getPrefix() {return null;}

    /** A plain column is read and shown under its own name; ResultColumnInfo keeps separate names. */
    public String getSourceName() {return this.columnName;}

    public String getDisplayName() {return this.columnName;}

    public int getDataType() {return this.dataType;}

    public int getSize() {return this.size;}

    public int getColumnSize() {return this.columnSize;}

    public int getPrecision() {return this.precision;}

    public int getScale() {return this.scale;}

    public String getSystemDataType() {
    	String rc = null;
    	if (this.extras != null) {
    		rc = lookup("SystemDataType"); 
    	}
    	return rc;
    }

    public boolean isReadonly() {return ((this.flags & 4) != 0);}

    public boolean isConstrained() {return ((this.flags & 64) != 0);}

    /*
     * The seven packed booleans are, in constructor order, those of the cached column table (see
     * ColumnsTableDefinition): IsDbGenerated, IsOwnedByDB, IsHidden, IsNullable, IsReadonly, IsKey,
     * IsAutoIncrement; packFlags stores them at 0x20, 0x40, 0x01, 0x02, 0x04, 0x08, 0x10.
     */
    public boolean isDbGenerated() {return ((this.flags & 32) != 0);}

    public boolean isOwnedByDb() {return ((this.flags & 64) != 0);}

    /** The key flag: IsKey, the sixth packed boolean. */
    public boolean isPrimaryKey() {return ((this.flags & 8) != 0);}

    public boolean isNullable() {return ((this.flags & 2) != 0);}

    public boolean isAutoIncrementable() {return ((this.flags & 16) != 0);}

    public boolean isAutoIncrement() {return isAutoIncrementable();}

    // Case sensitivity, searchability and sign are not packed: they follow from the data type.
    public boolean isCaseSensitive() {return switch (this.dataType) { case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> true; default -> false; };}

    public boolean isSearchable() {return switch (this.dataType) { case Types.BLOB, Types.CLOB, Types.NCLOB, Types.LONGVARBINARY, Types.JAVA_OBJECT, Types.STRUCT -> false; default -> true; };}

    public boolean isSigned() {return switch (this.dataType) { case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> true; default -> false; };}

	public String getRemarks() {return this.remarks;}

	public String getDefaultValue() {return this.defaultValue;}

    // Other names the callers use for the names, type and sizes.

    public String getName() {return getColumnName();}

    public String getTableName() {return getTable();}

    public String getSchemaName() {return getSchema();}

    public String getCatalogName() {return getCatalog();}

    /** The label of a result column: its display name. */
    public String getColumnLabel() {return getDisplayName();}

    public String getLabel() {return getDisplayName();}

    public String getAlias() {return getDisplayName();}

    public int getColumnType() {return getDataType();}

    public int getSqlType() {return getDataType();}

    public int getType() {return getDataType();}

    // size is 0 or -1 for most sources; getLength copies it.
    public int getLength() {return getSize();}

    public String getDescription() {return getRemarks();}

    public String getAttribute(String name) {return lookup(name);}

    public boolean isReadOnly() {return isReadonly();}

    /** JDBC's isWritable: the column is not read-only. */
    public boolean isWritable() {return !isReadonly();}

    /** A write will succeed: writable, and the database neither generates nor auto-increments it. */
    public boolean isDefinitelyWritable() {return isWritable() && !isDbGenerated() && !isAutoIncrementable();}

    /** A cash value: the source system types it as money or currency. */
    public boolean isCurrency() {
        String t = getSystemDataType();
        return t != null && (t.equalsIgnoreCase("money") || t.equalsIgnoreCase("smallmoney") || t.equalsIgnoreCase("currency"));
    }

    public boolean isKey() {return isPrimaryKey();}

    /** The source system's type name, else the JDBC name of the data type. */
    public String getTypeName() {
        String t = getSystemDataType();
        if (t != null) return t;
        try {return java.sql.JDBCType.valueOf(this.dataType).getName();} catch (IllegalArgumentException e) {return null;}
    }

    /** The References property: "table.column", or a table alone. */
    public String getReferences() {return getProperty("References");}

    /** The IsPseudoColumn property (FilteredRowSet reads it the same way). */
    public boolean isPseudoColumn() {return StringUtil.parseBoolean(getProperty("IsPseudoColumn"), false);}

    /** The table the column belongs to, which qualified references name. */
    public String getOwnerName() {return getTable();}

    public String getBaseCatalogName() {return getCatalog();}

    public String getBaseSchemaName() {return getSchema();}

    public String getColumnTypeName() {return getTypeName();}

    public boolean hasReferences() {return !StringUtil.isEmpty(getReferences());}

    public boolean getReadOnly() {return isReadOnly();}

    /** Large objects: the data type holds a stream rather than a bounded value. */
    public boolean isLob() {return switch (this.dataType) { case Types.BLOB, Types.CLOB, Types.NCLOB, Types.LONGVARBINARY, Types.LONGVARCHAR, Types.LONGNVARCHAR -> true; default -> false; };}

    public String getReferencedTable() {
        String r = getReferences();
        if (StringUtil.isEmpty(r)) return null;
        int dot = r.lastIndexOf('.');
        return dot < 0 ? r : r.substring(0, dot);
    }

    public String getReferencedColumn() {
        String r = getReferences();
        if (StringUtil.isEmpty(r)) return null;
        int dot = r.lastIndexOf('.');
        return dot < 0 ? null : r.substring(dot + 1);
    }

    public boolean isKeyColumn() {return isPrimaryKey();}

    // No column is exempt from the trial row limit (TrialLimitedResultSet).
    public boolean isUnrestricted() {return false;}

    public String getColumnAlias() {return getDisplayName();}

    public String getBaseColumnName() {return getSourceName();}

    /** The name the column is read under in its source (ResultColumnInfo's sourceName). */
    public String getTableAlias() {return getSourceName();}

    public String getBaseTableName() {return getTable();}

    public int getColumnIndex() {return getOrdinal();}

    public int getIndex() {return getOrdinal();}

    /** The table the column was read from. */
    public String getSourceTable() {return getTable();}

    /** Whether the column holds unique values (its IsUnique property). */
    public boolean isUnique() {return StringUtil.parseBoolean(getProperty("IsUnique"), false);}

    /** Whether the source keeps an index on the column (its IsIndexed property). */
    public boolean isIndexed() {return StringUtil.parseBoolean(getProperty("IsIndexed"), false);}

    /** The name of the index on the column (its IndexName property), or null. */
    public String getIndexName() {return getProperty("IndexName");}

    /** The name/value properties (SystemDataType, IsUnique...) as a flat list of pairs. */
    public List<String> getProperties() {return this.extras;}

    /** A hidden column has its IsHidden flag or its IsHidden property set. */
    public boolean isHidden() {return ((this.flags & 1) != 0) || !isVisible();}

	public ColumnDescriptor copy() {
		return new ColumnDescriptor(this.ordinal, this.catalog, this.schema, this.table, null, this.columnName, null, this.dataType, this.size, this.columnSize, this.precision, this.scale, this.flags, this.remarks, this.defaultValue, this.extras);
	}

    List<String> getExtras() {
        return this.extras;
    }
	
    protected final int ordinal;
    protected final String catalog;
    protected final String schema;
    protected final String table;
    protected final String columnName;
    protected final int dataType;
    protected final int size;
    protected final int columnSize;
    
    protected final int precision;
    protected final int scale;
    protected final byte flags;
    protected final String remarks;
    protected final String defaultValue;
    protected final List<String> extras;

	@Override
	public String lookup(String s) {
		return NameValueUtil.valueOf(extras, s); 
	}

    public String getProperty(String s) {
		return lookup(s);
	}

    public String getExtra(String s) {
		return lookup(s);
	}

    /**
     * A column is visible unless its IsHidden property is true.
     */
    public boolean isVisible() {
		return !StringUtil.parseBoolean(getProperty("IsHidden"), false);
	}

    @Override 
    public String[] listKeys() {
    	return NameValueUtil.toArray(this.extras); 
    }

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
