/*
 * Converts values between SQL types, to text, and to booleans with a fallback.
 */
package SelveVik;

public interface SqlTypeConverter 
{
  String toText(Object value);

  Object convert(Object data, int type, int flags) throws Exception;

  boolean toBoolean(Object value, boolean defaultValue) throws Exception;
}
