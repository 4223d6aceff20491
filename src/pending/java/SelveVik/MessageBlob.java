package SelveVik;

/**
 * A header followed by a raw payload, read and written inside one sequence in the same order.
 */
class MessageBlob
{
    public PageData header = new PageData();
    public byte[] payload = new byte[0];

    public void readFrom(Reader2 r)
    {
        r.beginSequence();
        header.decode(r);
        payload = r.readContent();
        r.endSequence();
    }
    public void writeTo(PacketWriter w)
    {
        w.beginSequence();
        header.encode(w);
        w.writeBytes(payload);
        w.endSequence();
    }
}
