/*
 * Relays callback events to an optional MetadataSink and owns an EdiTranslator set up at
 * construction. Each interface callback is forwarded argument for argument to a sink method under
 * another name, and is dropped when no sink was given. A ProviderException during translator setup
 * is swallowed. unescape looks a value up by name in the translator and rethrows ProviderException
 * as ErrorCodeException.
 */
package SelveVik;

public  class XmlListenerAdapter implements GraphDriveApi
{
   private EdiTranslator holder = null;
   private MetadataSink sink = null;

   public XmlListenerAdapter()
   {
      // Without a sink, every callback below does nothing.
      this(null);
   }

   public XmlListenerAdapter(MetadataSink sink)
   {
      this(sink, (Object)null);
   }

   public XmlListenerAdapter(MetadataSink sink, Object owner)
   {
      this.sink = sink;

      try
      {
         // The owner passed on is the adapter itself when none is given.
         this.holder = new EdiTranslator(this, owner == null?this:owner);
         // Defaults are applied with initializing set, and it is cleared outside the try, so it is
         // reset even when a setter throws.
         this.holder.initializing = true;
         this.holder.onStatus(false);
         this.holder.setOverwriteFile(false);
         this.holder.setUseSchemaId(false);
      }
      catch (ProviderException e)
      {
         ;
      }

      this.holder.initializing = false;
   }

   public String unescape(String text)
   {
      try
      {
         return this.holder.getValueByName(text);
      }
      catch (ProviderException e)
      {
         // ErrorCodeException must be unchecked, since the method declares no checked exception.
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void logIndexedParameter(String name, String value, int code, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onIndex(name, value, code, detail);
      }

   }

   @Override
   public void logResult(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onKey(name, value, detail);
      }

   }

   @Override
   public void flush()
   {
      // flush passes no data; it only calls the sink's onStart.
      if (this.sink != null)
      {
         this.sink.onStart();
      }

   }

   @Override
   public void logParameter(String name, String value, int code, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onUniqueIndex(name, value, code, detail);
      }

   }

   /**
    * logError reaches the sink as onColumn with the same code and message.
    */
   @Override
   public void logError(int code, String message)
   {
      if (this.sink != null)
      {
         this.sink.onColumn(code, message);
      }

   }

   @Override
   public void logMessage(String name, String value)
   {
      if (this.sink != null)
      {
         this.sink.onTable(name, value);
      }

   }

   @Override
   public void logRowCount(String first, String second, String third, String fourth)
   {
      if (this.sink != null)
      {
         this.sink.onView(first, second, third, fourth);
      }

   }

   @Override
   public void logWarning(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onProcedure(name, value, detail);
      }

   }

   @Override
   public void logStatement(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onTrigger(name, value, detail);
      }

   }

   @Override
   public void logText(String message)
   {
      if (this.sink != null)
      {
         this.sink.onSchema(message);
      }

   }

   @Override
   public void logQuery(String first, String second, String third, String fourth)
   {
      if (this.sink != null)
      {
         this.sink.onSequence(first, second, third, fourth);
      }

   }

   @Override
   public void logDetailedEvent(int kind, String name, int code, String first, String second, String third, String fourth, int flags)
   {
      if (this.sink != null)
      {
         this.sink.onRoutine(kind, name, code, first, second, third, fourth, flags);
      }

   }
}
