/*
 * Placeholder script whose constructor, handle, initialize and load all throw a FunctionException
 * under rsb:rich_template saying the feature is unsupported, while getResult returns null. Since
 * the constructor always throws, no instance can be obtained by construction.
 */
package SelveVik;

import java.io.InputStream;

class RichTemplateStub
  implements ExecutableScript
{
  public RichTemplateStub(String id, String templateName)
    throws CodedException2
  {
    throw new FunctionException("rsb:rich_template", "Not supported in this edition.");
  }

  @Override
  public OperationRef getResult() {
    return null;
  }

  @Override
  public void handle(Context context)
    throws CodedException2
  {
    throw new FunctionException("rsb:rich_template", "Not supported in this edition.");
  }

  public void initialize()
    throws CodedException2
  {
    throw new FunctionException("rsb:rich_template", "Not supported in this edition.");
  }

  public void load(InputStream input)
    throws CodedException2
  {
    throw new FunctionException("rsb:rich_template", "Not supported in this edition.");
  }
}
