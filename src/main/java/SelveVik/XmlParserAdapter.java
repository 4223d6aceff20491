/*
 * Sets up a MessageProperties object with defaults at construction and forwards server callbacks
 * to an optional XmlParserAdapterListener. The properties are built with this adapter and an
 * owner, and a ProviderException during setup is swallowed. parse and addFragment each hand a new
 * CertStoreConfig to setSslAcceptServerCert, and unescape reads a configuration value by name; all
 * three turn ProviderException into ErrorCodeException. Each callback reaches the listener under
 * another name and is dropped when no listener was given.
 */
package SelveVik;

public class XmlParserAdapter implements ServerEventListener
{
   private MessageProperties properties = null;
   private XmlParserAdapterListener sink = null;

   public XmlParserAdapter()
   {
      // Without a listener, every callback below does nothing.
      this(null);
   }

   public XmlParserAdapter(XmlParserAdapterListener sink)
   {
      this(sink, (Object)null);
   }

   public XmlParserAdapter(XmlParserAdapterListener sink, Object owner)
   {
      this.sink = sink;

      try
      {
         // The owner passed on is the adapter itself when none is given.
         this.properties = new MessageProperties(this, owner == null?this:owner);
         // The setters run with initializing set; it is cleared outside the try, so it is reset
         // even when one throws.
         this.properties.initializing = true;
         this.properties.setActive(false);
         this.properties.setActionCode("");
         this.properties.setAuthorizationRequired(false);
         this.properties.setBusinessActivity("");
         this.properties.setCertPassword("");
         this.properties.setCertStore("");
         this.properties.setCertSubject("");
         // The non-empty defaults are the encrypting algorithm 3DES, the signature algorithm
         // sha-256 and a timeout of 60. Text settings start empty, flags start false, and the port
         // and encryption type start at 0.
         this.properties.setEncryptingAlgorithm("3DES");
         this.properties.setEncryptionCert("");
         this.properties.setEncryptionCertSubject("");
         this.properties.setEncryptionType(0);
         this.properties.setFromRole("");
         this.properties.setFromService("");
         this.properties.setGlobalUsageCode("");
         this.properties.setInReplyToActionCode("");
         this.properties.setInReplyToTrackingId("");
         this.properties.setKnownInitiatingPartnerId("");
         this.properties.setReceiverId("");
         this.properties.setReceiverLocation("");
         this.properties.setSenderId("");
         this.properties.setSenderLocation("");
         this.properties.setTrackingId("");
         this.properties.setNonRepudiationRequired(false);
         this.properties.setPayloadBindingId("");
         this.properties.setPipCode("");
         this.properties.setPipInstanceId("");
         this.properties.setPipVersion("");
         this.properties.setAttachmentFile("");
         this.properties.setAttachmentContentType("");
         this.properties.setAttachmentDescription("");
         this.properties.setNonRepudiationOfReceiptRequired(false);
         this.properties.setUseOaep(false);
         this.properties.setMessageDateTime("");
         this.properties.setAttachmentContentId("");
         this.properties.setServiceContentFile("");
         this.properties.setUseSsl(false);
         this.properties.setProxyHost("");
         this.properties.setSignatureAlgorithm("sha-256");
         this.properties.setRemotePort(0);
         this.properties.setStandardName("");
         this.properties.setStandardVersion("");
         this.properties.setTimeout(60);
         this.properties.setToRole("");
         this.properties.setToService("");
         this.properties.setUserAgent("");
      }
      catch (ProviderException e)
      {
         ;
      }

      this.properties.initializing = false;
   }

   public void parse(String text)
   {
      try
      {
         // The whole text becomes one CertStoreConfig handed to setSslAcceptServerCert.
         this.properties.setSslAcceptServerCert(new CertStoreConfig(text));
      }
      catch (ProviderException e)
      {
         // Rethrown as ErrorCodeException, which must be unchecked since parse declares no checked
         // exception.
         throw new ErrorCodeException(e);
      }
   }

   public void addFragment(int code, String name, String value, String detail)
   {
      try
      {
         // The four-part form builds the CertStoreConfig from code, name, value and detail in that
         // order.
         this.properties.setSslAcceptServerCert(new CertStoreConfig(code, name, value, detail));
      }
      catch (ProviderException e)
      {
         throw new ErrorCodeException(e);
      }
   }

   public String unescape(String text)
   {
      try
      {
         return this.properties.getConfigValueByName(text);
      }
      catch (ProviderException e)
      {
         throw new ErrorCodeException(e);
      }
   }

   @Override
   public void logError(int code, String message)
   {
      if (this.sink != null)
      {
         this.sink.onError(code, message);
      }

   }

   /**
    * logWarning reaches the listener as onNotice.
    */
   @Override
   public void logWarning(int code, String message)
   {
      if (this.sink != null)
      {
         this.sink.onNotice(code, message);
      }

   }

   @Override
   public void logInfo(int code, String message)
   {
      if (this.sink != null)
      {
         this.sink.onInfo(code, message);
      }

   }

   @Override
   public void reportFlags(String name, boolean[] flags)
   {
      if (this.sink != null)
      {
         this.sink.onFlags(name, flags);
      }

   }

   @Override
   public void reportEntry(String first, String second, String third, String fourth, String fifth, boolean flag)
   {
      if (this.sink != null)
      {
         this.sink.onRecord(first, second, third, fourth, fifth, flag);
      }

   }

   @Override
   public void onServerCertificate(byte[] data, String first, String second, String third, boolean[] flags)
   {
      // data and flags are passed as the same array references, so changes the listener makes to
      // flags are seen by the caller.
      if (this.sink != null)
      {
         this.sink.onBlob(data, first, second, third, flags);
      }

   }

   @Override
   public void onTlsStatus(String message)
   {
      if (this.sink != null)
      {
         // The TLS status text arrives at the listener as onText.
         this.sink.onText(message);
      }

   }

   @Override
   public void reportBlock(int direction, long position, int length, byte[] data)
   {
      if (this.sink != null)
      {
         // The block is forwarded unchanged as onPacket, with direction, position and length as
         // given.
         this.sink.onPacket(direction, position, length, data);
      }

   }

   // The names SslConfigHelper calls.
   public String config(String setting) { return unescape(setting); }
   /**
    * loadServerCertFile hands the path to parse, which passes it to CertStoreConfig as is.
    */
   public void loadServerCertFile(String path) { parse(path); }
   /**
    * setServerCert maps store type, store, password and subject onto addFragment's code, name,
    * value and detail.
    */
   public void setServerCert(int storeType, String store, String password, String subject) { addFragment(storeType, store, password, subject); }
}
