package SelveVik;

import java.util.Vector;

/**
 * Interface to something that can map Strings to values.
 */
public interface Resolver2 {
    Vector resolve(String name) throws FunctionException;

    String resolve(String name, String stamp) throws FunctionException;

    String[] names();

    String describe();
}
