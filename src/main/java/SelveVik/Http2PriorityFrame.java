package SelveVik;

class Http2PriorityFrame extends Http2Frame
{
    private int sequence = 0;
    private int flags = 0;

    public byte[] toBytes( )
    {
        BinaryPacketBuffer bb = new BinaryPacketBuffer( );
        bb.writeInt( sequence );
        bb.writeByte( (byte)flags );
        setMessageType( 2 );
        setPayload( bb.toByteArray( ) );
        return super.toBytes( );
    }

    public void fromBytes( byte[] data )
    {
        super.decode( data );
        final BinaryPacketBuffer bb = new BinaryPacketBuffer( getPayload( ) );
        sequence = bb.readInt( );
        flags = bb.readByte( ) & 0xff;
    }


}
