package SelveVik;

/**
 * Checks one connection property value against a rule, given the property's definition and the
 * converter for typed checks.
 */
public interface PropertyValidator {
    ValidationResult validate(FieldDescriptor field, Object value, DatabaseValueConverter converter) throws CodedException2;
}
