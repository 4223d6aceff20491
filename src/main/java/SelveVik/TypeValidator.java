package SelveVik;

/**
 * Checks that a text value converts to the type the property is declared with.
 */
public class TypeValidator implements PropertyValidator {
    private static final TypeValidator INSTANCE = new TypeValidator();

    public static TypeValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public ValidationResult validate(FieldDescriptor field, Object value, DatabaseValueConverter converter) throws CodedException2 {
        // Values given as objects (not text) and properties without a declared type pass.
        if (!(value instanceof String) || field == null || StringUtil.isEmpty(field.typeName)) {
            return ValidationResult.success();
        }
        int type = SchemaTypeUtils.typeCodeFor(field.typeName);
        try {
            converter.convert(value, type, -1);
        } catch (Exception x) {
            // A value of the wrong type makes any later range check meaningless.
            return ValidationResult.error("Value '" + value + "' is not a valid " + field.typeName + ".");
        }
        return ValidationResult.success();
    }
}
