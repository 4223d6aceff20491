/*
 * Contract for objects that write themselves to a PacketBuffer and read themselves back from one.
 */
package SelveVik;

interface DataHandler
{

    void encode(PacketBuffer ps);

    void decode(PacketBuffer ps);
}
