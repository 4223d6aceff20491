/*
 * Translates between java.sql.Types codes, type names and MySQL column type bytes, and converts
 * single values between Java objects and the MySQL binary and text forms. toDdlType and
 * toTypeNameAndSizes produce column declarations and bare type names. toMysqlTypeCode and
 * parseTypeCode yield the type byte that writeBinaryValue and readBinaryValue switch on, while
 * toTextValue and parseDateOrDefault normalise text values. The methods are static and share only
 * the EPOCH_DATE constant.
 */
package SelveVik;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Date;

/**
 * Utility class for MySQL data type operations: type code mapping,
 * binary/text value encoding, and DDL type generation.
 */
class MysqlTypes
{
  /**
   * Fallback in toTextValue when date text cannot be parsed: midnight at the start of 1970.
   */
  public static final DateValue2 EPOCH_DATE=new DateValue2(1970,1,1,0,0,0);

  /**
   * x is the VARCHAR or binary length, and y and z are the decimal precision and scale. c is
   * unboxed for VARCHAR, so it must be non-null there. Example: VARCHAR with x=600 and c true
   * gives TEXT, and with x=100 it gives varchar(100). SMALLINT becomes int, and codes with no
   * branch become TEXT.
   */
  public static String toDdlType(int typeCode,int x,int y,int z,Boolean c) {
    String s=null;
    if(typeCode==Types.VARCHAR) {
      if(c && x>512) s="TEXT";
      else s=String.format("varchar(%d)",x);
    } else if(typeCode==Types.DOUBLE)
      s="double";
    else if(typeCode==Types.DECIMAL)
      s=StringUtil.formatMessage("decimal({0},{1})",false,new Object[]{y,z});
    else if(typeCode==Types.BIGINT)
      s="bigint";
    else if(typeCode==Types.INTEGER || typeCode==Types.SMALLINT)
      s="int";
    else if(typeCode==Types.DATE)
      s="date";
    else if(typeCode==Types.TIMESTAMP)
      s="datetime";
    else if(typeCode==Types.BOOLEAN)
      s="tinyint";
    else if(typeCode==Types.BINARY)
      s="binary("+x+")";
    else if(typeCode==Types.VARBINARY || typeCode==Types.LONGVARBINARY)
      s="varbinary("+x+")";
    else
      s="TEXT";
    return s;
  }

  /**
   * Returns the bare type name and writes a default precision into sizes[0] and a scale into
   * sizes[1], with -1 meaning none, so sizes needs at least two elements. BINARY, VARBINARY and
   * the TEXT fallback leave sizes untouched.
   */
  public static String toTypeNameAndSizes(int typeCode,int[] sizes) {
    if(typeCode==Types.VARCHAR) {
      sizes[0]=-1; sizes[1]=-1;
      return "varchar";
    } else if(typeCode==Types.DOUBLE) {
      sizes[0]=10; sizes[1]=5;
      return "double";
    } else if(typeCode==Types.DECIMAL) {
      sizes[0]=10; sizes[1]=5;
      return "decimal";
    } else if(typeCode==Types.INTEGER) {
      sizes[0]=10; sizes[1]=0;
      return "int";
    } else if(typeCode==Types.SMALLINT) {
      sizes[0]=5; sizes[1]=0;
      return "smallint";
    } else if(typeCode==Types.BIGINT) {
      sizes[0]=19; sizes[1]=0;
      return "bigint";
    } else if(typeCode==Types.TINYINT) {
      sizes[0]=3; sizes[1]=0;
      return "tinyint";
    } else if(typeCode==Types.DATE) {
      sizes[0]=-1; sizes[1]=-1;
      return "date";
    } else if(typeCode==Types.TIMESTAMP) {
      sizes[0]=-1; sizes[1]=-1;
      return "datetime";
    } else if(typeCode==Types.TIME) {
      sizes[0]=-1; sizes[1]=-1;
      return "time";
    } else if(typeCode==Types.BOOLEAN) {
      // BOOLEAN reports precision 1 with no scale, under the upper-case name TINYINT.
      sizes[0]=1; sizes[1]=-1;
      return "TINYINT";
    } else if(typeCode==Types.BINARY)
      return "binary";
    else if(typeCode==Types.VARBINARY || typeCode==Types.LONGVARBINARY)
      return "varbinary";
    else
      return "TEXT";
  }

