package SelveVik;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Types;

/**
 * Base of the value nodes of the evaluator (a datum and whether its text compares case-sensitively), with
 * the java.sql.Types codes of the values and the conversions, comparisons and arithmetic on them.
 */
public abstract class TypeConstants {

  /** The type code that stands for "no declared type". */
  public static final int UNKNOWN_TYPE = -99;

  /** Integral types, by their java.sql.Types code. */
  public enum NumericType {
    BYTE(Types.TINYINT), SHORT(Types.SMALLINT), INT(Types.INTEGER), LONG(Types.BIGINT);

    private final int code;

    NumericType(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  /** A type code. */
  public static final class TypeCode {
    private final int code;

    TypeCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public int getValue() {
      return code;
    }
  }

  /** The codes the evaluator names. */
  public static final class Registry {
    public final TypeCode text = new TypeCode(Types.VARCHAR);
    public final TypeCode number = new TypeCode(Types.DECIMAL);
    public final TypeCode timestamp = new TypeCode(Types.TIMESTAMP);
  }

  /** Defaults: the type of a row value (a list of values) and a typeless null value. */
  public static final class Defaults {
    public final TypeCode depth = new TypeCode(Types.OTHER);
    public final TreeNode2 type = new NullableIntValue(null, Types.NULL, false);
  }

  /** Orders types for the merged column of a UNION and tells which types can be merged. */
  public static final class TypeChecker {
    /** Negative or zero when a ranks before b, that is a is the type both columns take. */
    public int compare(int a, int b) {
      return rank(b) - rank(a);
    }

    public boolean isCompatible(int a, int b) {
      int fa = family(a);
      int fb = family(b);
      return fa == fb || fa == FAMILY_ANY || fb == FAMILY_ANY;
    }
  }

  public static final Registry registry = new Registry();
  public static final Defaults defaults = new Defaults();
  public static final Defaults DEFAULT = defaults;
  public static final TypeChecker typeChecker = new TypeChecker();

  /** SET EXACT: when off (the xBase default) a string equals any longer string it begins. */
  private static volatile boolean exact = false;

  private static final int FAMILY_ANY = 0;
  private static final int FAMILY_NUMBER = 1;
  private static final int FAMILY_TEXT = 2;
  private static final int FAMILY_DATE = 3;
  private static final int FAMILY_BINARY = 4;
  private static final int FAMILY_OTHER = 5;

  private Object data;
  /** The connection's QueryEngineMode=CaseSensitive at creation (QueryExecutionContext.isCaseSensitive()); off, text compares ignoring case. */
  private final boolean caseSensitive;
  private Object owner;

  protected TypeConstants(Object data, boolean caseSensitive) {
    this.data = data;
    this.caseSensitive = caseSensitive;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public Object getNode() {
    return data;
  }

  public Object getValue() {
    return data;
  }

  public void setValue(Object value) {
    this.data = value;
  }

  public void setOwner(Object owner) {
    this.owner = owner;
  }

  public Object getOwner() {
    return owner;
  }

  public boolean isNull() {
    return data == null;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  /** A leaf is a value without a datum, the SQL NULL. */
  public boolean isLeaf() {
    return data == null;
  }

  /** The declared type; UNKNOWN_TYPE unless a subclass keeps one. */
  public int getDeclaredType() {
    return UNKNOWN_TYPE;
  }

  /** The type of the value: the declared one, or the one of the datum. */
  public int getDepth() {
    int declared = getDeclaredType();
    return declared != UNKNOWN_TYPE ? declared : typeOf(data);
  }

  /** Whether the value is of an integral type (TINYINT, SMALLINT, INTEGER, BIGINT). */
  public boolean isIntegral() {
    int type = getDepth();
    return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
  }

  public int compareWith(TreeNode2 other, QueryExecutionContext context) {
    Object b = other == null ? null : other.getData();
    if (!caseSensitive && data instanceof String && b instanceof String) {
      return compareText(((String) data).toLowerCase(), ((String) b).toLowerCase());
    }
    return compareValues(data, b);
  }

  @Override
  public String toString() {
    return data == null ? "NULL" : data.toString();
  }

  /** Sets SET EXACT for string comparisons. */
  public static void register(boolean exactOn) {
    exact = exactOn;
  }

  public static boolean isExact() {
    return exact;
  }

  /** The java.sql.Types code of a datum. */
  public static int typeOf(Object value) {
    if (value == null) return Types.NULL;
    if (value instanceof Boolean) return Types.BOOLEAN;
    if (value instanceof Byte) return Types.TINYINT;
    if (value instanceof Short) return Types.SMALLINT;
    if (value instanceof Integer) return Types.INTEGER;
    if (value instanceof Long || value instanceof BigInteger) return Types.BIGINT;
    if (value instanceof Float) return Types.REAL;
    if (value instanceof Double) return Types.DOUBLE;
    if (value instanceof BigDecimal) return Types.DECIMAL;
    if (value instanceof String || value instanceof Character) return Types.VARCHAR;
    if (value instanceof java.sql.Date) return Types.DATE;
    if (value instanceof java.sql.Time) return Types.TIME;
    if (value instanceof DateTime || value instanceof java.util.Date) return Types.TIMESTAMP;
    if (value instanceof byte[]) return Types.VARBINARY;
    return Types.OTHER;
  }

  /** A null value of the given type. */
  public static TreeNode2 createValue(int type, QueryExecutionContext context) {
    return new NullableIntValue(null, type, false);
  }

  public static TreeNode2 convert(TreeNode2 value, int type, QueryExecutionContext context) throws Exception {
    return convert(value, type, UNKNOWN_TYPE, context);
  }

  /** The value as the given type; the size does not change the datum. */
  public static TreeNode2 convert(TreeNode2 value, int type, int size, QueryExecutionContext context) throws Exception {
    if (value == null || value.isLeaf() || type == UNKNOWN_TYPE || type == Types.NULL) return value;
    return new NullableIntValue(coerce(value.getData(), type), type, false);
  }

  /** The value as the type of target. */
  public static TreeNode2 convert(TreeNode2 target, TreeNode2 value, QueryExecutionContext context) throws Exception {
    return convert(value, target.getDepth(), target.getDeclaredType(), context);
  }

  public static TreeNode2 add(TreeNode2 a, TreeNode2 b, QueryExecutionContext context) {
    return arithmetic(a, b, '+');
  }

  public static TreeNode2 add(TreeNode2 a, TreeNode2 b, int type) {
    return arithmetic(a, b, '+');
  }

  public static TreeNode2 subtract(TreeNode2 a, TreeNode2 b, int type) {
    return arithmetic(a, b, '-');
  }

  /**
   * a divided by n (AVG: AvgAggregate types it DOUBLE unless the sum is DECIMAL); decimals give
   * an exact decimal, and dividing by 0 gives NULL.
   */
  public static TreeNode2 divide(TreeNode2 a, long n) {
    if (a == null || a.isLeaf() || n == 0) return new NullableIntValue(null);
    Object v = a.getData();
    if (v instanceof Double || v instanceof Float || isIntegral(v)) {
      return new NullableIntValue(Double.valueOf(((Number) v).doubleValue() / n));
    }
    return new NullableIntValue(toDecimal(v).divide(BigDecimal.valueOf(n), MathContext.DECIMAL128));
  }

  private static TreeNode2 arithmetic(TreeNode2 a, TreeNode2 b, char op) {
    if (a == null || b == null || a.isLeaf() || b.isLeaf()) return new NullableIntValue(null);
    Object x = a.getData();
    Object y = b.getData();
    Object result;
    if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
      double p = toDecimal(x).doubleValue();
      double q = toDecimal(y).doubleValue();
      result = Double.valueOf(op == '+' ? p + q : p - q);
    } else if (isIntegral(x) && isIntegral(y)) {
      long p = ((Number) x).longValue();
      long q = ((Number) y).longValue();
      result = Long.valueOf(op == '+' ? Math.addExact(p, q) : Math.subtractExact(p, q));
    } else {
      BigDecimal p = toDecimal(x);
      BigDecimal q = toDecimal(y);
      result = op == '+' ? p.add(q) : p.subtract(q);
    }
    return new NullableIntValue(result);
  }

  private static boolean isIntegral(Object v) {
    return v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long;
  }

  private static BigDecimal toDecimal(Object v) {
    if (v instanceof BigDecimal) return (BigDecimal) v;
    if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
    if (isIntegral(v)) return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof Number) return BigDecimal.valueOf(((Number) v).doubleValue());
    if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    return new BigDecimal(v.toString().trim());
  }

  /** The datum as the Java class of the given java.sql.Types code. */
  public static Object coerce(Object v, int type) throws Exception {
    if (v == null) return null;
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN:
        if (v instanceof Boolean) return v;
        if (v instanceof Number) return Boolean.valueOf(((Number) v).doubleValue() != 0);
        String s = v.toString().trim();
        // xBase logicals are written T/F or Y/N
        return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t")
            || s.equalsIgnoreCase("y") || s.equals("1"));
      case Types.TINYINT:
        return Byte.valueOf(toDecimal(v).byteValue());
      case Types.SMALLINT:
        return Short.valueOf(toDecimal(v).shortValue());
      case Types.INTEGER:
        return Integer.valueOf(toDecimal(v).intValue());
      case Types.BIGINT:
        return Long.valueOf(toDecimal(v).longValue());
      case Types.REAL:
        return Float.valueOf(toDecimal(v).floatValue());
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.valueOf(toDecimal(v).doubleValue());
      case Types.DECIMAL:
      case Types.NUMERIC:
        return toDecimal(v);
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.CLOB:
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        if (v instanceof DateTime) return v;
        if (v instanceof java.util.Date) return new DateTime((java.util.Date) v);
        return DateTime.parse(v.toString().trim());
      default:
        return v;
    }
  }

