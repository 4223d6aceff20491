package SelveVik;

public class GetUtcDateFunction extends SqlFunction {
    public GetUtcDateFunction() {
        super("GETUTCDATE", 93, 0, 1);
    }

    @Override
    public Object invoke(FunctionCallContext cvs, Object[] args) throws Exception {
        checkArgCount(args);
        // With no argument this returns the current date and time converted to UTC, like the
        // one-argument form.
        if (args == null || args.length <= 0) {
            return DateTime.utcNow();
        }

        Object value = args[0];
        DateTime dateValue = null;
        if (value instanceof String) {
            try {
                dateValue = DateTime.parse((String) value);
            } catch (Exception e) {
                // an unparsable value yields null
            }
        } else if (value instanceof DateTime) {
            dateValue = (DateTime) value;
        }

        // A string that fails to parse and an argument of any other type both end here as null.
        if (dateValue != null) {
            return dateValue.toUtc();
        } else {
            return null;
        }
    }
}
