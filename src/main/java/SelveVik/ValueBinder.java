/*
 * Binds a value to a field through a converter and returns a ValidationResult.
 */
package SelveVik;

public interface ValueBinder {
    ValidationResult bind(FieldDescriptor node, Object value, DatabaseValueConverter converter) throws CodedException2;
}
