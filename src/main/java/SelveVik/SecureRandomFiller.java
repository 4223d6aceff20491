package SelveVik;

import java.security.SecureRandom;

/**
 * Fills buffers with random bytes that contain no zero byte.
 */
public class SecureRandomFiller
    extends RandomByteGenerator
{
    private byte[] seed = null;
    private String algorithm = "";
    private boolean useNonce = false;
    private SecureRandom random = null;

    public SecureRandomFiller()
    {
        this(false, "", null);
    }

    public SecureRandomFiller(
        boolean useNonce,
        String algorithm,
        byte[] seed)
    {
        this.useNonce = useNonce;

        this.seed = seed;

        if (algorithm == null)
            algorithm = "";

        this.algorithm = algorithm;
    }

    public void fillRandom(
        byte[] buffer)
    {
        // The generator is created lazily, once, under the instance lock.
        synchronized (this)
        {
            if (random == null)
                random = createRandom();
        }

        random.nextBytes(buffer);
    }

    @Override
    public void nextBytes(
        byte[] buffer)
    {
        //  parameter sanity checks
        if (buffer == null ||
            buffer.length == 0)
            return;

        // Zero bytes are packed to the tail by moving non-zero bytes from the back into zero
        // slots. After the loop, zeros can remain only from srcpos onward.
        fillRandom(buffer);

        //  start at the back and find a non-nil character
        int srcpos = buffer.length - 1;

        for (int index = 0; index < buffer.length; index++)
        {
            //  if we found a nil character
            if (buffer[index] == 0)
            {
                //  search for a non-nil character before the
                //  supposedly output position
                while (srcpos > index &&
                    buffer[srcpos] == 0)
                    srcpos--;

                //  if there are none, we're done
                if (srcpos <= index)
                    break;

                //  if there is one, fill the DST position
                //  with it from the SRC position and stomp
                //  the data at the SRC position with nil
                buffer[
                    index] = buffer[
                    srcpos];
                buffer[
                    srcpos] = 0;
            } // else do nothing

        }

        //  nothing was moved and the last byte is non-nil
        if ((srcpos == buffer.length - 1) &&
            (buffer[srcpos] != 0))
            //  we're done
            return;

        //  refill the tail of the array starting at srcpos

        byte[] output = new byte[buffer.length - srcpos];

        // The tail is refilled recursively. For example, with 8 bytes and srcpos 6, a 2-byte array
        // is made zero-free and copied into positions 6 and 7.
        nextBytes(output);

        //  copy the new characters to the buffer
        System.arraycopy(output, 0, buffer, srcpos, output.length);
    }

    private SecureRandom createRandom()
    {
        SecureRandom prng = null;

        try
        {
            //  if the algorithm is BCFIPS then call it using the Bouncy Castle FIPS Algorithm
            //  provider
            if (algorithm.equals("BCFIPS"))
            {
                //  ...now we can decide if we want a nonce
                if (useNonce)
                    prng = SecureRandom.getInstance("NONCEANDIV", "BCFIPS");
                else
                    prng = SecureRandom.getInstance("DEFAULT", "BCFIPS");
            }

                //  if the user provided a name for the algorithm
                //  then use it
            else
            {
                // The configured name is tried up to three times, once per list entry. The list
                // entries themselves are never requested.
                if (algorithm.length() > 0)
                {
                    //  the list only sets the number of attempts
                    String[] algorithms = {"NativePRNGNonBlocking", "Windows-PRNG", "SHA1PRNG"};

                    //  try to access the configured algorithm
                    for (int si = 0; si < algorithms.length; si++)
                    {
                        try
                        {
                            prng = SecureRandom.getInstance(algorithm);
                            break;
                        }
                        catch (Exception caught)
                        {
                            //  if it doesn't work and there are no more attempts, rethrow the
                            //  exception
                            if (si == algorithms.length - 1)
                                throw new ProviderException(caught);
                        }

                    }
                }
                    //  otherwise, create a default PRNG instance
                else
                    prng = new SecureRandom();

            }

            //  if we don't have a SecureRandom by now,
            //  theres just got to be something wrong
            if (prng == null)
                throw new ProviderException("Cannot create SecureRandom.");
            //  seed with the initial seed, if any
            if (seed != null && seed.length > 0)
                prng.setSeed(seed);
        }
        catch (Exception caught)
        {
            // Every failure, including the ones thrown above, is wrapped in ProviderException.
            throw new ProviderException(caught);
        }

        return prng;
    }

}
