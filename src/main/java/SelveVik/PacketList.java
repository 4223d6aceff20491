/*
 * ArrayList of ConnectionListener entries tied to the RowBase given at construction.
 */
package SelveVik;

import java.util.ArrayList;

class PacketList extends ArrayList<ConnectionListener> {
    
    private RowBase owner;
    
    public PacketList(RowBase owner) {
        this.owner = owner;
    }
    
}
