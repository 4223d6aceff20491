/*
 * XML signature component that extends XmlSecurityComponent with signature settings kept in an
 * XmlSignatureContext. getSetting treats SignatureID, SignatureXML, KeyInfoXML, KeyName,
 * SignatureRelationship and WSTrustXMLSig as reads when bare and writes otherwise, answers signer
 * certificate queries, and passes other names to the superclass. reset restores defaults and
 * restarts the parser state, and base-class messages are relayed to an optional
 * SignatureProcessorListener.
 */
package SelveVik;

import java.util.Vector;

public class SignatureProcessor extends XmlSecurityComponent {
  public SignatureProcessor(Object clazz, Object protocolListener) {
    super(clazz, protocolListener);
    // The listener is taken from clazz only when it implements SignatureProcessorListener.
    if (clazz instanceof SignatureProcessorListener)
      this.listener = (SignatureProcessorListener)clazz;
    // A ProtocolException from the initial reset is swallowed, and initialized is cleared after
    // it.
    try {
      reset();
    } catch (ProtocolException protocolException) {}
    this.initialized = false;
  }

  @Override
  protected String getSetting(PropertyAccessor setting) throws ProtocolException {
    // A bare setting returns the current value; otherwise the value is stored and the method
    // returns an empty string.
    if (setting.matchesName("SignatureID")) {
      if (setting.isBare())
        return getSignatureId(); 
      setSignatureId(setting.getValue());
    } else if (setting.matchesName("SignatureXML")) {
      if (setting.isBare())
        return getSignatureXml(); 
      setSignatureXml(setting.getValue());
    } else if (setting.matchesName("KeyInfoXML")) {
      if (setting.isBare())
        return this.state.keyInfo.keyInfoXml.get();
      this.state.keyInfo.keyInfoXml.set(setting.getValue());
    } else if (setting.matchesName("KeyName")) {
      if (setting.isBare())
        return this.state.keyInfo.keyName.get();
      this.state.keyInfo.keyName.set(setting.getValue());
    } else if (setting.matchesName("SignatureRelationship")) {
      if (setting.isBare())
        return this.signatureRelationship + ""; 
      // The stored value is parsed as an int, and a read returns it in decimal text.
      this.signatureRelationship = setting.getInt();
    } else {
      // SignerCertCount and SignerCertEncoded are read-only: given a value, they fall through the
      // remaining checks and reach the superclass.
      if (setting.matchesName("SignerCertCount") && 
        setting.isBare()) {
        return this.state.keyInfo.signerCerts.size() + "";
      }
      if (setting.matchesName("SignerCertEncoded") && 
        setting.isBare()) {
        // An index outside the signer certificate list yields an empty string rather than an
        // error.
        int ind = setting.getIndex();
        if (ind >= 0 && ind < this.state.keyInfo.signerCerts.size())
          return this.state.keyInfo.signerCerts.get(ind); 
        return "";
      } 
      if (setting.matchesName("WSTrustXMLSig"))
      {
        if (setting.isBare())
          return this.state.wsTrust + ""; 
        this.state.wsTrust = setting.getBoolean();
      } else {
        return super.getSetting(setting);
      } 
    }
    return "";
  }

  /**
   * Shared by getSetting, the accessors and reset; reset keeps this object and only restarts its
   * parser, so stored ids, XML and key info are not replaced there.
   */
  private XmlSignatureContext state = new XmlSignatureContext();

  /**
   * The signature id is kept in the state's canonicalized field and the signature XML in its
   * signatureBuffer.
   */
  public String getSignatureId() {
    return this.state.canonicalized.get();
  }

  public String getSignatureXml() {
    return this.state.signatureBuffer.get();
  }

  public void setSignatureId(String b) {
    this.state.canonicalized.set(b);
  }

  public void setSignatureXml(String b) {
    this.state.signatureBuffer.set(b);
  }

  @Override
  public void reset() throws ProtocolException {
    super.reset();
    this.formatVersion = 1;
    this.signatureRelationship = 0;
    // The null checks cover a call made before this class's field initializers have run, such as
    // one from a superclass constructor.
    if (this.state == null)
      this.state = new XmlSignatureContext(); 
    if (this.signedInfo == null)
      this.signedInfo = new StringList(); 
    if (this.references == null)
      this.references = new StringList(); 
    if (this.certificateStore == null)
      this.certificateStore = new ByteStringBuilder(); 
    if (this.pathHelper == null)
      this.pathHelper = new TextBuffer(); 
    this.signedInfo.clear();
    this.references.clear();
    this.certificateStore.clear();
    setMode(2);
    // The parser is reset before startElement opens the context element, and the path helper then
    // returns to the root slash.
    this.state.resetParser();
    this.state.startElement(getContext());
    this.pathHelper.set("/");
  }

  private StringList signedInfo = new StringList();
  private StringList references = new StringList();
  private TextBuffer pathHelper = new TextBuffer();
  private ByteStringBuilder certificateStore = new ByteStringBuilder();
  private int formatVersion;
  private int signatureRelationship;
  private Vector pending = new Vector();

  private boolean initialized;

  private SignatureProcessorListener listener = null;

  @Override
  public void onMessage(int status, String message) {
    // Base-class messages go to the listener's onError, text to onInfo and progress to onBlock;
    // without a listener they are dropped.
    if (this.listener != null)
      this.listener.onError(status, message); 
  }

  @Override
  public void onText(String message) {
    if (this.listener != null)
      this.listener.onInfo(message); 
  }

  @Override
  public void onProgressUpdate(long progress, int inProgress, int total, boolean[] settings) {
    if (this.listener != null)
      this.listener.onBlock(progress, inProgress, total, settings); 
  }
}
