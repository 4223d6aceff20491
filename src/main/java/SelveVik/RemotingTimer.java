/*
 * A java.util.Timer with a fixed thread name; cancelTimer ends it and drops scheduled tasks.
 */
package SelveVik;

import java.util.Timer;

class RemotingTimer extends Timer
{
  public RemotingTimer() {
    super("RemotingdTimer");
  }

  public void cancelTimer() {
    this.cancel();
  }
}
