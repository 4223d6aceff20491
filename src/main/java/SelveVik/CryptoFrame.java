/*
 * A frame with type code 6 that carries an offset and a byte array. readFrom reads the offset as a
 * variable-length integer and then a length-prefixed byte run, but it reads no type byte, whereas
 * writeTo writes the type byte 6 first.
 */
package SelveVik;

class CryptoFrame
     extends QuicFrame
{
    public long offset;
    public byte[] data;
    
    public CryptoFrame()  {
        typeCode=6;
    }
    
    public CryptoFrame(long offset,byte[] data)  {
        typeCode=6;
        this.offset=offset;
        this.data=data;
    }

    @Override
    public void readFrom(VarIntBuffer data) 
    {
       offset=data.readVarInt();
       // The length is narrowed to int before the bytes are read.
       int len=(int)data.readVarInt();
       this.data=data.readBytes(len);
    }

    @Override
    public void writeTo(VarIntBuffer out) 
    {
       out.writeByte(6);
       out.writeVarInt(offset);
       out.writeLengthPrefixedBytes(data);
    }

    @Override
    public String toString() {
       return    "CRYPTO: (Offset: "+offset+", Length: "+data.length+")";
    }
}
