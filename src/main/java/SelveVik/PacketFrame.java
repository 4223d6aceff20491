/*
 * Reads and writes a length-prefixed list of byte items. In extended mode the list is preceded by
 * a prefix with a one-byte length, and each item is followed by a TlsExtensionList kept at the
 * same index in extras. decode parses from an offset passed in a one-element array and moves that
 * offset forward, and encode writes the same layout back.
 */
package SelveVik;

import java.util.Vector;

class PacketFrame {
    /**
     * The constructor always overwrites this default.
     */
    public boolean extended = true;
    public byte[] prefix;
    public Vector items;
    /**
     * Parallel to items by index; only used when extended is set.
     */
    public Vector extras;

    public PacketFrame( boolean extended ) {
        this.prefix = AbstractStore.EMPTY_BYTES;
        this.items = new Vector();
        this.extras = new Vector();
        this.extended = extended;
    }

    /**
     * offset is read and updated in place; it is moved past the list, including when the list is
     * empty.
     */
    public void decode( byte[] data, int[] offset ) {
        // The reader covers the data from the offset onward, so its position is relative to that
        // offset.
        BinaryPacketBuffer reader = new BinaryPacketBuffer( data, offset[0], data.length - offset[0] );
        if( this.extended ) {
            // A one-byte length limits the prefix to 255 bytes.
            int prefixLength = reader.readUInt8();
            this.prefix = reader.readBytes( prefixLength );
        }

        int listLength = reader.readMedium();
        // An empty list returns with offset moved past its length field.
        if( listLength == 0 ) {
            offset[0] += reader.position();
            return;
        }

        byte[] listBytes = reader.readBytes( listLength );
        // The offset moves past the whole list before the items are parsed, since listBytes
        // already holds them.
        offset[0] += reader.position();
        BinaryPacketBuffer listReader = new BinaryPacketBuffer( listBytes );

        while( listReader.remaining() > 0 ) {
            int itemLength = listReader.readMedium();
            // Zero-length items are dropped, and their extensions are read but discarded, so items
            // and extras stay aligned.
            if( itemLength > 0 ) {
                this.items.add( listReader.readBytes( itemLength ) );
            }
            // Extensions are read only if bytes remain, so a final item without them gets no entry
            // in extras.
            if( this.extended && listReader.remaining() > 0 ) {
                TlsExtensionList extra = new TlsExtensionList();
                extra.read( listReader );
                if( itemLength > 0 ) {
                    this.extras.add( extra );
                }
            }
        }

    }

    public byte[] encode() {
        BinaryPacketBuffer writer = new BinaryPacketBuffer();
        if( this.extended ) {
            writer.writeUInt8( this.prefix.length );
            if( this.prefix.length > 0 ) {
                writer.write( this.prefix );
            }
        }

        BinaryPacketBuffer listWriter = new BinaryPacketBuffer();

        for( int i = 0; i < this.items.size(); ++i ) {
            byte[] item = (byte[])this.items.get( i );
            listWriter.writeMedium( item.length );
            listWriter.write( item );
            if( this.extended ) {
                // An item with no matching extras entry is written with an empty extension list.
                TlsExtensionList extra = i < this.extras.size() ? (TlsExtensionList)this.extras.get( i ) : new TlsExtensionList();
                listWriter.write( extra.encode() );
            }
        }

        // The list length is written even when it is 0, which decode reads back as an empty list.
        writer.writeMedium( listWriter.size() );
        if( listWriter.size() > 0 ) {
            writer.write( listWriter.toBytes() );
        }

        return writer.toBytes();
    }
}
