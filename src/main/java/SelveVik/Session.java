/*
 * An element list that reports whether it is open, can be closed and exposes a context builder.
 */
package SelveVik;

interface Session extends ElementList {

    boolean isOpen();

    void close();

	FluentOptionBuilder getContext();
}
