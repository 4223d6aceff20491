package SelveVik;

/**
 * Writes its whole held array to the sink when checkDeadline is called; nothing is written for
 * null or empty input.
 */
final class FinalBlockFeed extends StreamSink
{
    private byte[] input;
    private CipherEngine2 sink;

    public FinalBlockFeed(byte[] input, CipherEngine2 sink)
    {
        super(null);
        this.input = input;
        this.sink = sink;
    }

    @Override
    public void checkDeadline() throws RuntimeException
    {
        if(input == null || input.length == 0)
            return;

        sink.write(input, 0, input.length);
    }

    @Override
    public long remainingLength()
    {
        // -1 reports that the length is unknown.
        return -1;
    }
}
