/*
 * Resets EventPump's static dispatchQueue whenever a queue is pushed or popped, and clears
 * EventPump.dispatchThread on the dispatch thread when mode exceeds 1.
 */
package SelveVik;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class ClearingEventQueue extends EventQueue
{
	protected void dispatchEvent(AWTEvent event)
	{
		super.dispatchEvent(event);
	}
	
	public void push(EventQueue queue)
	{
		EventPump.dispatchQueue = null;
		super.push(queue);
	}
	
	protected void pop()
	{
		super.pop();
		EventPump.dispatchQueue = null;
	}
	
	public AWTEvent getNextEvent()
		throws InterruptedException
	{
		if (EventPump.dispatchThread != null)
		{
			if (EventPump.mode > 1 && EventQueue.isDispatchThread()) EventPump.dispatchThread = null;
		}
		
		return super.getNextEvent();
	}
}
