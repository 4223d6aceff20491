/*
 * A database-info object whose isEnabled always returns false; the operand is only stored.
 */
package SelveVik;

public final class NeverCancelled extends AbstractDatabaseInfo {
   private final DualOperand operand;

   public NeverCancelled( DualOperand operand ) {
      this.operand = operand;
   }

   @Override
   public boolean isEnabled() throws Exception {
      return false;
   }
}
