package SelveVik;

/**
 *  Template function which returns its input converted by
 *  StringUtil.toUpperCaseInvariant().
 */
public class EncodeFunction
  extends BaseFunction3
  implements StringArrayFunction
{

  // ---------------------------------------------------------------------------
  // TemplateFunction methods
  // ---------------------------------------------------------------------------

  /**
   * See TemplateFunction.invoke().
   */
  @Override
  public String evaluate(
    String op,
    String[] args)
    throws CodedException2
  {
    // The arguments are ignored; only op is converted.
    return StringUtil.toUpperCaseInvariant(op);
  }
}
