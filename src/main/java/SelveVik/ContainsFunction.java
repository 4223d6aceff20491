package SelveVik;

public class ContainsFunction extends SqlFunction{

  public ContainsFunction() {
    super("CONTAINS", 4, 1, 3);

  }//  public ContainsFunction() {
  @Override
  public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
    checkArgCount(args);
    if (isNullValue(args[0]))
      return 0;
    if (isNullValue(args[1]))
    	throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("The parameter is not a valid value."));    
    return containsText(calendar.toText(args[0], (String) null), calendar.toText(args[1], (String) null), context.isEnabled()) ? 1 : 0;
  }//public Object invoke(FunctionCallContext context, Object[] args) throws Exception 
  /**
   * When case-insensitive, both lower and upper case forms are tried, since some characters only
   * match after one of the two conversions.
   */
  private static boolean containsText(String text, String str, boolean caseSensitive){
  if (text==null)
    return false;
    if (!caseSensitive)
      return text.toLowerCase().contains(str.toLowerCase()) || text.toUpperCase().contains(str.toUpperCase());
    else
      return text.contains(str);
  }//private static boolean containsText(String text, String str, boolean caseSensitive)
}//class ContainsFunction
