package SelveVik;

import java.util.Vector;

//
// Logger that forwards its entries to a custom writer.
//
class CustomLogger extends QueuedLogWriter
{
   //
   // The custom writer
   //
   private LogWriter writer;

   public CustomLogger(String user, String loggerName, Vector loggerInfo, LogWriter writer)
   {
      super(user, loggerName, loggerInfo);

      String options = loggerName.substring("CUSTOM://".length());
      // The resulting options value is never used after this point.
      if (options.length() == 0)
         options = "Acme";

      this.writer = writer;
   }

   /**
    * Passes the entry on to the writer, if any.
    */
   @Override
   protected void processItem(final int messageId, final String message, final boolean split) throws Exception
   {
      // With no writer the entry is discarded silently.
      if (writer != null)
         writer.write(messageId, message);
   }

   /**
    * Nothing to open or close; the writer's lifecycle is not managed here.
    */
   @Override
   protected void init() throws Exception
   {
   }

   @Override
   protected void close() throws Exception
   {
   }
}
