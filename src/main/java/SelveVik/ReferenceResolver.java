/*
 * Turns the rows of an INSERT, or the results of a subquery, into rows of string values and stores
 * each one through registry.compile as a Vector laid out in the registry's column order.
 * initBinders must run before executeBatch, because bindValue reads the binders array that
 * initBinders allocates. executeBatch binds literal values through per-column formatters and binds
 * parameter markers from a parameter list; countRows copies a subquery's result set column by
 * column. The connection supplies the locale, date formats and converters used throughout.
 */
package SelveVik;

import java.io.InputStream;
import java.sql.Types;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

class ReferenceResolver {

  private final CacheConnectionBase connection;
  private final ColumnIndexMap registry;
  private final Locale locale;
  private ColumnValueFormatter[] binders;

  public ReferenceResolver(CacheConnectionBase connection, ColumnIndexMap registry) throws CodedException2 {
    this.connection = connection;
    this.registry = registry;

    locale = this.connection.getConnectionSettings().getLocale();
  }
  
  public void initBinders(CloneableList<NamedTypeBase> columns, ColumnDescriptor[] meta) throws CodedException2 {
    int count = columns.size();
    // One slot per column, left null unless a formatter is chosen below; a null slot makes
    // bindValue fall back to default literal formatting, as does a null meta.
    this.binders = new ColumnValueFormatter[count];

    if (meta == null) {
      return;
    }
    
    DatabaseValueConverter fmtSettings = this.connection.getDefaultConverter().copy();
    fmtSettings.setInvariantDecimalString(true);
    {
      DateFormatSpec jsettings = this.connection.getDateFormatSpec();
      fmtSettings.setDateTimeFormat(jsettings.pattern);
      if (!StringUtil.isEmpty(jsettings.datePattern)) {
        fmtSettings.setDateFormat(jsettings.datePattern);
      }
      if (!StringUtil.isEmpty(jsettings.timestampPattern)) {
        // A non-empty timestamp pattern replaces the datetime pattern set just above: with pattern
        // P and timestampPattern T, the converter ends with T.
        fmtSettings.setDateTimeFormat(jsettings.timestampPattern);
      }
    }
      
    // the source's formats (fromServerSettings) and the client's (fromClientSettings)
    DatabaseValueConverter fmtSettings1 = this.connection.getLocalConverter().copy();
    fmtSettings1.setInvariantDecimalString(true);

    DatabaseValueConverter locFmtSettings = this.connection.getMetadataConverter().copy();
    locFmtSettings.setInvariantDecimalString(true);

    ColumnList columnMeta = new ColumnList(meta);
    for (int i = 0; i < count; ++i) {
      NamedTypeBase col = columns.get(i);

      if (isParameter(col)) {
        // parameter markers are bound separately.
        continue;
      }

      // check the type of parameter before binding.
      // currently we only handle these cases, the default case is to encode the parameter to string.
      if (col.getExpression().getValue().getValue() instanceof String &&
          columnMeta.indexOfKey(col.getName()) >= 0
          ) {
        ColumnDescriptor column = columnMeta.getColumn(col.getName());
        int type = column.getDataType();
        switch (type) {
          case Types.DECIMAL:
          case Types.DOUBLE:
          case Types.FLOAT:
          case Types.TIMESTAMP:
          case Types.DATE:
          case Types.TIME:
            // Only these six SQL types get a formatter, built from the three converter copies and
            // the column's type name; other types keep a null slot.
            binders[i] = new ColumnValueFormatter(fmtSettings, fmtSettings1, locFmtSettings, type, column.getTypeName());
            break;
        }
      }
    }
  }

