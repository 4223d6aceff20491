package SelveVik;

public class ResourceLimits extends TypeSizeProvider {
    static {
        defaultInstance = new ResourceLimits(null);
    }

    public ResourceLimits(CacheConnectionBase meta) {
        super(meta);
    }

    @Override
    protected int getDefaultPrecision(int type) {
        // Unknown type codes get 0 precision and scale.
        switch (type) {
            case -6:
                return 3;
            case -5:
            case 5002:
                return 19;
            case 2:
            case 3:
            case 5003:
                return 38;
            case 4:
            case 5001:
                return 10;
            case 5:
            case 5000:
                return 5;
            case 6:
                return 7;
            case 8:
                return 15;
            case 12:
            case 91:
            case 92:
            case 93:
                return 2000;
            case 16:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    protected int getDefaultScale(int type) {
        switch (type) {
            case -6:
            case -5:
            case 4:
            case 5:
            case 16:
            case 91:
            case 5000:
            case 5001:
            case 5002:
            case 5003:
                return 0;
            case 2:
            case 3:
                return 6;
            case 92:
                return 3;
            case 93:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public int getColumnDisplaySize(int dt, int attrs, int locale, String namespaces, boolean typeMap) {
        switch (dt) {
            case -6:
                return 4;
            case -5:
            case 5003:
                return 20;
            case -2: {
                int result = attrs;
                if (result == -1) {
                    // A size of -1 means unspecified and takes the configured default, else 2000,
                    // then is capped by the maximum when one is set.
                    result = defaultBinarySize != -1 ? defaultBinarySize :  2000;
                }
                return maxBinarySize != -1 && result > maxBinarySize ? maxBinarySize :  result;
            }
            case 1:
            case 12: {
                int size = attrs;
                if (size == -1) {
                    size = 2000;
                }

                int k = getMaxKeyColumnSize();
                // For type-mapped columns the size is capped at the maximum key column size.
                if (typeMap && k < size)
                    return k;
                return size;
            }
            case 2:
            case 3:
                // Configured sizes are used only within 0..40; anything else falls back to 40. The
                // temporal and boolean cases follow the same rule with their own caps.
                if (defaultDecimalDisplaySize > -1 && defaultDecimalDisplaySize <= 40)
                    return defaultDecimalDisplaySize;
                return 40;
            case 4:
                return 11;
            case 5:
                return 6;
            case 6:
                return 13;
            case 8:
                return 22;
            case 16:
                return booleanColumnSize > -1 && booleanColumnSize <= 5 ? booleanColumnSize :  5;
            case 91:
                return dateColumnSize > -1 && dateColumnSize <= 10 ? dateColumnSize :  10;
            case 92:
                return timeColumnSize > -1 && timeColumnSize <= 12 ? timeColumnSize :  12;
            case 93:
                return datetimeColumnSize > -1 && datetimeColumnSize <= 29 ? datetimeColumnSize :  29;
            case 5000:
                return 3;
            case 5001:
                return 5;
            case 5002:
                return 10;

            default:
                // Unknown types return the caller's size unchanged.
                return attrs;
        }
    }
}
