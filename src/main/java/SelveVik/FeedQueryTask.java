/*
 * Passes a constraint type and a column list straight to ElementHolder, adding nothing of its own.
 */
package SelveVik;

public class FeedQueryTask extends ElementHolder {
   public FeedQueryTask(ConstraintType type, CloneableList<NamedTypeBase> cols) {
      super(type, cols);
   }
}
