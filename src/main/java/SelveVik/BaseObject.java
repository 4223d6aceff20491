package SelveVik;

/**
 * Common base of the packet, stream and state objects: each one can be copied with clone().
 */
class BaseObject implements Cloneable {

    protected static final byte[] emptyBytes = new byte[0];

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
