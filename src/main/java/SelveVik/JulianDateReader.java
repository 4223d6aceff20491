/*
 * Reads an eight-byte timestamp: a Julian day number at bufPos and the milliseconds into that day
 * at bufPos + millisOffset.
 */
package SelveVik;

import java.util.Date;

class JulianDateReader extends ColumnValueReader
{
  private static int millisOffset = 4;

  public JulianDateReader()
  {
    super(ValueType2.TIME);
  }

  @Override
  public int readValue(int fieldLen, byte[] buf, int bufPos, RowBase.Column col) throws Exception
  {
    long date = ByteCodec.readInt(buf, bufPos) - 2440588; // julian date 2440588 is 1970-1-1.
    // Day 2440589 with 3600000 ms gives 86400000 + 3600000 = 90000000 ms, which Date takes as
    // milliseconds since the epoch.
    long millis = date * 24 * 60 * 60 * 1000L + ByteCodec.readInt(buf, bufPos + millisOffset);
    value = new DateTime(new Date(millis));
    // Tag 0: a timestamp, whose text keeps the time of day.
    ((DateTime)value).setTag(0);
    return bufPos + 8;
  }

  @Override
  public Object getHighValue()
  {
    return new DateTime(9999, 12, 31, 23, 59, 59, 999);
  }

  @Override
  public boolean isFixedWidth()
  {
    return true;
  }
}
