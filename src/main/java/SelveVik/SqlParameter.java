/*
 * Holds a named, typed value for a statement parameter and renders it as text. format returns null
 * when there is no value and returns strings as they are; anything else goes through formatValue.
 * formatValue picks a pattern from the DateFormatSpec by the value's class, and for a plain
 * java.util.Date by sqlType, falling back to yyyy-MM-dd HH:mm:ss. Byte arrays and input streams
 * become lowercase hex, and when signed is false, negative integral values are reinterpreted as
 * unsigned.
 */
package SelveVik;

import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Locale;

/**
 * A named, typed value bound to a statement parameter.
 */
public class SqlParameter
{
   /**
    * Lowercase hex digits, indexed by nibble value.
    */
   private static final char[ ] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

   public static final DateFormatSpec DEFAULT_FORMAT = new DateFormatSpec( null, "yyyy-MM-dd HH:mm:ss", null, null );

   private int sqlType;
   /**
    * Byte length, set only by the stream constructor; every other constructor leaves it at 0.
    */
   private int length;
   private Object value;
   private boolean signed;
   private DateFormatSpec format = null;
   private int scale;
   private String name;

   public SqlParameter( String pName, Object pValue )
   {
      // Without a type, the parameter is VARCHAR with scale 0 and signed.
      this( pName, Types.VARCHAR, 0, pValue );
   }

   public SqlParameter( String pName, int pSqlType, Object pValue )
   {
      this( pName, pSqlType, 0, pValue );
   }

   public SqlParameter( String pName, int pSqlType, int pScale, Object pValue )
   {
      this( pName, pSqlType, pScale, pValue, true );
   }

   /**
    * @param pName
    * @param pSqlType
    * @param pScale
    * @param pValue
    * @param isSigned
    *           when false, negative integral values are formatted as
    *           unsigned.
    */
   public SqlParameter( String pName, int pSqlType, int pScale, Object pValue, boolean isSigned )
   {
      this.name = pName;
      this.sqlType = pSqlType;
      this.scale = pScale;
      this.value = pValue;
      this.signed = isSigned;
   }

   public SqlParameter( String pName, int pSqlType, int pScale, InputStream pValue, int length )
   {
      this.name = pName;
      this.sqlType = pSqlType;
      this.scale = pScale;
      this.value = pValue;
      this.length = length;

      this.signed = true;
   }

   public String getName( )
   {
      return name;
   }

   public void setName( String name )
   {
      this.name = name;
   }

   public int getSqlType( )
   {
      return sqlType;
   }

   public void setSqlType( int sqlType )
   {
      this.sqlType = sqlType;
   }

   public int getScale( )
   {
      return scale;
   }

   public int getLength( )
   {
      return length;
   }

   public boolean isSigned( )
   {
      return signed;
   }

   public Object getValue( )
   {
      return value;
   }

   public void setValue( Object value )
   {
      this.value = value;
   }

   public void setScale( int scale )
   {
      this.scale = scale;
   }

   public DateFormatSpec getFormat( )
   {
      return format;
   }

   public void setFormat( DateFormatSpec format )
   {
      this.format = format;
   }

   public String formatUs( )
   {
      return format( Locale.US );
   }

   /**
    * Formats the value as text; strings are returned unchanged.
    *
    * @param p_locale
    * @return the text, or null if there is no value
    */
   public String format( Locale p_locale )
   {
      // Strings bypass formatValue, so neither a pattern nor sign handling applies to them.
      if ( value == null )
         return null;
      else if ( value instanceof String )
         return (String) value;
      else
         return formatValue( value, p_locale, format, sqlType, signed );
   }

   @Override public Object clone( )
   {
      // The copy is built through the five-argument constructor from name, type, scale, value and
      // signedness.
      return new SqlParameter( name, sqlType, scale, value, signed );
   }

