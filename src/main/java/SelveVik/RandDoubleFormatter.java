/*
 * Returns a random number as text. With no arguments it uses an unseeded generator; otherwise the
 * first argument, which must parse as an int, is the seed. An unparsable seed is reported through
 * failIntCast under the name RAND.
 */
package SelveVik;

public class RandDoubleFormatter extends ArrayJoiner implements StringArrayFunction {
   @Override
   public String invoke(String[] args) throws CodedException2 {
      if (args.length == 0) {
         return "" + MathUtils.nextRandom();
      } else {
         int[] seed = new int[1];
         // Only the first argument is read; any further arguments are ignored.
         if (!MathUtils.tryParseInt(args[0], seed)) {
            MathUtils.failIntCast("RAND", args[0]);
         }

         return "" + MathUtils.seededRandom(seed[0]);
      }
   }
}
