/*
 * Name, type and default value; a null default reads as "".
 */
package SelveVik;

public class ConnectionPair {
    public String name;
    public String type;
    public String defaultValue;

    public String getDefaultValue() {
        return StringUtil.orDefault(defaultValue, "");
    }
}
