/*
 * Supplies do-nothing defaults for ExpressionResolver: evaluate, resolve and compile return null,
 * and isEnabled returns false. Subclasses also get a boolean driver-property reader and a cached
 * check for negative precision scale support.
 */
package SelveVik;

/**
 * Base resolver whose resolving methods return nothing.
 */
public abstract class AbstractDatabaseInfo implements ExpressionResolver {
    /**
     * Null means the property has not been read yet; the first call to
     * supportsNegativePrecisionScale fills it.
     */
    private Boolean cachedNegativeScaleSupport;

    protected AbstractDatabaseInfo() {
    }

    @Override
    public Object evaluate(EvalContext context, ResultRowCursor resultCursor) throws Exception {
        return null;
    }

    @Override
    public Location resolve(EvalContext context) throws Exception {
        return null;
    }

    @Override
    public Routine compile(EvalContext context) throws Exception {
        return null;
    }

    @Override
    public boolean isEnabled() throws Exception {
        return false;
    }

    protected boolean supportsNegativePrecisionScale(ConnectionView driverSettings) {
        if (cachedNegativeScaleSupport == null) {
            cachedNegativeScaleSupport = getBooleanProperty(driverSettings,
                    DriverProperty.SupportsNegativePrecisionScale, false);
        }
        // After the first call, later calls return the cached value and ignore their
        // driverSettings argument.
        return cachedNegativeScaleSupport;
    }

    protected boolean getBooleanProperty(ConnectionView driverSettings, DriverProperty key, boolean defaultValue) {
        Object rawValue = driverSettings.resolve(key);
        // Any value that is not a Boolean falls back to defaultValue, including null and the
        // String "true".
        return (rawValue instanceof Boolean) ? (Boolean) rawValue : defaultValue;
    }
}
