/*
 * Adapts a DatabaseValueConverter to ValueAccessor, turning a loosely typed value into a requested
 * Java type. Most readers follow one pattern. A null value returns the caller's default. A String
 * goes through convertString with a type code, and a null result falls back to the default. For
 * some types a value that already has the wanted boxed type is unwrapped directly, and anything
 * else goes to the matching converter method. resolveDelegate supplies the converter on each call.
 */
package SelveVik;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Types;

public class ConvertingValueAccessor
  implements ValueAccessor {
  /**
   * Stays null until the first resolveDelegate call when the no-argument constructor was used.
   */
  private DatabaseValueConverter delegate;
  
  public ConvertingValueAccessor() {
    this(null);
  }
  
  public ConvertingValueAccessor(DatabaseValueConverter delegate) {
    this.delegate = delegate;
  }
  
  @Override
  public BigDecimal readDecimal(Object key, BigDecimal default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      // The converter's result is cast to the expected type, so any other type throws
      // ClassCastException, while null means no value and returns the default; the other String
      // branches work the same way.
      Object value = resolveDelegate().convertString(key
        .toString(), 3, -1);
      return value == null ? default_ : (BigDecimal)value;
    }
    return resolveDelegate().toBigDecimalScale(key, -1);
  }
  
  @Override
  public double readDouble(Object key, double default_) throws Exception
  {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String)) {
      Object value = resolveDelegate().convertString(key
        .toString(), 8, 0);
      return value == null ? default_ : ((Double)value)
        .doubleValue();
    }
    return resolveDelegate().toDoubleScale(key, 0);
  }
  
  public float getFloat(Object key, float default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString(key
        .toString(), 6, 0);
      return value == null ? default_ : ((Float)value).floatValue();
    }
    return resolveDelegate().toFloatScale(key, 0);
  }
  
  @Override
  public int readInt(Object key, int default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString(key
        .toString(), 4, 0);
      return value == null ? default_ : ((Integer)value).intValue();
    }
    // An Integer is returned without going through the converter.
    if ((key instanceof Integer)) {
      return ((Integer)key).intValue();
    }
    return resolveDelegate().toIntValue(key);
  }
  
  @Override
  public long readLong(Object key, long default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString(key
        .toString(), -5, 0);
      return value == null ? default_ : ((Long)value).longValue();
    }
    if ((key instanceof Long)) {
      return ((Long)key).longValue();
    }
    return resolveDelegate().toLongValue(key);
  }
  
  public short getShort(Object key, short default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString((String)key, Types.SMALLINT, 0);
      
      return value == null ? default_ : ((Short)value).shortValue();
    }
    if ((key instanceof Short)) {
      return ((Short)key).shortValue();
    }
    return resolveDelegate().toShortValue(key);
  }
  
  public byte getByte(Object key, byte default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString(key
        .toString(), -6, 0);
      return value == null ? default_ : ((Byte)value).byteValue();
    }
    if ((key instanceof Byte)) {
      return ((Byte)key).byteValue();
    }
    return resolveDelegate().toByteValue(key);
  }
  
  @Override
  public byte[] readBytes(Object key, Charset defaultCharset, byte[] default_)
    throws Exception
  {
    // No null check here: the value, the charset and the default all go straight to the converter.
    return resolveDelegate().toBytes(key, defaultCharset, default_);
  }
  
  @Override
  public boolean readBoolean(Object key, boolean default_)
    throws Exception {
    if (key == null) {
      return default_;
    }
    if ((key instanceof String))
    {
      Object value = resolveDelegate().convertString(key
        .toString(), 16, 0);
      return value == null ? default_ : ((Boolean)value)
        .booleanValue();
    }
    if ((key instanceof Boolean)) {
      return ((Boolean)key).booleanValue();
    }
    return resolveDelegate().toBooleanValue(key);
  }
  
  @Override
  public DateTime readValue(Object key, DateTime default_)
    throws Exception
  {
    // The default is passed to the converter and is also used if the converter returns null.
    Object value = resolveDelegate().toDate(key, default_);
    return value == null ? default_ : (DateTime)value;
  }
  
  public DateTime toDateTime(Object key, DateTime default_)
    throws Exception
  {
    if (key == null) {
      return default_;
    }
    // A DateTime is rebuilt from year, month and day only. Any other value is converted from its
    // toString text, and that result is returned without a fallback to the default.
    if ((key instanceof DateTime))
    {
      DateTime dt = (DateTime)key;
      return new DateTime(dt.getYear(), dt.getMonth(), dt.getDayOfMonth());
    }
    return resolveDelegate().toDate(key.toString());
  }
  
  @Override
  public String readString(Object key, String default_)
    throws Exception
  {
    if (key == null) {
      return default_;
    }
    // Every non-null value, Strings included, goes through toText.
    return resolveDelegate().toText(key);
  }
  
  @Override
  public Object readIndexed(Object key, int targetType, int valueFlag, Object default_)
    throws Exception
  {
    if (key == null) {
      return default_;
    }
    // The caller's default only applies to a null value. Each listed type calls a typed converter
    // method with a zero, false or null default of its own instead.
    switch (targetType)
    {
    case Types.DOUBLE: 
      return resolveDelegate().toDouble(key, 0.0D);
    case Types.INTEGER: 
      return resolveDelegate().toInt(key, 0);
    case Types.SMALLINT: 
      return resolveDelegate().toShort(key, (short)0);
    case Types.BIGINT: 
      return resolveDelegate().toLong(key, 0L);
    case Types.BOOLEAN: 
      return resolveDelegate().toBoolean(key, false);
    case Types.FLOAT: 
      return resolveDelegate().toFloat(key, 0.0F);
    case Types.TINYINT: 
      return resolveDelegate().toByte(key, (byte)0);
    case Types.BLOB: 
    case Types.BINARY: 
    case Types.VARBINARY: 
    case Types.LONGVARBINARY: 
      return resolveDelegate().toBinary(key, (byte[])null);
    case Types.VARCHAR: 
      return readString(key, (String)null);
    case Types.TIME: 
      return resolveDelegate().toDateTime(key, null);
    case Types.TIMESTAMP: 
      return resolveDelegate().toDate(key, (DateTime)null);
    // These four codes go to convert with the original value, not its text.
    case 5000: 
    case 5001: 
    case 5002: 
    case 5003: 
      return resolveDelegate().convert(key, targetType, valueFlag);
    }
    // Any type not listed is converted from the text form of the value.
    DatabaseValueConverter conv = resolveDelegate();
    return conv.convert((Object)conv.toText(key), targetType, valueFlag);
  }
  
  /**
   * On first use this takes copy() of the shared DatabaseValueConverter.instance, stores it, and
   * returns the same object on every later call.
   */
  private DatabaseValueConverter resolveDelegate()
  {
    if (delegate == null) {
      delegate = DatabaseValueConverter.instance.copy();
    }
    return delegate;
  }
}
