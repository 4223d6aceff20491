package SelveVik;

/**
 * Sums the remaining milliseconds of all delegates; the total only grows, since every check adds
 * to it again.
 */
final class CompositeCounter implements Deadline
{
   private final Deadline[] delegates;
   private long totalSize;

   /**
    * Creates a counter over the specified delegates with a total of zero.
    */
   public CompositeCounter(Deadline[] delegates)
   {
      this.delegates = delegates;
      this.totalSize = 0L;
   }

   /**
    * Checks each delegate in turn and adds its value to the total.
    */
   @Override
   public void checkDeadline() throws RuntimeException
   {
      // A delegate whose check throws stops the loop, and the total keeps only the sums added
      // before it.
      for (Deadline delegate : delegates)
      {
         delegate.checkDeadline();
         totalSize += delegate.remainingMillis();
      }
   }

   /**
    * Get the total accumulated from the delegates.
    *
    * @return the accumulated total
    */
   @Override
   public long remainingMillis()
   {
      return totalSize;
   }
}
