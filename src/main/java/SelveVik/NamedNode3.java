package SelveVik;

/**
 * A class representing a node.
 */
final class NamedNode3 extends AbstractHandle {

    /**
     * Creates the handle with a null first argument, using only the name and owner.
     */
    public NamedNode3(String nodeName, ConnectionManager owner) {
        super(null, nodeName, owner);
    }
}
