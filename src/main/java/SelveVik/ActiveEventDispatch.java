/*
 * An AWT event built on a fresh source object with id 0, whose dispatch does nothing.
 */
package SelveVik;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

class ActiveEventDispatch extends AWTEvent implements ActiveEvent 
{
    ActiveEventDispatch()
    {
        super(new Object(), 0);
    }

	@Override
	public void dispatch() 
	{
	} 
}
