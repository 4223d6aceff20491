/*
 * Converts a LocalDateTime for a column of the given JDBC type: CHAR and VARCHAR get its ISO text,
 * TIMESTAMP gets the value itself under passThrough or else a DbUtils timestamp built with the
 * options' suffix.
 */
package SelveVik;

import java.sql.Types;
import java.time.LocalDateTime;

class LocalDateTimeValueCast implements ValueTransformer {
	private boolean passThrough;  
	private int columnType;
	
	public LocalDateTimeValueCast(boolean passThrough, int columnType) {
		this.passThrough = passThrough;
		this.columnType = columnType;
	}

	@Override
	public Object transform(
	    Object value, CacheWriteOptions options
    ) throws Exception  { 
		// Null is returned before the type check, so it passes even for a column type that would
		// otherwise fail.
		if (value == null) {
			return null;
		}
		
		if (columnType == Types.VARCHAR || columnType == Types.CHAR) {
			return ((LocalDateTime)value).toString();
		} else if (columnType == Types.TIMESTAMP) {
			if (passThrough) {
				return value;
			}

			return DbUtils.toTimestamp(
			    (LocalDateTime)value, options.suffix
            );
		} else {
		    throw new FunctionException(
		        "LocalDateTimeValueCast",
		        "The column type() is not the same as the object type(" + 
			    value.getClass().getName() + ")"
			);
		}
	}
}
