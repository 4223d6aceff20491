package SelveVik;

class FlaggedPair extends ShareFileClient
{
    /**
     * Starts false; the constructor does not set it.
     */
    public boolean flag = false;
    
    public FlaggedPair(Object first, Object second)
    {
        super(first, second);
    }
}
