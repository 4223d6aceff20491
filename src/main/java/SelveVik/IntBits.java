/*
 * Returns the upper 16 bits as an unsigned value: 0x12345678 gives 0x1234, and -1 gives 0xFFFF.
 */
package SelveVik;

public class IntBits
{
    public static int highWord(int original)
    {
        return (original >> 16) & 0xFFFF;
    }
}
