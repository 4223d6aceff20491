package SelveVik;

/**
 * The declared type of a value that validators check, such as "int" or "boolean".
 */
public class FieldDescriptor {
    public final String typeName;

    public FieldDescriptor(String typeName) {
        this.typeName = typeName;
    }
}
