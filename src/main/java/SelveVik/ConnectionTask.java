/*
 * Declares a task that runs either plainly through execute or with a DriverProperty through
 * process.
 */
package SelveVik;

public interface ConnectionTask
{
  public void execute();
  public Object process(DriverProperty cp);
}
