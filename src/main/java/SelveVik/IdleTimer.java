/*
 * Runs a repeating background task that closes every connection in ConnectionPoolManager. It uses
 * a daemon timer thread, so the timer alone does not keep the JVM running.
 */
package SelveVik;

import java.util.Timer;
import java.util.TimerTask;

class IdleTimer extends Timer
{
    private IdleCheckTask idleCheckTask = new IdleCheckTask();

    public IdleTimer()
    {
        super("HttpIdleTimer", true); // daemon thread
    }

    public void scheduleIdleCheck(long idleCheckPeriod, long idleTimeout)
    {
        // Timer.schedule(task, delay, period): the first run comes after idleCheckPeriod ms and
        // then repeats every idleTimeout ms. The single task instance can be scheduled only once,
        // so a second call throws IllegalStateException.
        schedule(idleCheckTask, idleCheckPeriod, idleTimeout);
    }

    class IdleCheckTask extends TimerTask
    {
        @Override
        public void run()
        {
            ConnectionPoolManager.getInstance().closeAll();
        }
    }

}
