package SelveVik;

/**
 * Checks that a text value is one of the values the property catalog allows for the property
 * (field 4 of its record, a comma-separated list), ignoring case.
 */
public class EnumValidator implements PropertyValidator {
    private static final EnumValidator INSTANCE = new EnumValidator();

    public static EnumValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public ValidationResult validate(FieldDescriptor field, Object value, DatabaseValueConverter converter) throws CodedException2 {
        if (!(value instanceof String) || !(field instanceof ValidatorEntry)) {
            return ValidationResult.success();
        }
        String allowed = allowedValues(((ValidatorEntry) field).name);
        // A property that lists no values accepts any.
        if (StringUtil.isEmpty(allowed)) {
            return ValidationResult.success();
        }
        for (String item : StringUtil.split(allowed, ",")) {
            if (StringUtil.equalsIgnoreCase(item.trim(), ((String) value).trim())) {
                return ValidationResult.success();
            }
        }
        return ValidationResult.failure("Value '" + value + "' is not one of the allowed values: " + allowed + ".");
    }

    private static String allowedValues(String propertyName) {
        StringBatchCursor cursor = DriverInfo2.lookupHandler("jdbc");
        while (cursor != null && cursor.advance()) {
            if (StringUtil.equalsIgnoreCase(propertyName, cursor.itemAt(0))) {
                return cursor.itemAt(4);
            }
        }
        return null;
    }
}
