package SelveVik;

/**
 * A MAX_DATA frame.
 *
 */
class MaxDataFrame extends QuicFrame
{
    // Public properties
    public long     maxData;            // New maximum data offset

    public MaxDataFrame()
    {
        // The frame type code 16 must match the code written in writeTo.
        typeCode = 16;
    }

    public MaxDataFrame(long maxData)
    {
        typeCode = 16;
        this.maxData = maxData;
    }

    /**
     * Reads the MAX_DATA frame from the specified buffer.
     *
     * @param buffer Buffer to read value from.
     */
    @Override
    public void readFrom(VarIntBuffer buffer)
    {
        // Only the value is read here, so the frame type is assumed to have been consumed already
        // by the caller.
        maxData = buffer.readVarInt();
    }

    /**
     * Writes the MAX_DATA frame to the specified buffer.
     *
     * @param buffer Buffer to write value to.
     */
    @Override
    public void writeTo(VarIntBuffer buffer)
    {
        // The type is written before the value, whereas readFrom reads only the value.
        buffer.writeFrameType(16);
        buffer.writeVarInt(maxData);
    }

    /**
     * Returns a string that describes the type.
     *
     * @return String that describes the type.
     */
    @Override
    public String toString()
    {
        return "MAX_DATA: (MaxData: " + maxData + ")";
    }

}
