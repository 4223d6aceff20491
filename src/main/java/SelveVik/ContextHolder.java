/*
 * Keeps the Context passed to its constructor in a private field.
 */
package SelveVik;

public class ContextHolder
{
   private Context target = null;

   public ContextHolder(Context target)
   {
      this.target = target;
   }
}
