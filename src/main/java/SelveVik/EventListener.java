package SelveVik;

public interface EventListener
extends MllpListener
{
    /**
     * Reports a range of flags starting at pos for length entries.
     */
    void onFlags(int pos, int length, boolean[] flags);
}
