/*
 * A TimerTask that calls evictStale on its connector each time the timer runs it.
 */
package SelveVik;

import java.util.TimerTask;

class CallbackTimerTask extends TimerTask
{
    private AbstractConnector cs ;

    public CallbackTimerTask( AbstractConnector cs )
    {
        this.cs = cs ;
    }

    @Override
    public void run()
    {
        cs.evictStale() ;
    }

}
