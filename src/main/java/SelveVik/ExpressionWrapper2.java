package SelveVik;

/**
 * Adds nothing to XPathRewriter beyond passing the placer through.
 */
public class ExpressionWrapper2 extends XPathRewriter {
   public ExpressionWrapper2(ClausePlacer placer) {
      super(placer);
   }
}