  public int executeBatch(
      CloneableList<NamedTypeBase> columns,
      CloneableList<AbstractNode[]> values,
      SqlParameterList parameters) throws Exception {
    DateFormatSpec jsettings = this.connection.getDateFormatSpec();
    int jsettingFlags = BulkQueryHelper.buildBatchFlags(this.connection, 1);

    int resultCount = 0;
    {
      int colCount = this.registry.size();
      // parameter markers are numbered across all rows.
      int paramIndex = 0;
      // add row for each value arrays.
      Iterator<AbstractNode[]> itRowValues = values.iterator();
      while (itRowValues.hasNext()) {
        AbstractNode[] rowValues = itRowValues.next();

        Vector allColValues = new Vector(colCount);
        // setSize fills the row with nulls up to the registry width, so registry columns that this
        // INSERT does not name stay null.
        allColValues.setSize(colCount);

        for (int i = 0; i < columns.size(); i++) {
          NamedTypeBase col = columns.get(i);
          
          Object value = null;
          if (isParameter(col)) {
            // Markers draw from one counter across all rows: two rows of two markers consume
            // parameters 0 to 3, and running out throws before the row is compiled.
            if (paramIndex >= parameters.size()) {
              throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", ((NamedValueRef)col.getExpression()).getLabel());
            }
            SqlParameter param = parameters.get(paramIndex);
            ++paramIndex;
            if (param == null) {
              throw ErrorBuilder.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", ((NamedValueRef)col.getExpression()).getLabel());
            }
            Object oParamValue = param.getValue();
            // Streams are passed through as they are; every other parameter value is formatted to
            // text with the connection's date settings and locale.
            if (oParamValue instanceof InputStream) {
              value = oParamValue;
            } else {
              value = TypedValue.format(oParamValue, null, jsettings, locale);
            }
          } else {
            // rowValues is indexed by column position, so each row needs a value at every literal
            // column's index.
            TypedValue colValue = rowValues[i].getValue();
            value = bindValue(colValue, i);
          }

          int target = registry.indexOf(col.getName());
          // A column the registry does not know (indexOf gives -1) is dropped silently.
          if (target != -1) {
            allColValues.set(target, BulkQueryHelper.applyNullEmptyFlags(value, jsettingFlags));
          }
        }

        // insert the row into collection.
        this.registry.compile(allColValues);
        ++resultCount;
      }
    }
    return resultCount;
  }

  public int countRows(BoundedRowSet subselect, SqlParameterList params) throws Exception {
    int rowCount = 0;

    // get all the items and insert each row into the registry.
    ResultRowCursor items = new StatementBuilder().resolveRef(this.connection, new SqlStatement(subselect)).execute(params);
    try {
      // The cursor is advanced with moveToPrevious until it returns false; the finally block
      // closes it even when a row fails.
      while (items.moveToPrevious()) {
        // get the column values.
        CloneableList columns = expandColumns(subselect);
        if (columns.size() != this.registry.size()) {
          throw ErrorBuilder.create(ErrorCategory.STMT, "The query column count doesn't match the column count in the #TEMP table");
        }

        Vector row = new Vector(this.registry.size());
        row.setSize(this.registry.size());

        for (int j = 0; j < columns.size(); j++) {
          // Values are copied by position and read as VARCHAR, so column j of the result fills
          // registry column j.
          Object colValue = items.getValueAt(j, Types.VARCHAR);
          row.set(j, (String)colValue);
        }

        this.registry.compile(row);

        ++rowCount;
      }
    } finally {
      items.close();
    }

    return rowCount;
  }

  /**
   * A column whose value is a parameter marker (a labelled value), as CachingConnection tells them
   * apart when it binds an INSERT.
   */
  private static boolean isParameter(NamedTypeBase col) {
    return col.getExpression() instanceof NamedValueRef && ((NamedValueRef) col.getExpression()).hasLabel();
  }

  /**
   * A NULL value gives null; a String with a binder is formatted as a number when typed NUMBER and
   * as text otherwise, so a string on a DATE column goes through formatText; anything else uses
   * asString with the locale.
   */
  private String bindValue(TypedValue val, int index) throws Exception {
    Object value = val.getValue();
    ValueType type = val.getValueType();

    String result = null;
    if (type == ValueType.NULL) {
      return null;
    } else if (value instanceof String &&
               this.binders[index] != null) {
      // format the string through the column's binder.
      if (type == ValueType.NUMBER) {
        result = this.binders[index].formatNumber((String)value);
      } else {
        result = this.binders[index].formatText((String)value);
      }
    } else {
      // use the default literal formatting.
      result = val.asString(null, locale);
    }
    return result;
  }

  private CloneableList<NamedTypeBase> expandColumns(BoundedRowSet subselect)
      throws Exception {
    CloneableList<NamedTypeBase> columnList =
      new CloneableList<NamedTypeBase>();

    CloneableList projectionColumns = subselect.getColumns();
    for (int i = 0; i < projectionColumns.size(); i++) {
      NamedTypeBase col = (NamedTypeBase)projectionColumns.get(i);
      // A NotNullCriteria entry stands for all columns and is replaced by one NamedColumn per
      // metadata column, taken from the registry for temp-table names and from the connection's
      // column lookup otherwise.
      if (col instanceof NotNullCriteria) {
        // expand the column list.
        ColumnDescriptor[] metaColumns;

        if (SqlTypes.isTempName(subselect.getTableName())) {
          metaColumns = this.registry.toEntryArray();
        } else {
          TableSource query = subselect.getTable();
          metaColumns = this.connection.getColumns(query.getSchema(), query.getTable(), query.getName());
        }
        for (ColumnDescriptor meta : metaColumns) {
          columnList.add(new NamedColumn(meta.getName()));
        }
      } else {
        // add normal column.
        columnList.add(col);
      }
    }

    return columnList;
  }
}
