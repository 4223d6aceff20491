/*
 * Encodes and decodes a message of type 2 whose payload is an int stream dependency followed by
 * one weight byte.
 */
package SelveVik;

class Http2PriorityFrame extends Http2Frame
{
    private int streamDependency = 0;
    private int weight = 0;

    public byte[] toBytes( )
    {
        BinaryPacketBuffer bb = new BinaryPacketBuffer( );
        bb.writeInt( streamDependency );
        bb.writeByte( (byte)weight );
        setMessageType( 2 );
        setPayload( bb.toByteArray( ) );
        return super.toBytes( );
    }

    public void fromBytes( byte[] data )
    {
        super.decode( data );
        final BinaryPacketBuffer bb = new BinaryPacketBuffer( getPayload( ) );
        streamDependency = bb.readInt( );
        // The mask reads the weight as 0 to 255 instead of a negative signed byte.
        weight = bb.readByte( ) & 0xff;
    }


}
