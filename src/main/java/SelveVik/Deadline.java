/*
 * Pairs a checkDeadline call, which may throw RuntimeException, with a remainingMillis count.
 */
package SelveVik;

interface Deadline
{
  public void checkDeadline() throws RuntimeException;

  public long remainingMillis();
}
