/*
 * Polls the list shared with the queue owner under the list's monitor, removes the oldest record
 * and runs it through the session outside the lock. A failing record becomes an error-event record
 * appended to the same list, so the error handler later runs on this same thread. Polling only
 * happens while the session has a caller and configuration flag 55 is set; otherwise the loop
 * sleeps in 500 ms steps.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * Background consumer for an RequestEventQueue. It takes records from the shared list, which doubles as
 * the lock, and runs each one as a script.
 */
class EventWorker implements Runnable {
   private RequestSession session;
   private ArrayList<EventRecord> queue = null;
   /**
    * Set by RequestEventQueue.stop under the list's lock and checked at the top of each loop
    * round.
    */
   public boolean stopped = false;

   public EventWorker(RequestSession session, ArrayList<EventRecord> queue) {
      this.session = session;
      this.queue = queue;
   }

   @Override
   public void run() {
      // Counts consecutive empty polls; processing any record sets it back to zero.
      int idleRounds = 0;

      // Ends when stopped or after 20 consecutive polls of an empty queue
      while (!this.stopped && idleRounds < 20) {
         EventRecord record = null;
         // While either condition fails, the worker sleeps without counting idle rounds, so only
         // stop or an interrupted sleep ends it.
         if (this.session.getCaller() != null && ConnectionConfig.isFlagSet(55)) {
            synchronized(this.queue) {
               if (this.queue.size() > 0) {
                  record = this.queue.get(0);
                  this.queue.remove(0);
               } else {
                  ++idleRounds;
                  // Each empty poll counts toward the 20-round limit and waits on the list,
                  // passing 100, before the next round.
                  HashtableUtil.waitLock(this.queue, 100);
               }

               HashtableUtil.notifyLock(this.queue);
            }

            if (record == null) {
               continue;
            }

            idleRounds = 0;
            // Runs after the synchronized block, so posts are not blocked while the script
            // executes.
            this.execute(record);
            continue;
         }

         try {
            Thread.sleep(500L);
            continue;
         } catch (Exception e) {
            // An interrupted sleep is logged and then ends the thread through the break below.
            java.util.logging.Logger.getLogger(EventWorker.class.getName()).log(java.util.logging.Level.WARNING, "Event worker interrupted.", e);
         }

         break;
      }
   }

   public void execute(EventRecord record) {
      try {
         // Each non-null attribute set is wrapped in an RssItemWrapper; null sets are passed on as
         // null.
         this.session.execute(null, null, null, record.resolver, 8).defineFunction(record.scriptName, record.attributes == null ? null : new RssItemWrapper(record.attributes), record.sink, record.secondAttributes == null ? null : new RssItemWrapper(record.secondAttributes), record.thirdAttributes == null ? null : new RssItemWrapper(record.thirdAttributes));
      } catch (Throwable e) {
         boolean skipReport = false;
         // No error record is made when no error event name is set, or when the failing script is
         // itself the error event (compared case-insensitively). This keeps a failing error
         // handler from requeuing itself forever.
         if (StringUtil.isEmpty(RequestSession.ERROR_EVENT_NAME) || record.scriptName.toLowerCase().equals(RequestSession.ERROR_EVENT_NAME.toLowerCase())) {
            skipReport = true;
         }

         if (!skipReport) {
            Attribute errorAttributes = new Attribute();
            errorAttributes.put("message", "Exception caused when trying to execute the event " + record.scriptName + ".\n" + CryptoException.messageOf(e));
            errorAttributes.put("script", record.scriptName);
            errorAttributes.put("type", "error");
            errorAttributes.put("timestamp", ProviderLogger.timestamp());
            // The error record carries no handler and no second or third attribute set.
            EventRecord errorRecord = new EventRecord(RequestSession.ERROR_EVENT_NAME, errorAttributes, (RecordHandler)null, (Attribute)null, (Attribute)null);
            synchronized(this.queue) {
               this.queue.add(errorRecord);
               HashtableUtil.notifyLock(this.queue);
            }
         }
      }

   }
}
