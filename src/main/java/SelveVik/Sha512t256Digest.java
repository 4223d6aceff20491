package SelveVik;

/**
 * SHA-512/256 digest: the SHA-512 core with its own initial hash values.
 */

public class Sha512t256Digest extends Sha512Base
{
    /**
     * Create the hash.
     */

    public Sha512t256Digest()
    {
        digestBits = 256;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies the running state into a fresh instance so both can continue hashing
        // independently.
        final Sha512t256Digest n = new Sha512t256Digest();
        copyTo(n);
        return n;
    }


    /**
     * Reset the hash to its initial state.
     */

    @Override
    public void reset()
    {
        super.reset();
        // These are the SHA-512/256 initial hash values, which replace the SHA-512 ones set by the
        // base reset.
        state[0] = 2463787394917988140L;
        state[1] = -6965556091613846334L;
        state[2] = 2563595384472711505L;
        state[3] = -7622211418569250115L;
        state[4] = -7626776825740460061L;
        state[5] = -4729309413028513390L;
        state[6] = 3098927326965381290L;
        state[7] = 1060366662362279074L;
    }
}
