package SelveVik;

public  class XmlListenerAdapter implements GraphDriveApi
{
   private PairHolder2 holder = null;
   private MetadataSink sink = null;

   public XmlListenerAdapter()
   {
      this(null);
   }

   public XmlListenerAdapter(MetadataSink sink)
   {
      this(sink, (Object)null);
   }

   /**
    * A null owner makes this adapter its own owner; strict mode, validation and the active flag
    * start off.
    */
   public XmlListenerAdapter(MetadataSink sink, Object owner)
   {
      this.sink = sink;

      try
      {
         this.holder = new PairHolder2(this, owner == null?this:owner);
         this.holder.initializing = true;
         this.holder.setActive(false);
         this.holder.setStrict(false);
         this.holder.setValidate(false);
      }
      catch (ProviderException e)
      {
         // Failures while applying the defaults are ignored; if the holder was never created, the
         // next line throws.
         ;
      }

      this.holder.initializing = false;
   }

   public String unescape(String text)
   {
      try
      {
         return this.holder.unescape(text);
      }
      catch (ProviderException e)
      {
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void fireStatus(String name, String value, int code, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onStatus(name, value, code, detail);
      }

   }

   @Override
   public void fireAttribute(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onAttribute(name, value, detail);
      }

   }

   @Override
   public void fireComplete()
   {
      if (this.sink != null)
      {
         this.sink.onComplete();
      }

   }

   @Override
   public void fireProgress(String name, String value, int code, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onProgress(name, value, code, detail);
      }

   }

   @Override
   public void fireError(int code, String message)
   {
      if (this.sink != null)
      {
         this.sink.onError(code, message);
      }

   }

   @Override
   public void fireHeader(String name, String value)
   {
      if (this.sink != null)
      {
         this.sink.onHeader(name, value);
      }

   }

   @Override
   public void fireEntry(String first, String second, String third, String fourth)
   {
      if (this.sink != null)
      {
         this.sink.onEntry(first, second, third, fourth);
      }

   }

   @Override
   public void fireProperty(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onProperty(name, value, detail);
      }

   }

   @Override
   public void fireValue(String name, String value, String detail)
   {
      if (this.sink != null)
      {
         this.sink.onValue(name, value, detail);
      }

   }

   @Override
   public void fireLog(String message)
   {
      if (this.sink != null)
      {
         this.sink.onLog(message);
      }

   }

   @Override
   public void fireItem(String first, String second, String third, String fourth)
   {
      if (this.sink != null)
      {
         this.sink.onItem(first, second, third, fourth);
      }

   }

   @Override
   public void fireRecord(int kind, String name, int code, String first, String second, String third, String fourth, int flags)
   {
      if (this.sink != null)
      {
         this.sink.onRecord(kind, name, code, first, second, third, fourth, flags);
      }

   }
}
