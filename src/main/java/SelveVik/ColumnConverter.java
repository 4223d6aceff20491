/*
 * Supplies fixed column layouts for metadata result sets, derives length, display size and decimal
 * digits from a SQL type code, and resolves type names. getColumnSizes ties the sizing methods
 * together: a given precision goes through getAdjustedLength, otherwise getColumnLength's fallback
 * width is narrowed by computeDisplaySize, and the scale comes from the caller or
 * getDecimalDigits. getTypeName tries DriverInfo2 before a built-in switch, and resolveTypeName
 * puts a converter and the column's own name ahead of that. resolveArrayType combines both paths
 * to rebuild an array-flagged column as an ARRAY descriptor.
 */
package SelveVik;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

public class ColumnConverter
{
  /**
   * Each entry pairs a column name with two numbers, in the order the columns appear; the arrays
   * are read by position, so inserting or reordering entries shifts every later column. Each array
   * is a single static instance shared by every user of the class, so an element changed at run
   * time is seen everywhere.
   */
  public static MetadataColumn[] TABLES_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 512, 12)
    ,new MetadataColumn("TABLE_TYPE", 255, 12)
    ,new MetadataColumn("REMARKS", 512, 12) };

  public static MetadataColumn[] COLUMNS_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 512, 12)
    ,new MetadataColumn("COLUMN_NAME", 512, 12)
    ,new MetadataColumn("DATA_TYPE", 12, 4)
    ,new MetadataColumn("TYPE_NAME", 32, 12)
    ,new MetadataColumn("COLUMN_SIZE", 12, 4)
    ,new MetadataColumn("BUFFER_LENGTH", 12, 4)
    ,new MetadataColumn("DECIMAL_DIGITS", 12, 4)
    ,new MetadataColumn("NUM_PREC_RADIX", 12, 4)
    ,new MetadataColumn("NULLABLE", 12, 4)
    ,new MetadataColumn("REMARKS", 512, 12)
    ,new MetadataColumn("COLUMN_DEF", 512, 12)
    ,new MetadataColumn("SQL_DATA_TYPE", 12, 4)
    ,new MetadataColumn("SQL_DATETIME_SUB", 12, 4)
    ,new MetadataColumn("CHAR_OCTET_LENGTH", 12, 4)
    ,new MetadataColumn("ORDINAL_POSITION", 12, 4)
    ,new MetadataColumn("IS_NULLABLE", 12, 12)
    ,new MetadataColumn("SCOPE_CATALOG", 255, 12)
    ,new MetadataColumn("SCOPE_SCHEMA", 255, 12)
    ,new MetadataColumn("SCOPE_TABLE", 255, 12)
    ,new MetadataColumn("SOURCE_DATA_TYPE", 5, 5)
    ,new MetadataColumn("IS_AUTOINCREMENT", 255, 12)
    ,new MetadataColumn("IS_GENERATEDCOLUMN", 255, 12)
  };

  public static MetadataColumn[] COLUMN_PRIVILEGES_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 255, 12)
    ,new MetadataColumn("COLUMN_NAME", 255, 12)
    ,new MetadataColumn("GRANTOR", 255, 12)
    ,new MetadataColumn("GRANTEE", 255, 12)
    ,new MetadataColumn("PRIVILEGE", 64, 12)
    ,new MetadataColumn("IS_GRANTABLE", 3, 12)
  };

  public static MetadataColumn[] ATTRIBUTES_COLUMNS = {
     new MetadataColumn("TYPE_CAT",255,12)
    ,new MetadataColumn("TYPE_SCHEM", 255, 12)
    ,new MetadataColumn("TYPE_NAME", 32, 12)
    ,new MetadataColumn("ATTR_NAME", 32, 12)
    ,new MetadataColumn("DATA_TYPE", 32, 4)
    ,new MetadataColumn("R_TYPE_NAME", 32, 12)
    ,new MetadataColumn("ATTR_SIZE", 32, 4)
    ,new MetadataColumn("DECIMAL_DIGITS", 32, 4)
    ,new MetadataColumn("NUM_PREC_RADIX", 32, 4)
    ,new MetadataColumn("NULLABLE", 32, 4)
    ,new MetadataColumn("REMARKS", 32, 12)
    ,new MetadataColumn("ATTR_DEF", 32, 12)
    ,new MetadataColumn("SQL_DATA_TYPE", 32, 4)
    ,new MetadataColumn("SQL_DATETIME_SUB", 32, 4)
    ,new MetadataColumn("CHAR_OCTET_LENGTH", 32, 4)
    ,new MetadataColumn("ORDINAL_POSITION", 32, 4)
    ,new MetadataColumn("IS_NULLABLE", 32, 1)
    ,new MetadataColumn("SCOPE_CATALOG", 255, 1)
    ,new MetadataColumn("SCOPE_SCHEMA", 255, 1)
    ,new MetadataColumn("SCOPE_TABLE", 255, 1)
    ,new MetadataColumn("SOURCE_DATA_TYPE", 5, 5)
  };

  public static MetadataColumn[] BEST_ROW_ID_COLUMNS = {
     new MetadataColumn("SCOPE", 5, 5)
    ,new MetadataColumn("COLUMN_NAME", 255, 12)
    ,new MetadataColumn("DATA_TYPE", 32, 4)
    ,new MetadataColumn("TYPE_NAME", 32, 12)
    ,new MetadataColumn("COLUMN_SIZE", 10, 4)
    ,new MetadataColumn("BUFFER_LENGTH", 10, 4)
    ,new MetadataColumn("DECIMAL_DIGITS", 5, 5)
    ,new MetadataColumn("PSEUDO_COLUMN", 5, 5)
  };

  public static MetadataColumn[] TABLE_TYPES_COLUMNS = { new MetadataColumn("TABLE_CAT",255,12) };

  /**
   * Unlike most arrays here, these entries carry -1 as their third value, as do the text columns
   * in FUNCTION_COLUMNS and FUNCTIONS_COLUMNS.
   */
  public static MetadataColumn[] TYPE_PARAMS_COLUMNS = {
     new MetadataColumn("NAME", 255, -1)
    ,new MetadataColumn("MAX_LEN", 255, -1)
    ,new MetadataColumn("DEFAULT", 255, -1)
    ,new MetadataColumn("DESCRIPTION", 255, -1)
  };

  /**
   * Same column names as CROSS_REFERENCE_COLUMNS and IMPORTED_KEYS_COLUMNS, but every text column
   * here uses 255 as its first number, FK_NAME and PK_NAME included.
   */
  public static MetadataColumn[] FOREIGN_KEYS_COLUMNS = {
     new MetadataColumn("PKTABLE_CAT",255,12)
    ,new MetadataColumn("PKTABLE_SCHEM", 255, 12)
    ,new MetadataColumn("PKTABLE_NAME", 255, 12)
    ,new MetadataColumn("PKCOLUMN_NAME", 255, 12)
    ,new MetadataColumn("FKTABLE_CAT", 255, 12)
    ,new MetadataColumn("FKTABLE_SCHEM", 255, 12)
    ,new MetadataColumn("FKTABLE_NAME", 255, 12)
    ,new MetadataColumn("FKCOLUMN_NAME", 255, 12)
    ,new MetadataColumn("KEY_SEQ", 5, 5)
    ,new MetadataColumn("UPDATE_RULE", 5, 5)
    ,new MetadataColumn("DELETE_RULE", 5, 5)
    ,new MetadataColumn("FK_NAME", 255, 12)
    ,new MetadataColumn("PK_NAME", 255, 12)
    ,new MetadataColumn("DEFERRABILITY", 5, 5)
 
  };

  /**
   * Entries are identical to IMPORTED_KEYS_COLUMNS; the two arrays are separate objects, so an
   * edit to one has to be repeated in the other to keep them in step.
   */
  public static MetadataColumn[] CROSS_REFERENCE_COLUMNS = {
     new MetadataColumn("PKTABLE_CAT",255,12)
    ,new MetadataColumn("PKTABLE_SCHEM", 255, 12)
    ,new MetadataColumn("PKTABLE_NAME", 255, 12)
    ,new MetadataColumn("PKCOLUMN_NAME", 512, 12)
    ,new MetadataColumn("FKTABLE_CAT", 512, 12)
    ,new MetadataColumn("FKTABLE_SCHEM", 512, 12)
    ,new MetadataColumn("FKTABLE_NAME", 512, 12)
    ,new MetadataColumn("FKCOLUMN_NAME", 512, 12)
    ,new MetadataColumn("KEY_SEQ", 5, 5)
    ,new MetadataColumn("UPDATE_RULE", 5, 5)
    ,new MetadataColumn("DELETE_RULE", 5, 5)
    ,new MetadataColumn("FK_NAME", 32, 12)
    ,new MetadataColumn("PK_NAME", 32, 12)
    ,new MetadataColumn("DEFERRABILITY", 5, 5)
  };

  public static MetadataColumn[] INDEX_INFO_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 255, 12)
    ,new MetadataColumn("NON_UNIQUE", 255, 16)
    ,new MetadataColumn("INDEX_QUALIFIER", 255, 12)
    ,new MetadataColumn("INDEX_NAME", 255, 12)
    ,new MetadataColumn("TYPE", 5, 5)
    ,new MetadataColumn("ORDINAL_POSITION", 5, 5)
    ,new MetadataColumn("COLUMN_NAME", 255, 12)
    ,new MetadataColumn("ASC_OR_DESC", 5, 12)
    ,new MetadataColumn("CARDINALITY", 12, 4)
    ,new MetadataColumn("PAGES", 32, 4)
    ,new MetadataColumn("FILTER_CONDITION", 255, 12)
 
  };

  public static MetadataColumn[] TABLE_TYPE_COLUMNS = { new MetadataColumn("TABLE_TYPE",5,12) };

  public static MetadataColumn[] SCHEMAS_COLUMNS = {
     new MetadataColumn("TABLE_SCHEM",255,12)
    ,new MetadataColumn("TABLE_CATALOG", 255, 12)
  };

  public static MetadataColumn[] PRIMARY_KEYS_COLUMNS = {
    new MetadataColumn("TABLE_CAT",255,12)
   ,new MetadataColumn("TABLE_SCHEM", 255, 12)
   ,new MetadataColumn("TABLE_NAME", 255, 12)
   ,new MetadataColumn("COLUMN_NAME", 512, 12)
   ,new MetadataColumn("KEY_SEQ", 5, 5)
   ,new MetadataColumn("PK_NAME", 32, 12)
 };

  public static MetadataColumn[] IMPORTED_KEYS_COLUMNS = {
    new MetadataColumn("PKTABLE_CAT",255,12)
   ,new MetadataColumn("PKTABLE_SCHEM", 255, 12)
   ,new MetadataColumn("PKTABLE_NAME", 255, 12)
   ,new MetadataColumn("PKCOLUMN_NAME", 512, 12)
   ,new MetadataColumn("FKTABLE_CAT", 512, 12)
   ,new MetadataColumn("FKTABLE_SCHEM", 512, 12)
   ,new MetadataColumn("FKTABLE_NAME", 512, 12)
   ,new MetadataColumn("FKCOLUMN_NAME", 512, 12)
   ,new MetadataColumn("KEY_SEQ", 5, 5)
   ,new MetadataColumn("UPDATE_RULE", 5, 5)
   ,new MetadataColumn("DELETE_RULE", 5, 5)
   ,new MetadataColumn("FK_NAME", 32, 12)
   ,new MetadataColumn("PK_NAME", 32, 12)
   ,new MetadataColumn("DEFERRABILITY", 5, 5)

 };

  /**
   * The three reserved entries carry 0 as their first number, the only zeros among these arrays.
   */
  public static MetadataColumn[] PROCEDURES_COLUMNS = {
     new MetadataColumn("PROCEDURE_CAT",255,12)
    ,new MetadataColumn("PROCEDURE_SCHEM", 255, 12)
    ,new MetadataColumn("PROCEDURE_NAME", 512, 12)
    ,new MetadataColumn("reserved1", 0, 12)
    ,new MetadataColumn("reserved2", 0, 12)
    ,new MetadataColumn("reserved3", 0, 12)
    ,new MetadataColumn("REMARKS", 512, 12)
    ,new MetadataColumn("PROCEDURE_TYPE", 5, 5)
    ,new MetadataColumn("SPECIFIC_NAME", 512, 12)
  };

  public static MetadataColumn[] PROCEDURE_COLUMNS = {
     new MetadataColumn("PROCEDURE_CAT",255,12)
    ,new MetadataColumn("PROCEDURE_SCHEM", 255, 12)
    ,new MetadataColumn("PROCEDURE_NAME", 512, 12)
    ,new MetadataColumn("COLUMN_NAME", 512, 12)
    ,new MetadataColumn("COLUMN_TYPE", 5, 5)
    ,new MetadataColumn("DATA_TYPE", 12, 4)
    ,new MetadataColumn("TYPE_NAME", 32, 12)
    ,new MetadataColumn("PRECISION", 12, 12)
    ,new MetadataColumn("LENGTH", 32, 4)
    ,new MetadataColumn("SCALE", 5, 5)
    ,new MetadataColumn("RADIX", 5, 5)
    ,new MetadataColumn("NULLABLE", 5, 5)
    ,new MetadataColumn("REMARKS", 512, 12)
    ,new MetadataColumn("COLUMN_DEF", 255, 12)
    ,new MetadataColumn("SQL_DATA_TYPE", 12, 4)
    ,new MetadataColumn("SQL_DATETIME_SUB", 32, 4)
    ,new MetadataColumn("CHAR_OCTET_LENGTH", 12, 4)
    ,new MetadataColumn("ORDINAL_POSITION", 12, 4)
    ,new MetadataColumn("IS_NULLABLE", 5, 12)
    ,new MetadataColumn("SPECIFIC_NAME", 255, 12)
    ,new MetadataColumn("SUPPORTS_STREAMS", 3, 16)
  };

  public static MetadataColumn[] FUNCTION_COLUMNS = {
     new MetadataColumn("FUNCTION_CAT",255,-1)
    ,new MetadataColumn("FUNCTION_SCHEM", 255, -1)
    ,new MetadataColumn("FUNCTION_NAME", 255, -1)
    ,new MetadataColumn("COLUMN_NAME", 255, -1)
    ,new MetadataColumn("COLUMN_TYPE", 5, 5)
    ,new MetadataColumn("DATA_TYPE", 32, 4)
    ,new MetadataColumn("TYPE_NAME", 255, -1)
    ,new MetadataColumn("PRECISION", 255, -1)
    ,new MetadataColumn("LENGTH", 255, -1)
    ,new MetadataColumn("SCALE", 5, 5)
    ,new MetadataColumn("RADIX", 5, 5)
    ,new MetadataColumn("NULLABLE", 5, 5)
    ,new MetadataColumn("REMARKS", 255, -1)
    ,new MetadataColumn("CHAR_OCTET_LENGTH", 32, 4)
    ,new MetadataColumn("ORDINAL_POSITION", 32, 4)
    ,new MetadataColumn("IS_NULLABLE", 255, -1)
    ,new MetadataColumn("SPECIFIC_NAME", 255, -1) 
  };

  public static MetadataColumn[] FUNCTIONS_COLUMNS = {
     new MetadataColumn("FUNCTION_CAT",255,-1)
    ,new MetadataColumn("FUNCTION_SCHEM", 255, -1)
    ,new MetadataColumn("FUNCTION_NAME", 255, -1)
    ,new MetadataColumn("REMARKS", 255, -1)
    ,new MetadataColumn("FUNCTION_TYPE", 5, 5)
    ,new MetadataColumn("SPECIFIC_NAME", 255, -1)
  };

  public static MetadataColumn[] SUPERTABLES_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 255, 12)
    ,new MetadataColumn("SUPERTABLE_NAME", 32, 12)
  };

  public static MetadataColumn[] SUPERTYPES_COLUMNS = {
     new MetadataColumn("TYPE_CAT",255,12)
    ,new MetadataColumn("TYPE_SCHEM", 255, 12)
    ,new MetadataColumn("TYPE_NAME", 255, 12)
    ,new MetadataColumn("SUPERTYPE_CAT", 255, 12)
    ,new MetadataColumn("SUPERTYPE_SCHEM", 255, 12)
    ,new MetadataColumn("SUPERTYPE_NAME", 32, 12)
  };

  public static MetadataColumn[] TYPE_INFO_COLUMNS = {
     new MetadataColumn("TYPE_NAME",255,12)
    ,new MetadataColumn("DATA_TYPE", 12, 4)
    ,new MetadataColumn("PRECISION", 12, 4)
    ,new MetadataColumn("LITERAL_PREFIX", 255, 12)
    ,new MetadataColumn("LITERAL_SUFFIX", 255, 12)
    ,new MetadataColumn("CREATE_PARAMS", 255, 12)
    ,new MetadataColumn("NULLABLE", 5, 4)
    ,new MetadataColumn("CASE_SENSITIVE", 3, 16)
    ,new MetadataColumn("SEARCHABLE", 5, 4)
    ,new MetadataColumn("UNSIGNED_ATTRIBUTE", 3, 16)
    ,new MetadataColumn("FIXED_PREC_SCALE", 3, 16)
    ,new MetadataColumn("AUTO_INCREMENT", 3, 16)
    ,new MetadataColumn("LOCAL_TYPE_NAME", 255, 12)
    ,new MetadataColumn("MINIMUM_SCALE", 5, 4)
    ,new MetadataColumn("MAXIMUM_SCALE", 5, 4)
    ,new MetadataColumn("SQL_DATA_TYPE", 12, 4)
    ,new MetadataColumn("SQL_DATETIME_SUB", 12, 4)
    ,new MetadataColumn("NUM_PREC_RADIX", 12, 4)
  };

  public static MetadataColumn[] UDTS_COLUMNS = {
     new MetadataColumn("TYPE_CAT",255,12)
    ,new MetadataColumn("TYPE_SCHEM", 255, 12)
    ,new MetadataColumn("TYPE_NAME", 255, 12)
    ,new MetadataColumn("CLASS_NAME", 255, 12)
    ,new MetadataColumn("DATA_TYPE", 12, 4)
    ,new MetadataColumn("REMARKS", 255, 12)
    ,new MetadataColumn("BASE_TYPE", 5, 5)
  };

  /**
   * Two text entries here carry 1 rather than 12 as their third value, as do the last text entries
   * of ATTRIBUTES_COLUMNS; keep that in mind when copying entries between arrays.
   */
  public static MetadataColumn[] VERSION_COLUMNS = {
     new MetadataColumn("SCOPE", 5, 5)
    ,new MetadataColumn("COLUMN_NAME", 32, 1)
    ,new MetadataColumn("DATA_TYPE", 5, 4)
    ,new MetadataColumn("TYPE_NAME", 16, 1)
    ,new MetadataColumn("COLUMN_SIZE", 16, 4)
    ,new MetadataColumn("BUFFER_LENGTH", 16, 4)
    ,new MetadataColumn("DECIMAL_DIGITS", 16, 5)
    ,new MetadataColumn("PSEUDO_COLUMN", 5, 5)
  };

  public static MetadataColumn[] TABLE_PRIVILEGES_COLUMNS = {
     new MetadataColumn("TABLE_CAT",255,12)
    ,new MetadataColumn("TABLE_SCHEM", 255, 12)
    ,new MetadataColumn("TABLE_NAME", 255, 12)
    ,new MetadataColumn("GRANTOR", 255, 12)
    ,new MetadataColumn("GRANTEE", 255, 12)
    ,new MetadataColumn("PRIVILEGE", 255, 12)
    ,new MetadataColumn("IS_GRANTABLE", 255, 12)
  };

  /**
   * Works from a type code plus optional precision and scale strings; null and empty strings are
   * both treated as absent. Example, INTEGER with neither: the fallback length 11 (the width of
   * "-2147483647") becomes display size 10, and INTEGER always gets scale 0, giving {11, 10, 0}.
   */
  public static int[] getColumnSizes(int dataType, String precision, String scale) throws DataAccessException
  {
    int applicationDefaultLength = 0;
    int columnLength = 0;

    // Returns default length, display size and decimal digits

    if (precision != null && precision.length() > 0)
    {
      // A non-empty precision is used as the length without a range check, so a value of 40 for
      // INTEGER yields {40, 39, 0}.
      applicationDefaultLength = StringUtil.toInt(precision);
      columnLength = getAdjustedLength(dataType, applicationDefaultLength);
    }
    else
    {
      // Without precision the length is the type's fallback width and the second value is its
      // display size: DOUBLE gives 22 then 15, TIMESTAMP 25 then 25, DECIMAL 38 then 38.
      applicationDefaultLength = getDefaultColumnLength(dataType);
      columnLength = getDisplaySize(dataType, applicationDefaultLength);
    }

    int scaleLength = 0;

    switch (dataType)
    {
      // These codes get scale 0 whatever scale string is passed, so the string is never parsed for
      // them; TINYINT and DATE are not listed but still get 0 from getDecimalDigits.
      case Types.BIGINT:
      case Types.LONGVARBINARY:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.VARBINARY:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.BOOLEAN:
      {
        scaleLength = 0;
        break;
      }
      default:
      {
        // Other codes use the scale string when non-empty, else getDecimalDigits' fallback, for
        // example 6 for DECIMAL and 3 for TIMESTAMP.
        if (scale != null && scale.length() > 0)
        {
          scaleLength = StringUtil.toInt(scale);
        }
        else
        {
          scaleLength = getDefaultDecimalDigits(dataType);
        }

        // Caps the scale at the second value: DECIMAL with precision "2" and scale "5" gives
        // columnLength 2, so the scale becomes 2 and the result is {2, 2, 2}.
        scaleLength = Math.min(columnLength, scaleLength);

        break;
      }
    }

    return new int[]{applicationDefaultLength, columnLength, scaleLength};
  }

  /**
   * Gives a type's maximum character length: a columnSize inside the type's accepted range is
   * returned unchanged, and anything else, including the -1 passed by getDefaultColumnLength,
   * falls back to a fixed width, mostly the length of a wide literal of that type. decimalDigits
   * matters only for TIME and TIMESTAMP, and only on the fallback path.
   */
  public static int getColumnLength(int dataType, int columnSize, int decimalDigits)
  {
    switch (dataType)
    {
      case Types.TINYINT:
      {
        if (columnSize > 0 && columnSize <= 4)
        {
          return columnSize;
        }

        // Fallback is 4, the characters in "-128"; the BIGINT, INTEGER and SMALLINT branches work
        // the same way with 20, 11 and 6.
        return "-128".length();
      }
      // BIGINT shares this branch with code 5002, as INTEGER does with 5001, SMALLINT with 5000,
      // and NUMERIC and DECIMAL with 5003; getAdjustedLength does not decrement these extra codes.
      case Types.BIGINT:
      case 5002:
      {
        if (columnSize > 0 && columnSize <= 20)
        {
          return columnSize;
        }

        return "-9223372036854775808".length();
      }
      case Types.INTEGER:
      case 5001:
      {
        if (columnSize > 0 && columnSize <= 11)
        {
          return columnSize;
        }

        return "-2147483647".length();
      }
      case Types.SMALLINT:
      case 5000:
      {
        if (columnSize > 0 && columnSize <= 6)
        {
          return columnSize;
        }

        return "-32768".length();
      }
      case Types.BOOLEAN:
      {
        if (columnSize > 0 && columnSize <= 5)
        {
          return columnSize;
        }

        return 1;
      }
      // VARCHAR accepts any positive size with no upper bound; zero or negative falls back to
      // 2000.
      case Types.VARCHAR:
      {
        if (columnSize > 0)
        {
          return columnSize;
        }

        return 2000;
      }
      case Types.DOUBLE:
      {
        if (columnSize > 0 && columnSize <= 22)
        {
          return columnSize;
        }

        return 22;
      }
      case Types.FLOAT:
      {
        if (columnSize > 0 && columnSize <= 13)
        {
          return columnSize;
        }

        // Fallback is 13, the length of "-3.4028235E38", which is also the largest size accepted
        // above.
        return "-3.4028235E38".length();
      }
      case Types.NUMERIC:
      case Types.DECIMAL:
      case 5003:
      {
        // NUMERIC and DECIMAL, like VARCHAR, accept any positive size; otherwise the width is 38.
        if (columnSize > 0)
        {
          return columnSize;
        }

        return 38;
      }
      case Types.DATE:
      {
        if (columnSize > 0 && columnSize <= 10)
        {
          return columnSize;
        }

        return "0000-00-00".length();
      }
      case Types.TIME:
      {
        if (columnSize > 0 && columnSize <= 16)
        {
          return columnSize;
        }

        // Without a usable size, TIME is 8 characters plus a dot and the fraction digits:
        // decimalDigits 3 gives 8 + 4 = 12.
        int length = "00:00:00".length();

        if (decimalDigits > 0)
        {
          length += decimalDigits + 1;
        }

        return length;
      }
      case Types.TIMESTAMP:
      {
        if (columnSize > 0 && columnSize <= 33)
        {
          return columnSize;
        }

        // TIMESTAMP starts from 25 and adds a dot plus the digits when decimalDigits is positive,
        // so 6 digits give 32, just under the accepted maximum of 33.
        int length = 25;

        if (decimalDigits > 0)
        {
          length += decimalDigits + 1;
        }

        return length;
      }
      default:
      {
        // Unlisted codes return any non-negative size, so 0 is kept here while the listed types
        // treat 0 as missing; only negative sizes fall back to 2000.
        if (columnSize >= 0)
        {
          return columnSize;
        }

        return 2000;
      }
    }
  }

  /**
   * Turns a length into a display size. For BIGINT, INTEGER, SMALLINT and their extra codes the
   * size is first reduced by one, so the fallback widths 20, 11 and 6 map to 19, 10 and 5; other
   * types check the size against their own cap and fall back to it. In getColumnSizes this
   * receives only the fallback length, never a caller's precision.
   */
  public static int computeDisplaySize(int dataType, int columnSize)
  {
    switch (dataType)
    {
      case Types.TINYINT:
      {
        if (columnSize > 0 && columnSize <= 3)
        {
          return columnSize;
        }

        // TINYINT has no decrement and caps at 3, so its fallback length 4 becomes 3.
        return 3;
      }
      case Types.BIGINT:
      case 5002:
      {
        // Because the decrement comes before the range check, an input of 1 becomes 0 and falls
        // back to 19 rather than returning 0.
        columnSize--;

        if (columnSize > 0 && columnSize <= 19)
        {
          return columnSize;
        }

        return 19;
      }
      case Types.INTEGER:
      case 5001:
      {
        columnSize--;

        if (columnSize > 0 && columnSize <= 10)
        {
          return columnSize;
        }

        return 10;
      }
      case Types.SMALLINT:
      case 5000:
      {
        columnSize--;

        if (columnSize > 0 && columnSize <= 5)
        {
          return columnSize;
        }

        return 5;
      }
      case Types.BOOLEAN:
      {
        if (columnSize > 0 && columnSize <= 5)
        {
          return columnSize;
        }

        return 1;
      }
      case Types.VARCHAR:
      {
        if (columnSize > 0)
        {
          return columnSize;
        }

        return 2000;
      }
      case Types.DOUBLE:
      {
        // DOUBLE caps at 15 and FLOAT at 7, so their fallback lengths 22 and 13 both come down to
        // the caps.
        if (columnSize > 0 && columnSize <= 15)
        {
          return columnSize;
        }

        return 15;
      }
      case Types.FLOAT:
      {
        if (columnSize > 0 && columnSize <= 7)
        {
          return columnSize;
        }

        return 7;
      }
      case Types.NUMERIC:
      case Types.DECIMAL:
      case 5003:
      {
        // NUMERIC and DECIMAL have no cap or fallback: the size is returned as given, zero and
        // negative values included.
        if (columnSize > 0)
        {
          return columnSize;
        }

        return columnSize;
      }
      case Types.DATE:
      {
        if (columnSize > 0 && columnSize <= 10)
        {
          return columnSize;
        }

        return "0000-00-00".length();
      }
      case Types.TIME:
      {
        if (columnSize > 0 && columnSize <= 16)
        {
          return columnSize;
        }

        // TIME caps at 16 and TIMESTAMP at 33, regardless of any fraction digits counted in the
        // length.
        return 16;
      }
      case Types.TIMESTAMP:
      {
        if (columnSize > 0 && columnSize <= 33)
        {
          return columnSize;
        }

        return 33;
      }
      default:
      {
        if (columnSize >= 0)
        {
          return columnSize;
        }

        return 2000;
      }
    }
  }

  /**
   * Returns the scale to use: integer-like types and DATE get 0; the others keep a non-negative
   * value within their range and otherwise fall back, -1 being the value getDefaultDecimalDigits
   * passes to force the fallback.
   */
  public static int getDecimalDigits(int dataType, int defaultDecimalDigits)
  {
    switch (dataType)
    {
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.BOOLEAN:
      case Types.DATE:
      case 5000:
      case 5001:
      case 5002:
      // Code 5003 gets 0 here even though the length methods group it with NUMERIC and DECIMAL.
      case 5003:
      {
        return 0;
      }
      case Types.NUMERIC:
      case Types.DECIMAL:
      {
        if (defaultDecimalDigits >= 0)
        {
          return defaultDecimalDigits;
        }

        // Without a value, NUMERIC and DECIMAL default to 6 digits.
        return 6;
      }
      case Types.TIME:
      {
        // TIME accepts 0 to 7 fraction digits and TIMESTAMP 0 to 9; anything outside, such as 12
        // or -1, becomes 3.
        if (defaultDecimalDigits >= 0 && defaultDecimalDigits <= 7)
        {
          return defaultDecimalDigits;
        }

        return 3;
      }
      case Types.TIMESTAMP:
      {
        if (defaultDecimalDigits >= 0 && defaultDecimalDigits <= 9)
        {
          return defaultDecimalDigits;
        }

        return 3;
      }
      default:
      {
        if (defaultDecimalDigits >= 0)
        {
          return defaultDecimalDigits;
        }

        return 0;
      }
    }
  }

  /**
   * Passing -1 for both arguments fails every range check, so the result is each type's fallback
   * width, with no fraction digits added for TIME or TIMESTAMP.
   */
  public static int getDefaultColumnLength(int dataType)
  {
    return getColumnLength(dataType, -1, -1);
  }

  public static int getDisplaySize(int sqlType,int columnSize)
  {
    return computeDisplaySize(sqlType, columnSize);
  }

  /**
   * Used when a precision is given: subtracts one from BIGINT, INTEGER and SMALLINT lengths, the
   * same decrement computeDisplaySize applies but with no cap, and returns every other length
   * unchanged.
   */
  public static int getAdjustedLength(int dataType, int defaultLength)
  {
    switch (dataType)
    {
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      {
        return defaultLength - 1;
      }
    }

    return defaultLength;
  }

  /**
   * -1 forces getDecimalDigits to its fallback for every type.
   */
  public static int getDefaultDecimalDigits(int dataType)
  {
    return getDecimalDigits(dataType, -1);
  }

  /**
   * Asks DriverInfo2.getDefaultValue for a name first and uses the built-in switch only when that
   * result is empty by StringUtil.isEmpty's test; exceptions from the first step reach the caller.
   */
  public static String getTypeName(int dataType) throws DataAccessException
  {
    String typeName = DriverInfo2.getDefaultValue(dataType);

    if (StringUtil.isEmpty(typeName))
    {
      typeName = lookupTypeName(dataType);
    }

    return typeName;
  }

  /**
   * Maps a type code to a fixed name, with "UNKNOWN" for any code not listed. Some names differ
   * from the constant: INTEGER gives "INT", DOUBLE gives "FLOAT", FLOAT and REAL both give "REAL",
   * and BIT and BOOLEAN both give "BIT".
   */
  private static String lookupTypeName(int dataType) throws DataAccessException
  {
    String typeName = "UNKNOWN";

    switch (dataType)
    {
      case Types.NULL:
      {
        typeName = "NULL";
        break;
      }
      case Types.CHAR:
      {
        typeName = "CHAR";
        break;
      }
      case Types.NCHAR:
      {
        typeName = "NCHAR";
        break;
      }
      case Types.VARCHAR:
      {
        typeName = "VARCHAR";
        break;
      }
      case Types.NVARCHAR:
      {
        typeName = "NVARCHAR";
        break;
      }
      case Types.NUMERIC:
      {
        typeName = "NUMERIC";
        break;
      }
      case Types.DECIMAL:
      {
        typeName = "DECIMAL";
        break;
      }
      case Types.TINYINT:
      {
        typeName = "TINYINT";
        break;
      }
      case Types.SMALLINT:
      {
        typeName = "SMALLINT";
        break;
      }
      case Types.INTEGER:
      {
        typeName = "INT";
        break;
      }
      case Types.BIGINT:
      {
        typeName = "BIGINT";
        break;
      }
      case Types.DATE:
      {
        typeName = "DATE";
        break;
      }
      case Types.TIME:
      {
        typeName = "TIME";
        break;
      }
      case Types.TIMESTAMP:
      {
        typeName = "TIMESTAMP";
        break;
      }
      case Types.BINARY:
      {
        typeName = "BINARY";
        break;
      }
      case Types.VARBINARY:
      {
        typeName = "VARBINARY";
        break;
      }
      case Types.LONGVARBINARY:
      {
        typeName = "LONGVARBINARY";
        break;
      }
      case Types.DOUBLE:
      {
        typeName = "FLOAT";
        break;
      }
      case Types.FLOAT:
      case Types.REAL:
      {
        typeName = "REAL";
        break;
      }
      case Types.BIT:
      case Types.BOOLEAN:
      {
        typeName = "BIT";
        break;
      }
      // Code 66647 has no java.sql.Types constant, so it is matched by its literal value.
      case 66647:
      {
        typeName = "UUID";
        break;
      }
    }

    return typeName;
  }

  /**
   * Picks a type name in order: a non-empty name from the converter, when one is given; else the
   * column's own type name, passed through getTypeName when SchemaTypeUtils recognizes it; else,
   * when the column reports no name, the name for its numeric type code.
   */
  public static String resolveTypeName(ColumnDescriptor column, ColumnTypeConverter converter) throws DataAccessException
  {
    String typeName = null;

    if(converter!=null)
    {
      typeName = converter.columnName(column);

      if(!StringUtil.isEmpty(typeName))
      {
        return typeName;
      }
    }

    typeName = column.getColumnTypeName();

    if (StringUtil.isEmpty(typeName))
    {
      try
      {
        return getTypeName(column.getColumnType());
      }
      catch (Exception e)
      {
        // Any failure, a DataAccessException from getTypeName included, is wrapped in a new
        // DataAccessException with an empty first argument and the message text from
        // StringUtil.getMessage.
        throw new DataAccessException("", StringUtil.getMessage(e), e);
      }
    }
    else if (SchemaTypeUtils.isTypeName(typeName))
    {
      // typeCodeFor runs outside the try, so an exception it throws is not wrapped and reaches the
      // caller as is.
      int dataType = SchemaTypeUtils.typeCodeFor(typeName);

      try
      {
        return getTypeName(dataType);
      }
      catch (Exception e)
      {
        throw new DataAccessException("", StringUtil.getMessage(e), e);
       }
    }

    // A name SchemaTypeUtils does not recognize is returned exactly as the column reports it.
    return typeName;
  }

  /**
   * Turns a column whose IsArray attribute is true into a new descriptor of type ARRAY, sized for
   * the element type named by its ArrayValueType, ArrayValuePrecision and ArrayValueScale
   * attributes; any other column is returned as the same object.
   */
  public static ColumnDescriptor resolveArrayType(ColumnTypeConverter converter, ColumnDescriptor column) throws Exception
  {
    // Only a column whose IsArray attribute parses as true goes further; otherwise the original
    // descriptor comes back unchanged.
    if (!StringUtil.parseBooleanStrict(column.getAttribute("IsArray"),false))
    {
      return column;
    }

    String valueType = column.getAttribute("ArrayValueType");

    if (StringUtil.isEmpty(valueType))
    {
      // An array column must name its element type code, since all sizes below are computed from
      // it.
      throw new Exception("The attribute 'ArrayValueType' is missing.");
    }

    // The element type code is parsed from the attribute string; null or empty precision and scale
    // make getColumnSizes use that type's fallbacks, so an INTEGER element with neither gives {11,
    // 10, 0}.
    int[] columnSizes = getColumnSizes(StringUtil.toInt(valueType), column.getAttribute("ArrayValuePrecision"), column.getAttribute("ArrayValueScale"));

    String valueTypeName = column.getAttribute("ArrayValueTypeName");

    if (StringUtil.isEmpty(valueTypeName))
    {
      // Without an explicit element name, the name is resolved from the column itself through
      // resolveTypeName, using the converter when one is given.
      valueTypeName = resolveTypeName(column, converter);
    }

    // The cast requires the descriptor to also implement StringLookup; otherwise a
    // ClassCastException is thrown here.
    List attributes = NameValueUtil.toPairs((StringLookup)column);

    // The element type name is merged in under SystemDataType; if resolution gave an empty name,
    // the attributes stay as copied.
    if(!StringUtil.isEmpty(valueTypeName))
    {
      Hashtable<String,String> elementProperties = new Hashtable<String,String>();
      elementProperties.put("SystemDataType", valueTypeName);
      attributes = NameValueUtil.merge(attributes, elementProperties);
    }

    // The three computed sizes go in as length, display size and decimal digits (the size slots
    // as SchemaTypeUtils fills them); the flags are the column's own.
    return new ResultColumnInfo(
      column.getOrdinal()
      ,column.getCatalogName()
      ,column.getSchemaName()
      ,column.getTableName()
      ,column.getBaseColumnName()
      ,column.getColumnName()
      ,column.getColumnLabel()
      ,Types.ARRAY
      ,0
      ,columnSizes[0]
      ,columnSizes[1]
      ,columnSizes[2]
      ,column.isDbGenerated()
      ,column.isOwnedByDb()
      ,column.isHidden()
      ,column.isNullable()
      ,column.isReadOnly()
      ,column.isPrimaryKey()
      ,column.isAutoIncrement()
      ,column.getRemarks()
      ,column.getDefaultValue()
      ,attributes);
  }
}
