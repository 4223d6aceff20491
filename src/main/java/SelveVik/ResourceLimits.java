/*
 * Supplies per-type defaults for precision, scale and column display size, keyed by java.sql.Types
 * codes plus the codes 5000 to 5003. The static block installs an instance with no connection as
 * defaultInstance when the class loads. Display sizes for binary, character, boolean and date and
 * time types read configurable fields and limits from TypeSizeProvider.
 */
package SelveVik;

import java.sql.Types;

public class ResourceLimits extends TypeSizeProvider {
    static {
        defaultInstance = new ResourceLimits(null);
    }

    public ResourceLimits(CacheConnectionBase meta) {
        super(meta);
    }

    @Override
    protected int getDefaultPrecision(int type) {
        // Types not listed, such as CHAR and BINARY, get precision 0.
        switch (type) {
            case Types.TINYINT:
                return 3;
            case Types.BIGINT:
            case 5002:
                return 19;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case 5003:
                return 38;
            case Types.INTEGER:
            case 5001:
                return 10;
            case Types.SMALLINT:
            case 5000:
                return 5;
            case Types.FLOAT:
                return 7;
            case Types.DOUBLE:
                return 15;
            case Types.VARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 2000;
            case Types.BOOLEAN:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    protected int getDefaultScale(int type) {
        switch (type) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BOOLEAN:
            case Types.DATE:
            case 5000:
            case 5001:
            case 5002:
            case 5003:
                return 0;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Only NUMERIC and DECIMAL default to a fractional scale of 6; TIME and TIMESTAMP
                // get 3 and every other type 0.
                return 6;
            case Types.TIME:
                return 3;
            case Types.TIMESTAMP:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public int getColumnDisplaySize(int dt, int attrs, int locale, String namespaces, boolean typeMap) {
        // attrs serves as the declared size, with -1 meaning none; unlisted types return it
        // unchanged.
        switch (dt) {
            case Types.TINYINT:
                // Integer display sizes are one more than the default precision, room for a sign:
                // TINYINT 3 + 1 = 4, INTEGER 10 + 1 = 11.
                return 4;
            case Types.BIGINT:
            case 5003:
                return 20;
            case Types.BINARY: {
                int result = attrs;
                // An unset size falls back to defaultBinarySize, or to 2000 when that is -1. The
                // result is then capped at maxBinarySize unless that is -1.
                if (result == -1) {
                    result = defaultBinarySize != -1 ? defaultBinarySize :  2000;
                }
                return maxBinarySize != -1 && result > maxBinarySize ? maxBinarySize :  result;
            }
            case Types.CHAR:
            case Types.VARCHAR: {
                int size = attrs;
                if (size == -1) {
                    size = 2000;
                }

                // With typeMap set, the size is capped at the maximum key column size, so attrs -1
                // with a cap of 900 gives 900.
                int k = getMaxKeyColumnSize();
                if (typeMap && k < size)
                    return k;
                return size;
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (defaultDecimalDisplaySize > -1 && defaultDecimalDisplaySize <= 40)
                    return defaultDecimalDisplaySize;
                return 40;
            case Types.INTEGER:
                return 11;
            case Types.SMALLINT:
                return 6;
            case Types.FLOAT:
                return 13;
            case Types.DOUBLE:
                return 22;
            case Types.BOOLEAN:
                // Each configured size is kept only from 0 up to the type's maximum, so a
                // dateColumnSize of 12 falls back to 10.
                return booleanColumnSize > -1 && booleanColumnSize <= 5 ? booleanColumnSize :  5;
            case Types.DATE:
                return dateColumnSize > -1 && dateColumnSize <= 10 ? dateColumnSize :  10;
            case Types.TIME:
                return timeColumnSize > -1 && timeColumnSize <= 12 ? timeColumnSize :  12;
            case Types.TIMESTAMP:
                return datetimeColumnSize > -1 && datetimeColumnSize <= 29 ? datetimeColumnSize :  29;
            case 5000:
                return 3;
            case 5001:
                return 5;
            case 5002:
                return 10;

            default:
                return attrs;
        }
    }
}
