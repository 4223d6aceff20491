/*
 * Pairs a SqlStatement with a fixed integer kind, a name, an alias and an optional property table.
 * When no name is given, or it is null or empty, the name is a number drawn from a counter shared
 * by all instances and guarded by idLock, so concurrent constructors get distinct values until the
 * counter wraps. The kind is fixed at construction, while setSource can replace the statement.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * An object that can be used to assign a name to a statement.
 */
public class NamedHandle {
    private SqlStatement source;
    private final int kind;
    private Hashtable<String,Object> properties;

    // Statics
    private static int idCounter = 1;
    private static Object idLock = new Object();

    // Instance variables
    private String name = "";
    private String alias = "";

    public NamedHandle(SqlStatement source, int kind) {
        this.source = source;
        this.kind = kind;
        name = nextId();
    }

    public NamedHandle(SqlStatement source, int kind, String name) {
        this.source = source;
        this.kind = kind;

        if((name == null) || (name.length() <= 0)) { // assign an id
            this.name = nextId();
        } else {
            this.name = name;
        }
    }

    public NamedHandle(SqlStatement source, int kind, String name,
        String alias) {

        this.source = source;
        this.kind = kind;
        // Only this constructor sets alias; the others leave it as the empty string.
        this.alias = alias;

        if((name == null) || (name.length() <= 0)) { // assign an id
            this.name = nextId();
        } else {
            this.name = name;
        }
    }

    public SqlStatement getSource() {
        return source;
    }

    // Other names the callers use for the statement.
    public SqlStatement getStatement() {
        return getSource();
    }

    public SqlStatement getQuery() {
        return getSource();
    }

    public void setSource(SqlStatement newSource) {
        source = newSource;
    }

    public int getKind() {
        return kind;
    }

    public void setProperties(Hashtable<String,Object> props) {
        properties = props;
    }

    public Hashtable<String,Object> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns the current counter value, then advances it: at Integer.MAX_VALUE - 1 that value is
     * returned, the counter is reset to 0 and incremented, so the next id is 1 again and names
     * repeat after the wrap.
     */
    private String nextId() {
        int thisId = 0;

        synchronized(idLock) {
            thisId = idCounter;

            // Reset counter before it overflows
            if(idCounter >= (Integer.MAX_VALUE - 1)) {
                idCounter = 0;
            }

            // Increase id counter
            idCounter++;
        }

        // Return id
        return thisId + "";
    }

}
