/*
 * XPathRewriter that adds nothing, only passing its ClausePlacer upward.
 */
package SelveVik;

public class SubSelectPushdown extends XPathRewriter {
   public SubSelectPushdown(ClausePlacer placer) {
      super(placer);
   }
}
