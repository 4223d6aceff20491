package SelveVik;

import java.util.Vector;

/**
 * Interface to something that can map Strings to values.
 */
public interface ScriptItemProvider {
    Vector resolve(String name) throws CodedException2;

    String resolve(String name, String stamp) throws CodedException2;

    String[] names();

    String describe();

    // The names the script items call them by: the resolver's name, the values of a name, setting
    // a value (null when refused), and the names it knows.
    default String getName() { return describe(); }

    default Vector getValues(String name) throws CodedException2 { return resolve(name); }

    default String setValue(String name, String value) throws CodedException2 { return resolve(name, value); }

    default String[] getNames() { return names(); }
}
