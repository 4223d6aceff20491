/*
 * Single-method callback that accepts any value and may throw any exception.
 */
package SelveVik;

public interface Options
{
  public abstract void accept(Object value)
    throws Exception;
}
