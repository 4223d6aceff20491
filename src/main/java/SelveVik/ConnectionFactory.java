/*
 * Abstract factory whose subclasses create a ConnectionHandler from a name and two further
 * arguments.
 */
package SelveVik;

public abstract class ConnectionFactory {
    public abstract ConnectionHandler create(String name, String t1, DataVisitor t2) throws CodedException2;

}
