package SelveVik;

import java.io.File;

/**
 * FileSize function returns the file size.
 */
public class FileSizeFunction extends SqlFunction
{
  /**
   * Constructs the function.
   */
  public FileSizeFunction()
  {
    super("FILESIZE", -5, 1, 1);
  }
  
  /**
   * Invokes the function.
   */
  @Override
  public Object invoke(FunctionCallContext context, Object[] args)
    throws Exception
  {
    checkArgCount(args);
    
    String uri = calendar.toStringValue(args[0], (String)null);
    if(StringUtil.isEmpty(uri))
    {
      throw SqlFunctionMessages.newException("Function",
        "The URI is invalid '{0}'.", new Object[]{""});
    }
    
    //resolve the uri to a path.
    uri = StringUtil.resolvePath(uri);
    
    //is the location a file.
    File file;
    try
    {
      file = new File(uri);
    }
    catch(Exception e)
    {
      throw SqlFunctionMessages.newException("Function",
        "The URI is invalid '{0}'.", new Object[]{uri});
    }
    
    //if file is not valid or a direcotry.
    if(!StringUtil.isValidFile(file) || !file.isFile())
    {
      throw SqlFunctionMessages.newException("Function",
        "The URI is invalid '{0}'.", new Object[]{uri});
    }
    
    return Long.valueOf(file.length());
  }
}
