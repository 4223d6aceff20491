/*
 * Pairs a display value with a name; getValue, getName and toString all return the name, and only
 * getDisplayValue returns the first constructor argument.
 */
package SelveVik;

/**
 * 模式节点信息
 */
class SchemaNode extends DataModelItem {
    private String displayValue;
    private String name;

    public SchemaNode(String value, String name) {
        this.displayValue = value;
        this.name = name;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getValue() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
