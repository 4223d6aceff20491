/*
 * Checks that a string value, or its length, lies within optional lower and upper bounds. validate
 * turns the string into a typed number through the converter, using the field's type name, or
 * takes its character count when length checking is on, then compares the result with min and max;
 * buildMessage phrases the failure from whichever bounds are set. Non-string values, fields
 * without a type name, null conversions and types other than INTEGER, BIGINT, FLOAT and DOUBLE all
 * pass.
 */
package SelveVik;

import java.sql.Types;

public class RangeValidator implements PropertyValidator {
    /**
     * Lower bound, or null for none; its boxed class must match the compared type (Integer for
     * lengths and INTEGER, Long for BIGINT, Float for FLOAT, Double for DOUBLE), since the
     * comparison casts it.
     */
    private final Object min;

    private final Object max;

    /**
     * When true, the string's character count is bounded instead of its numeric value, and the
     * messages speak of characters.
     */
    private boolean checkLength;

    public RangeValidator(Object min, Object max) {
        this(min, max, false);
    }

    public RangeValidator(Object min, Object max, boolean checkLen) {
        this.min = min;
        this.max = max;
        this.checkLength = checkLen;
    }

    @Override
    public ValidationResult validate(FieldDescriptor field, Object value, DatabaseValueConverter converter) throws CodedException2 {
        if (value instanceof String) {
            Object typedValue = null;
            // The value -99 marks that no type was found; it makes the value pass unchecked below.
            int type = -99;
            if (checkLength) {
                type = Types.INTEGER;
                typedValue = ((String) value).length();
            } else {
                String fieldType = field.typeName;
                if (!StringUtil.isEmpty(fieldType)) {
                    type = SchemaTypeUtils.typeCodeFor(fieldType);
                    try {
                        // A conversion failure is reported as a validation failure rather than
                        // thrown to the caller.
                        typedValue = converter.convert(value, type, -1);
                    } catch (Exception x) {
                        return ValidationResult.failure("Value '" + value + "' is not a valid number.");
                    }
                }
            }
            if (null == typedValue || type == -99) {
                return ValidationResult.success();
            }
            // Only these four JDBC type codes are range-checked; any other type code passes.
            final int[] applicableTypes = {Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.DOUBLE};
            boolean typeApplicable = false;
            for (int i = 0; i < applicableTypes.length; i++) {
                if (type == applicableTypes[i]) {
                    typeApplicable = true;
                    break;
                }
            }
            if (!typeApplicable) {
                return ValidationResult.success();
            }
            boolean invalid = false;
            switch (type) {
                case Types.INTEGER: {
                    int val = (Integer) typedValue;
                    // Each bound is checked on its own, so a null bound sets no limit; for
                    // example, min 3 and max 5 with length checking and the string "ab" gives 2 <
                    // 3 and fails.
                    if (min != null && val < ((Integer) min).intValue()) {
                        invalid = true;
                    }
                    if (max != null && val > ((Integer) max).intValue()) {
                        invalid = true;
                    }
                    break;
                }
                case Types.BIGINT: {
                    long val = (Long) typedValue;
                    if (min != null && val < ((Long) min).longValue()) {
                        invalid = true;
                    }
                    if (max != null && val > ((Long) max).longValue()) {
                        invalid = true;
                    }
                    break;
                }
                // Only DOUBLE can reach this branch, because the list above already let every
                // other type pass and FLOAT has its own case below.
                default: {
                    double val = (Double) typedValue;
                    if (min != null && val < ((Double) min).doubleValue()) {
                        invalid = true;
                    }
                    if (max != null && val > ((Double) max).doubleValue()) {
                        invalid = true;
                    }
                    break;
                }
                case Types.FLOAT: {
                    float val = (Float) typedValue;
                    if (min != null && val < ((Float) min).floatValue()) {
                        invalid = true;
                    }
                    if (max != null && val > ((Float) max).floatValue()) {
                        invalid = true;
                    }
                    break;
                }
            }
            if (invalid) {
                return ValidationResult.failure(buildMessage(value));
            }
        }
        return ValidationResult.success();
    }

    private String buildMessage(Object value) {
        String prefix = checkLength ? "Length of value '" + value + "'" : "Value '" + value + "'";
        // Continuing the example, min 3 and max 5 produce "Length of value 'ab' must be between 3
        // and 5 characters."
        if (min != null && max != null) {
            // Equal bounds, such as 4 and 4, are phrased as an exact requirement.
            if (min.equals(max)) {
                return prefix + ((checkLength) ? " must be exactly " + min + " characters." : " must be exactly " + min + ".");
            }
            return prefix + ((checkLength) ? " must be between " + min + " and " + max + " characters." : (" is out of range [" + min + ", " + max + "]."));
        }
        if (min != null) {
            return prefix + ((checkLength) ? " must not be less than " + min + " characters." : " must not be less than " + min + ".");
        }
        if (max != null) {
            return prefix + ((checkLength) ? " must not exceed " + max + " characters." : " must not be greater than " + max + ".");
        }
        return prefix + ((checkLength) ? " has an invalid length." : " is invalid.");
    }
}