  /**
   * Codes with no case keep the 0xFD default. DECIMAL maps to 0, which writeBinaryValue sends as
   * text.
   */
  public static int toMysqlTypeCode(int typeCode) {
    int mysqlType=0xFD; // text
    switch (typeCode) {
    case Types.BIGINT:
      mysqlType=0x08; break;
    case Types.DECIMAL:
      mysqlType=0x0; break;
    case Types.DATE:
      mysqlType=0x0a; break;
    case Types.TIME:
      mysqlType=0x0b; break;
    case Types.FLOAT:
      mysqlType=0x04; break;
    case Types.DOUBLE:
      mysqlType=0x05; break;
    case Types.SMALLINT:
      mysqlType=0x02; break;
    case Types.INTEGER:
      mysqlType=0x03; break;
    case Types.BOOLEAN:
    case Types.TINYINT:
      mysqlType=0x01; break;
    case Types.TIMESTAMP:
      mysqlType=0x07; break;
    case Types.BLOB:
    case Types.BINARY:
    case Types.VARBINARY:
      mysqlType=0xfc; break;
    case Types.VARCHAR:
    case Types.JAVA_OBJECT:
    case 66647:
      mysqlType=0xfd; break;
    }
    return mysqlType;
  }

  /**
   * The match ignores case, and a leading SYSTEM. prefix of 7 characters is stripped, so
   * system.int32 becomes INT32 and returns 0x03. DATETIME gives 0x0c, whereas toMysqlTypeCode
   * never produces it. Names with no match fall back to 0xfd.
   */
  public static int parseTypeCode(String typeName) {
    String s=typeName.toUpperCase();
    if(s.startsWith("SYSTEM."))
      s=s.substring(7);
    if(s.equals("STRING"))
      return 0xfd;
    if(s.equals("DOUBLE"))
      return 0x05;
    if(s.equals("INT") || s.equals("INT32") || s.equals("INTEGER"))
      return 0x03;
    if(s.equals("LONG") || s.equals("BIGINT"))
      return 0x08;
    if(s.equals("DATE"))
      return 0x0a;
    if(s.equals("DATETIME"))
      return 0x0c;
    if(s.equals("TIMESTAMP"))
      return 0x07;
    if(s.equals("BOOLEAN") || s.equals("BIT"))
      return 0x01;
    if(s.equals("FLOAT"))
      return 0x04;
    if(s.equals("SHORT") || s.equals("INT16"))
      return 0x02;
    if(s.equals("TIME"))
      return 0x0b;
    if(s.equals("DECIMAL"))
      return 0x0;
    return 0xfd; // default
  }

  /**
   * Writes the value at ordinal in the binary layout chosen by typeCode. Each cast requires the
   * object's class to fit the code; for example, code 8 needs a Long, and any other class throws
   * ClassCastException.
   */
  public static void writeBinaryValue(int typeCode,BinaryWriter pw,Charset encoding,int ordinal,MysqlQueryResult results) throws Exception {
    Object value=results.getObject(ordinal);
    if(value==null)
      return; // null has zero length
    // Code 0 ignores value and writes the string that results gives for this ordinal.
    if(typeCode==0) // decimal is sent as text
      MySqlPacketCodec.writeLengthEncodedString(pw,results.getString(-1,ordinal),encoding);
    else if(typeCode==8)
      pw.writeLong((Long)value);
    else if(typeCode==1) {
      // Code 1 accepts a Boolean, written as 1 or 0, or a Byte.
      if(value instanceof Boolean) {
        if((Boolean)value)
          pw.writeByte(1);
        else
          pw.writeByte(0);
      } else pw.writeByte((Byte)value);
    } else if(typeCode==10 || typeCode==11 || typeCode==7 || typeCode==12) {
      DateTime dateValue=null;
      if(value instanceof DateTime)
        dateValue=(DateTime)value;
      else if(value instanceof Date)
        dateValue=new DateTime((Date)value);
      // Values that are neither DateTime nor Date write nothing for temporal types.
      if(dateValue!=null) {
        // Date layout: length byte 4, then 2 bytes of year and 1 byte each for month and day.
        if(typeCode==10) {
          pw.writeByte(4);
          pw.writeShort(dateValue.getYear());
          pw.writeByte(dateValue.getMonth());
          pw.writeByte(dateValue.getDayOfMonth());
        } else if(typeCode==11) {
          // Time layout: length 12 covers five zero bytes, three bytes for hour, minute and
          // second, and 4 bytes of milliseconds.
          pw.writeByte(12);
          pw.write(new byte[5]);
          pw.writeByte(dateValue.getHour());
          pw.writeByte(dateValue.getMinute());
          pw.writeByte(dateValue.getSecond());
          pw.writeInt(dateValue.getMillisecond());
        } else { // timestamp
          // Codes 7 and 12 use length 11: 2 bytes of year, five single bytes for month through
          // second, and 4 bytes of milliseconds.
          pw.writeByte(11);
          pw.writeShort(dateValue.getYear());
          pw.writeByte(dateValue.getMonth());
          pw.writeByte(dateValue.getDayOfMonth());
          pw.writeByte(dateValue.getHour());
          pw.writeByte(dateValue.getMinute());
          pw.writeByte(dateValue.getSecond());
          pw.writeInt(dateValue.getMillisecond());
        }
      } // else null
    } else if(typeCode==3)
      pw.writeInt((Integer)value);
    else if(typeCode==2)
      pw.writeShort((Integer)value);
    else if(typeCode==4)
      pw.writeFloat((Float)value);
    else if(typeCode==6) { // null
    } else if(typeCode==5)
      pw.writeDouble((Double)value);
    else if(typeCode==15 || typeCode==253 || typeCode==254)
      MySqlPacketCodec.writeLengthEncodedString(pw,(String)value,encoding);
    else
      throw new TextException("MySql data type "+typeCode+" is not supported in binary protocol.");
  }

