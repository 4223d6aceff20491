package SelveVik;

/**
 * Outputs a character array.
 *
 */
public interface CharWriter
{
    /**
     * The parameter order is array, length, offset; length comes before offset.
     */
    public void write(char[] array, int length, int offset) throws Exception;
}
