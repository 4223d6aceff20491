/*
 * Holds one name, empty when none is given, and clones through the base class's clone.
 */
package SelveVik;

public class NamedSetting extends CloneableBase {

    private String name;

    public NamedSetting(String name) {
        this.name = name;
    }

    public NamedSetting() {
        this.name = "";
    }

    // returns a copy of this object
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
