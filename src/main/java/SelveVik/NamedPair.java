package SelveVik;

/**
 * A container for a name-value pair with an optional prefix.
 *
 */
public class NamedPair
        extends BaseObject {
    /** The name associated with a value.*/
    private String name = "";

    /** The value associated with a a name.*/
    private String value = "";

    /** The prefix associated with the name-value pair.*/
    private String prefix = "";

    /** Creates a new object of this class. */
    public NamedPair() {
        super();
    }

    /** Creates a new object of this class.
     * @param name1 the name
     * @param value1 the value
     */
    public NamedPair(String name1, String value1) {
        // The two-argument form uses an empty prefix.
        this(name1, value1, "");
    }

    /** Creates a new object of this class.
     * @param name1 the name
     * @param value1 the value
     * @param prefix1 the prefixe
     */
    public NamedPair(String name1, String value1, String prefix1) {
        super();
        this.name = name1;
        this.value = value1;
        this.prefix = prefix1;

    }

    /** Returns the name.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /** Get the component prefix.
     * @return the prefix.
     */
    public String getPrefix() {
        return prefix;
    }

    /** Returns the value
     * @return the value.
     */
    public String getValue() {
        return value;
    }

    /** Returns a string representation of this object.
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        // Example: prefix "p", name "a", value "1" gives "{[p]a=1}".
        return "{[" + prefix + "]" + name + "=" + value + "}";
    }

}
