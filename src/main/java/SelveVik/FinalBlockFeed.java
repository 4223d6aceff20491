/*
 * Holds a byte array and writes all of it to the sink on each checkDeadline call; it reports -1
 * remaining milliseconds.
 */
package SelveVik;

final class FinalBlockFeed extends AbstractFilterWrapper
{
    private byte[] input;
    private ClientOutput sink;

    public FinalBlockFeed(byte[] input, ClientOutput sink)
    {
        super(null);
        this.input = input;
        this.sink = sink;
    }

    @Override
    public void checkDeadline() throws RuntimeException
    {
        // Null or empty input writes nothing.
        if(input == null || input.length == 0)
            return;

        sink.write(input, 0, input.length);
    }

    @Override
    public long remainingMillis()
    {
        return -1;
    }
}
