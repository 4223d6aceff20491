/*
 * Encodes and decodes a settings frame whose payload is a run of variable-length integer
 * identifier and value pairs. beforeWrite builds the payload from the three fields and passes it
 * to storeData. afterRead walks the received data and copies the identifiers it knows into the
 * same fields, so the getters reflect whichever of the two ran last.
 */
package SelveVik;

class Http3Settings extends Http3Frame
{
    /**
     * -1 marks this setting as unset, so beforeWrite leaves it out; with no setter, only afterRead
     * changes it.
     */
    private long maxFieldSectionSize = -1;
    private long qpackMaxTableCapacity = 0;
    /**
     * The default of 10 is positive, so a freshly built frame still writes this setting.
     */
    private long qpackMaxBlockedStreams = 10;

    public Http3Settings()
    {
        sequence = 4L;
    }

    public long getMaxFieldSectionSize()
    {
        return maxFieldSectionSize;
    }

    public long getQpackMaxTableCapacity()
    {
        return qpackMaxTableCapacity;
    }

    public void setQpackMaxTableCapacity(long value)
    {
        qpackMaxTableCapacity = value;
    }

    public long getQpackMaxBlockedStreams()
    {
        return qpackMaxBlockedStreams;
    }

    public void setQpackMaxBlockedStreams(long value)
    {
        qpackMaxBlockedStreams = value;
    }

    // Setting identifiers: 6 = max field section size, 1 = QPACK max table capacity, 7 = QPACK blocked streams
    @Override
    protected void beforeWrite()
    {
        VarIntBuffer rdr = new VarIntBuffer();
        if (maxFieldSectionSize >= 0)
        {
            rdr.writeVarInt(6L);
            rdr.writeVarInt(maxFieldSectionSize);
        }
        // A capacity of zero, the default, is left out of the payload.
        if (qpackMaxTableCapacity > 0)
        {
            rdr.writeVarInt(1L);
            rdr.writeVarInt(qpackMaxTableCapacity);
        }
        if (qpackMaxBlockedStreams > 0)
        {
            rdr.writeVarInt(7L);
            rdr.writeVarInt(qpackMaxBlockedStreams);
        }
        storeData(rdr.toByteArray());
    }

    @Override
    protected void afterRead()
    {
        VarIntBuffer rdr = new VarIntBuffer(data);
        // Every identifier and value pair in the data is read in turn.
        while (rdr.remaining() > 0)
        {
            long key = rdr.readVarInt();
            long value = rdr.readVarInt();
            // Identifiers other than 6, 1 and 7 are read along with their values and then ignored.
            if(key == 6L)
            {
                maxFieldSectionSize = value;
            }
            else if (key == 1L)
            {
                qpackMaxTableCapacity = value;
            }
            else if (key == 7L)
            {
                qpackMaxBlockedStreams = value;
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[Http3.Settings] Length(" + data.length + "), MaxFieldSectionSize(" + maxFieldSectionSize + "), ");
        sb.append("QPackMaxTableCapacity(" + qpackMaxTableCapacity + "), QPackMaxBlockedStreams(" + qpackMaxBlockedStreams + ")");
        return sb.toString();
    }
}
