/*
 * Converts loosely typed values into JDBC types (timestamp, date, time, UUID, bytes, string), with
 * each converter returning null for null input. toArray reads an array descriptor's elements, runs
 * each one through these converters according to the column's SQL type, and wraps the results in
 * an SqlArray. wrapValue goes the other way: it turns Java dates, byte arrays and LocalDateTime
 * into the program's own wrappers and tags DateTime values with their SQL kind.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class SqlValueConverter {
	public static Timestamp toTimestamp(Object val) throws CodedException2 {
		if (val == null) {
			return null;
		} else if (val instanceof DateTime) {
			DateTime cs = (DateTime) val;
			Timestamp ts = new Timestamp(cs.getJavaDate().getTime());
			// setNanos replaces the fraction of a second taken from the millisecond value, and
			// throws IllegalArgumentException if getTotalNanos is outside 0 to 999,999,999.
			ts.setNanos(cs.getTotalNanos());
			return ts;
		} else if (val instanceof Timestamp) {
			return (Timestamp) val;
		} else if (val instanceof Date) {
			return new Timestamp(((Date) val).getTime());
		} else {
			// The deprecated constructor counts years from 1900 and months from 0, so this
			// fallback is 1901-02-01 00:00:00 local time.
			return new Timestamp(1, 1, 1, 0, 0, 0, 0);
		}
	}

	public static java.sql.Date toSqlDate(Object val) throws CodedException2 {
		if (val == null) {
			return null;
		} else if (val instanceof DateTime) {
			return new java.sql.Date(((DateTime) val).getJavaDate().getTime());
		} else if (val instanceof java.sql.Date) {
			return (java.sql.Date) val;
		} else if (val instanceof Date) {
			return new java.sql.Date(((Date) val).getTime());
		} else {
			// Unsupported types map to millisecond 0, the epoch instant.
			return new java.sql.Date(0);
		}
	}

	public static Time toTime(Object val) throws CodedException2 {
		if (val == null) {
			return null;
		} else if (val instanceof DateTime) {
			// The tick count is shifted by a fixed offset and divided by 10,000 to give Time's
			// millisecond argument; a tick value equal to the offset yields Time(0).
			return new Time((((DateTime) val).getTicks() - 621355968000000000L) / 10000);
		} else if (val instanceof TimeValue) {
			return ((TimeValue) val).toTime();
		} else if (val instanceof Time) {
			return (Time) val;
		} else if (val instanceof Date) {
			return new Time(((Date) val).getTime());
		} else {
			return new Time(0);
		}
	}

	public static UUID toUuid(Object val) throws CodedException2 {
		if (val == null) {
			return null;
		} else if (val instanceof byte[] && ((byte[]) val).length == 16) {
			byte[] arr = (byte[]) val;
			// Builds the value big-endian from arr[0] down; each mask drops the sign extension of
			// its byte, so (byte)0xFF at arr[7] adds 255, not -1.
			long hi = ((long) arr[0] << 56 & -72057594037927936L) | ((long) arr[1] << 48 & 71776119061217280L) | ((long) arr[2] << 40 & 280375465082880L)
					| ((long) arr[3] << 32 & 1095216660480L) | ((long) arr[4] << 24 & 4278190080L) | ((long) arr[5] << 16 & 16711680L) | ((long) arr[6] << 8 & 65280)
					| ((long) arr[7] & 255L);
			long lo = ((long) arr[8] << 56 & -72057594037927936L) | ((long) arr[9] << 48 & 71776119061217280L) | ((long) arr[10] << 40 & 280375465082880L)
					| ((long) arr[11] << 32 & 1095216660480L) | ((long) arr[12] << 24 & 4278190080L) | ((long) arr[13] << 16 & 16711680L) | ((long) arr[14] << 8 & 65280)
					| ((long) arr[15] & 255L);
			return new UUID(hi, lo);
		} else if (val instanceof String) {
			// UUID.fromString throws IllegalArgumentException for malformed text; byte arrays of
			// any length other than 16 reach the final null instead.
			return UUID.fromString((String) val);
		} else {
			return null;
		}
	}

	public static Array toArray(ArrayDescriptor ad, String connectionID) throws CodedException2 {
		try {
			ColumnDescriptor cdata = ad.getConnection();
			List<Object> arr = ad.readArray(connectionID);
			List<Object> normalizedValues = new ArrayList<Object>();
			for (int item = 0; item < arr.size(); item++) {
				Object curr = arr.get(item);
				Object next;
				switch (cdata.getDataType()) {
					case Types.DATE:
						next = toSqlDate(curr);
						break;

					case Types.TIME:
						next = toTime(curr);
						break;

					case Types.TIMESTAMP:
						next = toTimestamp(curr);
						break;

					case 66647: // UUID column
						// Values that are already UUIDs pass through; other values go through
						// toUuid, which may give null.
						next = (curr instanceof UUID) ? curr : toUuid(curr);
						break;

					default:
						next = curr;
						break;
				}

				normalizedValues.add(next);
			}

			String systemType = cdata.getProperty("SystemDataType");
			return new SqlArray(cdata.getDataType(), systemType, normalizedValues);
		} catch (Exception ex) {
			// Any failure, including one from a converter, is rethrown with the cause's message
			// and the cause attached.
			throw new FunctionException("", ex.getMessage(), ex);
		}
	}

	public static byte[] toBytes(Object val) throws SQLException {
		// An empty string is treated like null.
		if (val == null || val.equals("")) {
			return null;
		} else if (val instanceof byte[]) {
			return (byte[]) val;
		} else {
			return EncodingUtils.encodeLatin1(val.toString());
		}
	}

	public static String toStr(Object val) throws CodedException2 {
		if (val == null) {
			return null;
		} else if (val instanceof String) {
			return (String) val;
		} else {
			return String.valueOf(val);
		}
	}

	/**
	 * Dates and, unless native types are requested, LocalDateTime are turned into DateTime
	 * and then tagged by SQL type: 0 timestamp, 1 date, 2 time.
	 */
	public static Object wrapValue(int type, Object val, boolean useNativeTypes) {
		// java.sql Date, Time and Timestamp extend Date, so all of them become DateTime here.
		if (val instanceof Date) {
			val = new DateTime((Date) val);
		} else if (val instanceof byte[]) {
			val = new ByteArrayInputStream((byte[]) val);
		} else if (val instanceof LocalDateTime && !useNativeTypes) {
			// With native types requested, a LocalDateTime is returned unchanged.
			val = DatabaseValueConverter.fromLocalDateTime((LocalDateTime) val);
		}

		// Other SQL types leave the DateTime's tag as it was.
		if (val instanceof DateTime) {
			if (Types.TIMESTAMP == type) {
				((DateTime) val).setTag(0);
			} else if (Types.DATE == type) {
				((DateTime) val).setTag(1);
			} else if (Types.TIME == type) {
				((DateTime) val).setTag(2);
			}
		}

		return val;
	}

}
