/*
 * Accepts named events with attribute sets and hands them to one EventWorker through a list that
 * both sides lock. Each post appends a record and, if no worker thread is alive, starts a new
 * daemon thread running the same worker, so a worker that exited after idling is revived by the
 * next post. stop only raises the worker's stopped flag, which the running thread sees at its next
 * loop round.
 */
package SelveVik;

import java.util.ArrayList;

public class RequestEventQueue {
   public RequestSession engine = null;
   private EventWorker worker = null;
   private final ArrayList<EventRecord> queue = new ArrayList<EventRecord>();
   private Thread thread = null;

   public RequestEventQueue(RequestSession engine) {
      this.engine = engine;
      this.worker = new EventWorker(engine, this.queue);
   }

   public void stop() {
      synchronized(this.queue) {
         // The flag stays set, so later posts still start threads, but those threads exit at once.
         this.worker.stopped = true;
      }
   }

   public void post(String eventName, Attribute attributes, RecordHandler handler) {
      this.post(eventName, attributes, handler, (Attribute)null, (Attribute)null);
   }

   public void post(String eventName, Attribute attributes, RecordHandler handler, Attribute secondAttributes, Attribute thirdAttributes) {
      this.post(eventName, attributes, handler, secondAttributes, thirdAttributes, (ClassResolver2)null);
   }

   public void post(String eventName, Attribute attributes, RecordHandler handler, Attribute secondAttributes, Attribute thirdAttributes, ClassResolver2 resolver) {
      // Nothing is queued when NameUtil.isAppEngine() returns true, when the name is null or
      // empty, or when no engine is set; in each case the event is dropped silently.
      if (!NameUtil.isAppEngine()) {
         try {
            if (eventName != null && eventName.length() >= 1 && this.engine != null) {
               EventRecord record = new EventRecord(eventName, attributes, handler, secondAttributes, thirdAttributes, resolver);
               synchronized(this.queue) {
                  this.queue.add(record);
                  // Starts a new worker thread when none is running
                  if (this.thread == null || !this.thread.isAlive()) {
                     this.thread = new Thread(this.worker);
                     this.thread.setDaemon(true);
                     this.thread.start();
                  }

                  // Signals the list's monitor after each append, while still holding the lock.
                  HashtableUtil.notifyLock(this.queue);
               }
            }
         } catch (Throwable e) {
            boolean skipReport = false;
            // As in EventWorker, an error event or an unset error name never posts a further
            // error, so this recursive post cannot loop.
            if (StringUtil.isEmpty(RequestSession.ERROR_EVENT_NAME) || eventName.toLowerCase().equals(RequestSession.ERROR_EVENT_NAME.toLowerCase())) {
               skipReport = true;
            }

            if (!skipReport) {
               Attribute errorAttributes = new Attribute();
               errorAttributes.put("message", "Exception caused when trying to execute the event " + eventName + ".\n" + CryptoException.messageOf(e));
               errorAttributes.put("script", eventName);
               errorAttributes.put("type", "error");
               errorAttributes.put("timestamp", ProviderLogger.timestamp());
               this.post(RequestSession.ERROR_EVENT_NAME, errorAttributes, handler);
            }
         }
      }

   }
}
