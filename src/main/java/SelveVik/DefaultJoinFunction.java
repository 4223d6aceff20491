/*
 * Takes no arguments: any argument raises an error naming this class. Otherwise it returns the
 * shared DefaultFunction's result for an empty string and no arguments.
 */
package SelveVik;

public class DefaultJoinFunction extends ArrayJoiner
    implements StringArrayFunction
{

  private final static DefaultFunction DELEGATE = new DefaultFunction();
  
  @Override
  public String invoke(String[] args)
      throws CodedException2
  {
    if(args.length > 0) {
      throw FunctionErrorMessages.newException(
          StringUtil.getClassName(this),
          "No parameters are accepted.",
          new Object[0]);
    }
    
    return DELEGATE.evaluate("", new String[0]);
        
  }

 
}
