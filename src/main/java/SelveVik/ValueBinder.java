package SelveVik;

public interface ValueBinder {
    ValidationResult bind(FieldDescriptor node, Object value, ValueConverter3 converter) throws CodedException2;
}
