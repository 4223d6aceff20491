/*
 * Static helpers that turn database values into Timestamp, java.sql.Date, Time, Float, Double,
 * UUID, byte arrays or text. Each method returns null for null input and tests types in a fixed
 * order, with subclass checks placed before java.util.Date. Unsupported types raise
 * FunctionException for timestamps, dates and numbers, while toTime falls back to Time(0) and
 * toUuid returns null.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;

class TypeConverters {

    public static Timestamp toTimestamp(Object v) throws CodedException2 {
        if (v == null) return null;
        else if (v instanceof DateTime) {
            Date dt = ((DateTime) v).getJavaDate();
            return new Timestamp(dt.getTime());
        }
        else if (v instanceof java.sql.Timestamp) {
            return (Timestamp)v;
        }
        else if (v instanceof java.util.Date)
        {
            java.util.Date d2 = (java.util.Date)v;
            return new java.sql.Timestamp(d2.getTime());
        }
        else if (v instanceof LocalDateTime) {
            LocalDateTime d3 = (LocalDateTime)v;
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
            return Timestamp.valueOf(d3);
        }
        else throw new FunctionException("TypeConverter", "Error parsing value [" + v + "] to Timestamp.");
    }

    public static java.sql.Date toSqlDate(Object v) throws CodedException2 {
        if (v == null) return null;
        else if (v instanceof DateTime) {
            Date dt = ((DateTime)v).getJavaDate();
            return new java.sql.Date(dt.getTime());
        }
        else if (v instanceof java.sql.Date) {
            return (java.sql.Date)v;
        }
        else if (v instanceof java.util.Date) {
            java.util.Date d2 = (java.util.Date)v;
            return new java.sql.Date(d2.getTime());
        }
        else if (v instanceof LocalDateTime) {
            LocalDateTime d3 = (LocalDateTime)v;
            // Only the date part is kept; the time of day is dropped.
            return java.sql.Date.valueOf(d3.toLocalDate());
        }
        else throw new FunctionException("TypeConverter", "Error parsing value [" + v + "] to Date.");
    }

    public static Time toTime(Object v) throws CodedException2 {
        if (v == null) return null;
        else if (v instanceof DateTime) {
            long dt = ((DateTime)v).getTicks();
            dt -= 621355968000000000L; // ticks from 0001-01-01 to the Unix epoch; 10000 ticks per millisecond
            // Example: 621355968000010000 ticks minus the offset leave 10000 ticks, which divided
            // by 10000 give Time(1), one millisecond after the epoch.
            return new java.sql.Time(dt / 10000);
        }
        else if (v instanceof java.sql.Time) {
            return (Time)v;
        }
        else if (v instanceof java.util.Date) {
            Date d2 = (Date)v;
            return new Time(d2.getTime());
        }
        else {
            // Any other type yields the epoch instant rather than an error.
            return new Time(0);
        }
    }

    public static Float toFloat(Object v) throws CodedException2 {
        if (v == null) return null;
        else if (v instanceof Float) return (Float)v;
        else if (v instanceof Double) return ((Double)v).floatValue();
        else if (v instanceof String) return StringUtil.parseFloat((String)v, 0.0F);
        else throw new FunctionException("TypeConverter", "Error parsing value [" + v + "] to float.");
    }

    public static Double toDouble(Object v) throws CodedException2 {
        if (v == null) return null;
        else if (v instanceof Double) return (Double)v;
        else if (v instanceof Float) return ((Float)v).doubleValue();
        else if (v instanceof String) return StringUtil.parseDouble((String)v, 0.0);
        else throw new FunctionException("TypeConverter", "Error parsing value [" + v + "] to double.");
    }

    public static UUID toUuid(Object v) throws CodedException2 {
    	if (v == null) return null;
    	else if ((v instanceof byte[])){
    		// Arrays of any other length fall through to the final return null.
    		if(((byte[])v).length==16)
			{
				byte[] uuid = (byte[])v;
					long msb = 0;
					long lsb = 0;
					// Big-endian: bytes 0 to 7 form the most significant long and bytes 8 to 15
					// the least, byte 0 highest. The & 0xff stops sign extension, so byte -1 adds
					// 0xff instead of setting every higher bit.
					msb = ((long)uuid[0]&0xff) << 56;
					msb |= ((long)uuid[1]&0xff) << 48; 
					msb |= ((long)uuid[2]&0xff) << 40; 
					msb |= ((long)uuid[3]&0xff) << 32; 
					msb |= ((long)uuid[4]&0xff) << 24; 
					msb |= ((long)uuid[5]&0xff) << 16; 
					msb |= ((long)uuid[6]&0xff) << 8; 
					msb |= ((long)uuid[7]&0xff);
					lsb = ((long)uuid[8]&0xff) << 56; 
					lsb |= ((long)uuid[9]&0xff) << 48; 
					lsb |= ((long)uuid[10]&0xff) << 40; 
					lsb |= ((long)uuid[11]&0xff) << 32; 
					lsb |= ((long)uuid[12]&0xff) << 24; 
					lsb |= ((long)uuid[13]&0xff) << 16; 
					lsb |= ((long)uuid[14]&0xff) << 8; 
					lsb |= ((long)uuid[15]&0xff);
				return new UUID(msb,lsb);
			}
    	}else if(v instanceof String){
    		// UUID.fromString throws IllegalArgumentException for a malformed string.
    		return UUID.fromString((String)v);
    	}
    	
    	return null;
    }

    public static byte[] toBytes(Object v) throws SQLException {
        if (v == null) {
            return null;
        }
        else if (v instanceof byte[]) {
            return (byte[])v;
        }
        else if (v instanceof java.io.InputStream) {
        	try {
	            InputStream in = (InputStream)v;
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] buffer = new byte[1024];
	            int read;
	            // Reads in 1024-byte chunks until read returns -1, collecting the whole stream in
	            // memory.
	            while ((read = in.read(buffer)) != -1)
	            {
	                out.write(buffer, 0, read);
	            }
	            out.close();
	            return out.toByteArray();
        	}catch (Exception x) {
        		// Read failures are rethrown unchecked, as the method only declares SQLException.
        		throw new RuntimeException(x);
        	}
        }
        {
            throw new RuntimeException("Not implemented");
        }
    }

    public static String toText(Object v) throws CodedException2 {
    	if (v == null) {
            return null;
        }
        else if (v instanceof String) {
            return (String)v;
        }
        else return String.valueOf(v);
    }
}
