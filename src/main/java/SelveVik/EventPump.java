package SelveVik;

/**
 * Pumps pending AWT events on behalf of a script session.
 */
class EventPump
{
  public static java.awt.EventQueue dispatchQueue = null;
  public static Thread dispatchThread = null;
  
  public static int mode = ScriptSession.getJdkVersion();
  private static final java.awt.AWTEvent placeholderEvent = new ActiveEventDispatch();
  
  public static void pump( ScriptSession frameOfCaller )
  {
    if (dispatchQueue == null) 
    {
      java.awt.EventQueue q = null;
      try 
      {
        q = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue();
      } 
      catch (Throwable t) 
      {
        // Error - system event queue not found
      }
      if (q == null) 
      {
        frameOfCaller.setEventsEnabled( false );
      } 
      else
      {
        if (mode==1)
        {
          dispatchQueue = q;
        }
        else 
        {
          if (java.awt.EventQueue.isDispatchThread()) 
          {
            dispatchThread = Thread.currentThread();
          }
          if (frameOfCaller.isUseCustomEventQueue() || dispatchThread != null || java.awt.EventQueue.isDispatchThread()) 
          {
            dispatchQueue = new ClearingEventQueue();
            q.push(dispatchQueue);
          }
        }
      }
      return;
    } //(if (dispatchQueue == null))
    if (mode == 1)
    { 
      if (dispatchQueue.peekEvent() != null) 
      {
        try 
        {
          java.awt.AWTEvent dispatched = dispatchQueue.getNextEvent();
          Object ev_source = dispatched.getSource();
          if (ev_source instanceof java.awt.Component) 
          {
            ((java.awt.Component)ev_source).dispatchEvent(dispatched);
          }
          else
          {
            if (ev_source instanceof java.awt.MenuComponent) 
            {
              ((java.awt.MenuComponent)ev_source).dispatchEvent(dispatched);
            } 
          }
        }
        catch(Throwable t) 
        {
          // Error while processing event
        }
        finally 
        {
          frameOfCaller.onEventDispatched();
        }
      }
    }
    else
    {
      if (dispatchThread != null || java.awt.EventQueue.isDispatchThread()) 
      {
        try 
        {
          if (dispatchQueue.peekEvent() != null) 
          {
            while (dispatchQueue.peekEvent() != null)
              ((ClearingEventQueue)dispatchQueue).dispatchEvent(dispatchQueue.getNextEvent());
          }
          else
            dispatchQueue.postEvent(placeholderEvent);
        }
        catch(Throwable t) 
        {
        }
      } 
    }
  }
  
}