  /**
   * Reads one value of the given code, following the layouts writeBinaryValue produces. Any
   * exception while reading is caught and returns null, as do code 6 and codes with no case.
   * Temporal codes return DateValue2 without the fraction, and time values take the date
   * 1970-01-01.
   */
  public static Object readBinaryValue(int typeCode,ByteArrayStream reader,Charset encoding) {
    Object value=null;
    try {
      switch (typeCode) {
      case 1:
        value = reader.read();
        break;
      case 2:
        value = reader.readInt16();
        break;
      case 3:
        value = reader.readInt32();
        break;
      case 4:
        value = ByteArrayStream.bytesToFloat(reader.readBytes(4));
        break;
      case 5:
        value = ByteArrayStream.bytesToDouble(reader.readBytes(8));
        break;
      case 6: // null
        break;
      case 7: // timestamp
      case 12: // datetime
        // The length byte is read but not used; this case always consumes 2+5+4 more bytes.
        reader.read(); // length
        int year=reader.readInt16();
        int month=reader.read();
        int day=reader.read();
        int hour=reader.read();
        int minute=reader.read();
        int second=reader.read();
        reader.readInt32(); // fraction is not kept
        value=new DateValue2(year,month,day,hour,minute,second);
        break;
      case 8:
        value = reader.readInt64();
        break;
      case 10: // date
        // This case consumes the length byte plus 4 bytes: the year short, then month and day.
        reader.read(); // length
        year=reader.readInt16();
        month=reader.read();
        day=reader.read();
        value=new DateValue2(year,month,day);
        break;
      case 11: // time
        reader.read(); // length
        // These five bytes sit in the place where writeBinaryValue writes zeros.
        reader.readBytes(5);
        hour=reader.read();
        minute=reader.read();
        second=reader.read();
        reader.readInt32(); // fraction is not kept
        value=new DateValue2(1970,1,1,hour,minute,second);
        break;
      case 15:
      case 252:
      case 253:
      case 254:
        value=MySqlPacketCodec.readLengthEncodedString(reader,encoding);
        break;
      }
    } catch(Exception ex) {
      return null;
    }
    return value;
  }

  /**
   * Null returns null, and so does an empty string unless the code is 254, 15 or 253. Code 1 turns
   * true or false, in any case, into 1 or 0 and leaves other text alone. Codes 10 and 12 reformat
   * through DateValue2, and text that fails to parse becomes the 1970 epoch. Code 16 gives 1 for
   * true or 1 and 0 for anything else. All other codes return the value unchanged.
   */
  public static String toTextValue(int textType,String value) throws CodedException2 {
    if(value==null)
      return null;
    else if(value.length()>0 || textType==254 || textType==15 || textType==253) {
      switch(textType) {
      case 1: // "TINYINT"
        if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
          return value.equalsIgnoreCase("true")?"1":"0";
        break;
      case 10:
        DateValue2 d=parseDateOrDefault(value,null,EPOCH_DATE);
        return d.toDateString(); // date
      case 12:
        d=parseDateOrDefault(value,null,EPOCH_DATE);
        return d.toDateTimeString(); // datetime
      case 16:
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")?"1":"0";
      }
    } else
      return null;
    return value;
  }

  /**
   * Parses with format when one is given and with the default parse otherwise; any exception
   * returns def instead.
   */
  public static DateValue2 parseDateOrDefault(String text,String format,DateValue2 def) {
    DateValue2 d=null;
    try {
      if(format==null || format.length()<=0)
        d=DateValue2.parse(text);
      else
        d=DateValue2.parse(text,format);
    } catch(Exception ex) {
      return def;
    }
    return d;
  }
}
