package SelveVik;

/**
 * A class representing a node.
 */
final class PendingConnectionHandle extends AbstractHandle {

    /**
     * Creates the handle with a null first argument, using only the name and owner.
     */
    public PendingConnectionHandle(String nodeName, ConnectionManager owner) {
        super(null, nodeName, owner);
    }
}
