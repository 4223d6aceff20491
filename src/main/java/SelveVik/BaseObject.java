package SelveVik;

/**
 * Common base of the packet, stream and state objects: each one can be copied with clone().
 */
class BaseObject implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
