/*
 * Keccak variant that fixes count at 384 and rate at 104; clone copies this state into a fresh
 * instance through copyInto.
 */
package SelveVik;

public class Keccak384
    extends Keccak
{
    public Keccak384()
    {// 384-bit output, 104-byte rate

        this.count = 384;
        this.rate = 104;
        this.reset();
    
    }
    public Object clone() throws CloneNotSupportedException
    {
        Keccak384 result = new Keccak384();
        this.copyInto(result);
        return result;
     }
}