   private static String formatValue( Object value, Locale p_locale, DateFormatSpec format, int sqlType, boolean signed )
   {
      if ( value == null )
         return "";
      if ( value instanceof DateTime )
      {
         DateTime tmpValue = (DateTime) value;
         // A DateTime whose tag is outside 0 to 2 matches none of the branches below and ends in
         // value.toString().
         final int valueTag = tmpValue.getTag( );
         // 0: date and time, 1: date, 2: time
         if ( valueTag == 0 )
         {
            // Each tag reads its own pattern from the spec. A missing or empty pattern falls back
            // to the full yyyy-MM-dd HH:mm:ss, even for date-only or time-only values.
            if ( format == null || StringUtil.isEmpty( format.timestampPattern ) )
            {
               return tmpValue.format( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               return tmpValue.format( format.timestampPattern );
            }
         }
         else if ( valueTag == 1 )
         {
            if ( format == null || StringUtil.isEmpty( format.datePattern ) )
            {
               return tmpValue.format( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               return tmpValue.format( format.datePattern );
            }
         }
         else if ( valueTag == 2 )
         {
            if ( format == null || StringUtil.isEmpty( format.timePattern ) )
            {
               return tmpValue.format( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               return tmpValue.format( format.timePattern );
            }
         }
      }
      if ( value instanceof DateValue )
      {
         DateValue tmpValue = (DateValue) value;

         if ( format == null || StringUtil.isEmpty( format.datePattern ) )
         {
            return tmpValue.format( "yyyy-MM-dd HH:mm:ss" );
         }
         else
         {
            return tmpValue.format( format.datePattern );
         }
      }
      else if ( value instanceof TimeValue )
      {
         TimeValue tmpValue = (TimeValue) value;

         // TimeValue formats through an options object whose pattern field carries the chosen
         // pattern.
         TimeValue.FormatOptions formatOptions = TimeValue.newFormatOptions( );

         if ( format == null || StringUtil.isEmpty( format.timePattern ) )
         {
            formatOptions.pattern = "yyyy-MM-dd HH:mm:ss";
         }
         else
         {
            formatOptions.pattern = format.timePattern;
         }

         return tmpValue.formatWith( formatOptions );
      }
      else if ( value instanceof Date )
      {
         SimpleDateFormat formatter = null;

         // java.sql.Time, java.sql.Date and Timestamp extend java.util.Date, so they are tested
         // before the plain Date case, which is the only one that looks at sqlType.
         if ( value instanceof Time )
         {
            if ( format == null || StringUtil.isEmpty( format.timePattern ) )
            {
               formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               formatter = new SimpleDateFormat( format.timePattern );
            }
         }// end if(value instanceof java.sql.Time)
         else if ( value instanceof java.sql.Date )
         {
            if ( format == null || StringUtil.isEmpty( format.datePattern ) )
            {
               formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               formatter = new SimpleDateFormat( format.datePattern );
            }
         }// end else if(value instanceof java.sql.Date)
         else if ( value instanceof Timestamp )
         {
            if ( format == null || StringUtil.isEmpty( format.timestampPattern ) )
            {
               formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            }
            else
            {
               formatter = new SimpleDateFormat( format.timestampPattern );
            }
         }// end else if(value instanceof java.sql.Timestamp)
         else if ( value instanceof java.util.Date )
         {
            // A plain Date uses the pattern that matches sqlType: TIMESTAMP, DATE or TIME. Any
            // other type uses the default pattern.
            if ( Types.TIMESTAMP == sqlType )
            {
               if ( format == null || StringUtil.isEmpty( format.timestampPattern ) )
               {
                  formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
               }
               else
               {
                  formatter = new SimpleDateFormat( format.timestampPattern );
               }
            }// end if(Types.TIMESTAMP == sqlType)
            else if ( Types.DATE == sqlType )
            {
               if ( format == null || StringUtil.isEmpty( format.datePattern ) )
               {
                  formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
               }
               else
               {
                  formatter = new SimpleDateFormat( format.datePattern );
               }
            }// end else if(Types.DATE == sqlType)
            else if ( Types.TIME == sqlType )
            {
               if ( format == null || StringUtil.isEmpty( format.timePattern ) )
               {
                  formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
               }
               else
               {
                  formatter = new SimpleDateFormat( format.timePattern );
               }
            }// end else if(Types.TIME == sqlType)
            else
            {
               formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            }
         }// end else if(value instanceof java.util.Date)

         // Every branch above sets formatter, because the last test catches any remaining
         // java.util.Date. A new formatter is created on each call.
         return formatter.format( value );

      }// end else if(value instanceof Date)
      else if ( value instanceof LocalDateTime )
      {
         LocalDateTime tmpValue = (LocalDateTime) value;

         if ( format == null || StringUtil.isEmpty( format.timestampPattern ) )
         {
            return DateTimes.format( tmpValue, "yyyy-MM-dd HH:mm:ss" );
         }
         else
         {
            return DateTimes.format( tmpValue, format.timestampPattern );
         }
      }// end else if(value instanceof LocalDateTime)

      if ( value instanceof InputStream )
      {
         try
         {
            // Reading consumes the stream. If reading throws, the exception is dropped and
            // formatting continues to the generic toString() at the end.
            return streamToHex( (InputStream) value );
         }
         catch ( Exception e )
         {
            // 不处理
         }
      }
      if ( value instanceof byte[ ] )
      {
         return bytesToHex( (byte[ ]) value );
      }

      // Unsigned reinterpretation: Byte -1 becomes 255, Short -1 becomes 65535 and Integer -1
      // becomes the long 4294967295.
      if ( !signed )
      {
         if ( value instanceof Byte && ( ( (Byte) value).byteValue( ) < 0 ) )
         {
            value = ( (Byte) value ).byteValue( ) & 0x00ff;
         }
         else if ( value instanceof Short && ( ( (Short) value).shortValue( ) < 0 ) )
         {
            value = ( (Short) value ).shortValue( ) & 0x0000ffff;
         }
         else if ( value instanceof Integer && ( ( (Integer) value).intValue( ) < 0 ) )
         {
            value = ( (Integer) value ).intValue( ) & 0x00000000ffffffffL;
         }
         else if ( value instanceof Long && ( ( (Long) value).longValue( ) < 0 ) )
         {
            // For Long -1, -1 + Long.MAX_VALUE + 1 stays in range as Long.MAX_VALUE, and adding
            // Long.MAX_VALUE and 1 as BigInteger gives 18446744073709551615, the value plus 2^64,
            // returned as text.
            value = BigInteger.valueOf( ( (Long) value ).longValue( ) + Long.MAX_VALUE + 1 ).add( BigInteger.valueOf( Long.MAX_VALUE ) ).add( BigInteger.valueOf( 1 ) ).toString( );
         }
      }
      // Signed values, non-negative values and all other types fall back to toString().
      return value.toString( );
   }

   private static String streamToHex( InputStream in ) throws Exception
   {
      StringBuilder hex = new StringBuilder( );
      byte[ ] rxData = new byte[ 1024 ];
      int rxSize;

      // Reads 1024-byte chunks until read returns no bytes, emitting two hex digits per byte, high
      // nibble first.
      while ( ( rxSize = in.read( rxData, 0, rxData.length ) ) > 0 )
      {
         for ( int i = 0; i < rxSize; i++ )
         {
            // Masking with 0xf0 before the shift keeps the sign bit out of the index, so byte -1
            // gives ff.
            hex.append( HEX_DIGITS[ ( rxData[ i ] & 0xf0 ) >> 4 ] );
            hex.append( HEX_DIGITS[ rxData[ i ] & 0x0f ] );
         }
      }
      return hex.toString( );
   }

   private static String bytesToHex( byte[ ] in )
   {
      // A null array renders as an empty string.
      if ( in == null )
      {
         return "";
      }

      StringBuilder hex = new StringBuilder( );

      for ( int i = 0; i < in.length; i++ )
      {
         hex.append( HEX_DIGITS[ ( in[ i ] & 0xf0 ) >> 4 ] );
         hex.append( HEX_DIGITS[ in[ i ] & 0x0f ] );
      }

      return hex.toString( );
   }
}
