/*
 * Turns timestamp-like values into text for a cache write: null stays null, Timestamp and DateTime
 * are formatted with a pattern, LocalDateTime uses its own toString and ignores the pattern, and
 * any other type throws.
 */
package SelveVik;

import java.sql.Timestamp;
import java.time.LocalDateTime;

class TimestampValueCast implements ValueTransformer {
    @Override
    public Object transform(Object value, CacheWriteOptions options) throws Exception {
        if (value == null) {
            return null;
        } else {
            String format = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
            // A non-empty options.tableName replaces the default pattern, and options.nullable is
            // passed through to DateTime.format.
            if (!StringUtil.isEmpty(options.tableName)) {
                format = options.tableName;
            }

            if (value instanceof Timestamp) {
                return (new DateTime((Timestamp)value)).format(format, options.nullable);
            } else if (value instanceof DateTime) {
                return ((DateTime)value).format(format, options.nullable);
            } else if (value instanceof LocalDateTime) {
                return ((LocalDateTime)value).toString();
            } else {
                throw new CodedException2("TimeStampValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
            }
        }
    }
}
