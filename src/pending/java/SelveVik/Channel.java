package SelveVik;

/**
 * Implementations report whether they accept a given column scope, can be switched on and off, and
 * transform a string.
 */
abstract interface Channel
{
  public abstract boolean accepts(ColumnScope scope);
  
  public abstract boolean isEnabled()
    throws Exception;
  
  public abstract String process(String input)
    throws Exception;
  
  public abstract void setEnabled(boolean enabled)
    throws Exception;
}
