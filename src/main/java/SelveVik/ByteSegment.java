package SelveVik;

class ByteSegment
{
    public byte data[] = new byte[0];
    public int length = 0;
    
    public void read(AsnParser rd)
    {
        rd.beginSequence();
        data = rd.readContent();
        length = rd.readInt32();
        rd.endSequence();
    }
}
