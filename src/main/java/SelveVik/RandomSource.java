package SelveVik;

import java.security.SecureRandom;

/**
 * Secure random number generator.
 */
public class RandomSource
{
   // Instance variables
   SecureRandom         random;

   /**
    * Constructs the secure random number generator.
    */
   public RandomSource()
   {
      try
      {
         // Any failure during creation is turned into an unchecked exception, so callers never
         // receive a partly built source.
         random = new SecureRandom();
      }
      catch (Exception e)
      {
         // The cause is not attached to the new exception.
         throw new RuntimeException("Failed to initialize random number generator.");
      }
   }

   /**
    * Fills the specified buffer with random bytes.
    *
    * @param block          Block to be filled in place.
    */
   public void fill(byte[] block)
   {
      // Fills the whole array in place, and a zero-length array is left unchanged.
      random.nextBytes(block);
   }
}