  /** Compares two data; NULL sorts first, numbers by value, strings by the SET EXACT rules. */
  public static int compareValues(Object a, Object b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    if (a instanceof Number && b instanceof Number) return toDecimal(a).compareTo(toDecimal(b));
    // a number and a text: the text is read as a number (as RowKey.assignValue converts a constant
    // to the column's type); text that is no number still compares as text
    if ((a instanceof Number && b instanceof String) || (a instanceof String && b instanceof Number)) {
      try {
        return toDecimal(a).compareTo(toDecimal(b));
      } catch (NumberFormatException e) {
      }
    }
    if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
    if (a instanceof DateTime && b instanceof DateTime) return ((DateTime) a).compareTo((DateTime) b);
    if (a instanceof java.util.Date && b instanceof java.util.Date) return ((java.util.Date) a).compareTo((java.util.Date) b);
    return compareText(a.toString(), b.toString());
  }

  /** xBase string comparison: trailing blanks do not count; without SET EXACT the left side is cut to the right's length. */
  public static int compareText(String a, String b) {
    a = a.stripTrailing();
    b = b.stripTrailing();
    if (!exact && a.length() > b.length()) a = a.substring(0, b.length());
    return a.compareTo(b);
  }

  private static int family(int type) {
    switch (type) {
      case Types.NULL:
        return FAMILY_ANY;
      case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
      case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL:
      case Types.NUMERIC:
        return FAMILY_NUMBER;
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
        return FAMILY_TEXT;
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return FAMILY_DATE;
      case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
        return FAMILY_BINARY;
      default:
        return FAMILY_OTHER;
    }
  }

  /** Within a family the wider type ranks higher. */
  private static int rank(int type) {
    switch (type) {
      case Types.NULL: return 0;
      case Types.BIT: case Types.BOOLEAN: return 1;
      case Types.TINYINT: return 2;
      case Types.SMALLINT: return 3;
      case Types.INTEGER: return 4;
      case Types.BIGINT: return 5;
      case Types.DECIMAL: case Types.NUMERIC: return 6;
      case Types.REAL: return 7;
      case Types.FLOAT: case Types.DOUBLE: return 8;
      case Types.CHAR: case Types.NCHAR: return 10;
      case Types.VARCHAR: case Types.NVARCHAR: return 11;
      case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return 12;
      case Types.TIME: return 20;
      case Types.DATE: return 21;
      case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 22;
      case Types.BINARY: return 30;
      case Types.VARBINARY: return 31;
      case Types.LONGVARBINARY: case Types.BLOB: return 32;
      default: return 40;
    }
  }
}
