/*
 * Describes one function parameter: its name, optional label and alias, value type, description,
 * default value and nullable flag, plus a current value that falls back to the default.
 */
package SelveVik;

/**
 * Use this class to populate information about the parameters of a function arguments.
 */
class ParamDescriptor {
    private String name;
    private String label;
    private boolean nullable = false;
    private String alias;
    private Class<?> type = String.class;
    private String description;
    private Object defaultValue;
    private Object value;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // A non-empty label takes precedence over the name, and nullable parameters get a trailing
        // asterisk. So label Count gives Count*, and an empty label falls back to the name.
        if (!StringUtil.isEmpty(label))
            return nullable ? label + "*" : label;
        else
            return nullable ? name + "*" : name;
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Object getValue() {
        // The default is copied into value on the first read that finds it null. After
        // setValue(null), the next read brings the default back.
        if (value == null && defaultValue != null)
            value = defaultValue;
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isNullable() {
        return nullable;
    }

    public ParamDescriptor(final String name, final String label, final String alias, final Class<?> type, final String description, final Object defaultValue, final boolean nullable) {
        this.name = name;
        this.label = label;
        this.alias = alias;
        this.type = type;
        this.description = description;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
    }
}
