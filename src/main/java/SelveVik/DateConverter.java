/*
 * Converts date, time and timestamp column values for a connection. open builds a converter for a
 * TIME, DATE or TIMESTAMP column, tunes the server or client value converter for that type and
 * fixes what empty input returns. convert dispatches on the column type and the requested hint,
 * handles some cross-type cases itself and passes the rest to the configured converter.
 */
package SelveVik;

import java.sql.Types;

public class DateConverter extends AbstractColumnConverter
{
  /**
   * One shared 0001-01-01 00:00:00.000 instance; every converter whose defaultValue is set to it
   * returns this same object.
   */
  private static DateTime defaultOptions = new DateTime(1, 1, 1, 0, 0, 0, 0);
  private DateTime defaultValue;
  protected boolean keepRawString;

  public static DateConverter open(ConnectionContext conn, ColumnDescriptor column)
    throws CodedException2
  {
    if (conn == null)
      throw new IllegalArgumentException("Parameter conn is null");

    DatabaseValueConverter serverConverter = serverConverter(conn);
    DatabaseValueConverter clientConverter = clientConverter(conn);

    boolean minimumDateTime = conn.getBoolean("MinimumDateTime", false);

    DateConverter converter = null;
    switch (column.getDataType())
    {
    case Types.TIME:
      converter = new TimeConverter();
      // The format change goes to the object copy() returns, not to the one serverConverter(conn)
      // gave.
      serverConverter = serverConverter.copy();
      serverConverter.setTimeFormat("HH:mm:ss.fff");
      converter.keepRawString = listContains(conn.getProperty("KeepRawStringDataTypes"), "TIME");
      break;
    case Types.DATE:
      converter = new DateConverter();
      serverConverter = serverConverter.copy();
      serverConverter.setDateFormat("yyyy-MM-dd");
      break;
    case Types.TIMESTAMP:
      converter = new DateConverter();
      converter.setEnabled(conn.getFlag(DriverProperty.UseRSBTime, false));
      boolean useLocalTimeZone = StringUtil.parseBooleanStrict(column.getAttribute("useIndependentTime"), false);
      if (useLocalTimeZone)
      {
        clientConverter = clientConverter.copy();
        clientConverter.setUseRawDates(false);
      }
      break;
    default:
      break;
    }

    converter.configure(column, serverConverter, clientConverter);
    // MinimumDateTime wins over nullability; otherwise a nullable column yields null for empty
    // input and a non-nullable one yields 0001-01-01.
    if (minimumDateTime)
      converter.defaultValue = defaultOptions;
    else if (column != null)
      converter.defaultValue = column.isNullable()
        ? null
        : defaultOptions;

    return converter;
  }

  @Override
  public Object convert(Object value, int hint, int errorBehavior)
    throws CodedException2
  {
    int serverType = column.getDataType();
    // 12 is Types.VARCHAR: the value is converted as the column's own type and then rendered as
    // text by fallback.
    if (hint == 12) {
      Object obj = converter.convert(value, serverType, errorBehavior);
      return fallback.toText(obj);
    }

    // A TIMESTAMP column read as TIME (93, 92) keeps only the time of day, on date 0001-01-01,
    // tagged 2; this case and the VARCHAR case run before the empty check, so null reaches the
    // converter.
    if ((serverType == 93) && (hint == 92)) {
      Object v = converter.convert(value, Types.TIMESTAMP, errorBehavior);
      if (!(v instanceof DateTime)) {
        return v;
      }
      DateTime dt = (DateTime)v;
      DateTime ret = new DateTime(1, 1, 1, dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());

      ret.setTag(2);
      return ret;
    }

    // Null or an empty string gives the default fixed in open.
    if ((value == null) || (((value instanceof String)) && (StringUtil.isEmpty((String)value))))
    {
      return this.defaultValue;
    }

    if ((serverType == 91) && (hint == 93))
    {
      return converter.convert(value, Types.DATE, errorBehavior);
    }

    // TIME read as TIMESTAMP: 13:45:07 with fraction 250 becomes 1900-01-01 13:45:07.250.
    if ((serverType == 92) && (hint == 93))
    {
      Object obj = converter.convert(value, Types.TIME, errorBehavior);
      if ((obj instanceof DateTime)) {
        DateTime dt = (DateTime)obj;
        return new DateTime(1900, 1, 1, dt.getHour(), dt.getMinute(), dt.getSecond(), dt.getMillisecond());
      }
      if ((obj instanceof TimeValue)) {
        TimeValue tv = (TimeValue)obj;
        return new DateTime(1900, 1, 1, tv.getHour(), tv.getMinute(), tv.getSecond(), tv.getFraction());
      }
      return obj;
    }
    if ((serverType == 92) && (hint == 91))
    {
      throw ErrorBuilder.create(ErrorCategory.CORE, "The conversion from time to DATE is unsupported.");
    }

    return converter.convert(value, hint, errorBehavior);
  }
}
