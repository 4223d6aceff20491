package SelveVik;

/**
 * A supported connection property as validation sees it: its key, the name shown in messages and
 * its declared type.
 */
public class ValidatorEntry extends FieldDescriptor {
    public final String name;
    public final String propertyName;

    public ValidatorEntry(String name, String propertyName, String typeName) {
        super(typeName);
        this.name = name;
        this.propertyName = propertyName;
    }
}
