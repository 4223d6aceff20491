/*
 * Contract for splitting text into parts at a separator, honouring a quote string.
 */
package SelveVik;

public abstract interface PartSplitter
{
  public abstract String[] split(String text, String separator, String quote);
}
