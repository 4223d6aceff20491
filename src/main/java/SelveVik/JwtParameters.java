/*
 * Holds JWT settings in buffers and routes named configuration settings. Six shared names go to
 * both the encryption and signing helpers, a few go only to encryptionParams or only to
 * signingParams, and the remaining known names read or write local fields. Any other name falls
 * through to the superclass. The constructor builds both helpers from the same source and parent,
 * clears all state, then sets ";" as the default audience delimiter. Log messages reach source
 * only when it implements ErrorCallback.
 */
package SelveVik;

import java.util.Vector;

public class JwtParameters extends AbstractStore
{

	private PacketBuffer jwtText = new PacketBuffer();
	private PacketBuffer inputMessage = new PacketBuffer();
	private PacketBuffer outputMessage = new PacketBuffer();
	private PacketBuffer audienceDelimiterText = new PacketBuffer();
	private PacketBuffer inputMessageText = new PacketBuffer();
	private PacketBuffer outputMessageText = new PacketBuffer();
	private PacketBuffer expectedAudienceText = new PacketBuffer();
	private PacketBuffer expectedExpText = new PacketBuffer();
	private PacketBuffer expectedIssuerText = new PacketBuffer();
	private PacketBuffer expectedSubjectText = new PacketBuffer();
	private Vector items = new Vector();
	private Vector otherItems = new Vector();
	private PacketBuffer expectedAudience = new PacketBuffer();
	private PacketBuffer expectedExp = new PacketBuffer();
	private PacketBuffer expectedIssuer = new PacketBuffer();
	private PacketBuffer expectedSubject = new PacketBuffer();
	private PacketBuffer expectedNotBefore = new PacketBuffer();
	private PacketBuffer expectedIssuedAt = new PacketBuffer();
	private PacketBuffer expectedJwtId = new PacketBuffer();
	private ErrorForwarder encryptionParams;
	private ListeningLogger signingParams;
	private PacketBuffer audienceDelimiter = new PacketBuffer();
	private boolean encrypted;
	private boolean validateClaimTime;
	private boolean escapeForwardSlashes;
  private ErrorCallback listener = null;

  public JwtParameters(Object source, Object parent)
  {
    super(parent);

    if (source instanceof ErrorCallback)
      listener = (ErrorCallback) source;

		this.encryptionParams = new ErrorForwarder(source, parent);
		this.signingParams = new ListeningLogger(source, parent);

		// This clearing must come before the delimiter default below, since it empties every
		// buffer; validateClaimTime is set separately afterwards.
		this.isEncryptedFlag();
		this.audienceDelimiter.set(";");

		this.validateClaimTime = false;
	}

  /**
   * This writes audienceDelimiterText, while the AudienceDelimiter setting reads and writes the
   * separate audienceDelimiter buffer.
   */
  public void setAudienceDelimiter(String audienceDelimiter)
	{
	  audienceDelimiterText.set(audienceDelimiter);
	}

  public void setInputMessage(String inputMessage)
  {
    this.inputMessage.set(inputMessage);
  }
  
  public void setOutputMessage(String outputMessage)
  {
    this.outputMessage.set(outputMessage);
  }
  
  public void setExpectedAudience(String expectedAudience)
	{
	  this.expectedAudience.set(expectedAudience);
	}

	
  public void setExpectedExp(String expectedExp)
  {
    this.expectedExp.set(expectedExp);
  }
  
  public void setExpectedIssuer(String expectedIssuer)
  {
    this.expectedIssuer.set(expectedIssuer);
  }
  

  public void setExpectedSubject(String expectedSubject)
	{
	  this.expectedSubject.set(expectedSubject);
	}

  /**
   * The count is forwarded to encryptionParams through setCompressionLevel, and the salt length
   * below through setWindowSize.
   */
  public void setPbesCount(int pbesCount)
	{
	  this.encryptionParams.setCompressionLevel(pbesCount);
	}

  public void setPbesSaltLength(int pbesSaltLength)
	{
	  this.encryptionParams.setWindowSize(pbesSaltLength);
	}

  public void setCertificateFormat(int certificateFormat)
  {
    this.signingParams.setHeaderOffset(certificateFormat);
  }

  public void setPbesValue(String pbesCipher)
	{
	  this.encryptionParams.setRawHeader(pbesCipher);
	}

  public void setCertificateBytes(byte[] v)
  {
    // The certificate goes to both helpers, so it is available whether or not the token is
    // encrypted.
    this.encryptionParams.setCertificateBytes(v);
    this.signingParams.setCertificateBytes(v);
  }

  public void setCertificateText(String v)
	{
	  this.encryptionParams.setCertificateText(v);
	  this.signingParams.setCertificateText(v);
	}

  public void setExpectedJwtIdText(String jwtText)
  {
    // This stores into jwtText, which getOutputMessage falls back to; the ExpectedJWTId setting
    // uses expectedJwtId instead.
    this.jwtText.set(jwtText);
  }

  /**
   * A bare accessor is a read and returns the value. A write updates state and returns "".
   */
  @Override
  protected String getConfigValue(ConfigSetting accessor)
      throws ProtocolException
    {
      // For the six shared names, a read comes from the encryption helper when encrypted is set
      // and from the signing helper otherwise. A write is sent to both.
      if (!accessor.matchesName("CloseInputStreamAfterProcess") &&
          !accessor.matchesName("CloseOutputStreamAfterProcess") &&
          ! accessor.matchesName("KeyEncoding") &&
          ! accessor.matchesName("StrictValidation") &&
          ! accessor.matchesName("SerializationMethod") &&
          ! accessor.matchesName("RawHeader"))
      {
        if (accessor.matchesName("PBES2Count") ||
            accessor.matchesName("PBES2SaltLength") ||
            accessor.matchesName("CompressionAlgorithm") ||
            accessor.matchesName("PartyUInfo") ||
            accessor.matchesName("PartyVInfo"))
        {
          return this.encryptionParams.getConfigValue(accessor);
        }
        else
        {
          if (accessor.matchesName("IssuerCerts") ||
              accessor.matchesName("IncludeCertificateFormat") ||
              accessor.matchesName("AllowedSigningAlgorithms"))
          {
            return this.signingParams.getConfigValue(accessor);
          }
          else if (accessor.matchesName("AudienceDelimiter"))
          {
            if (accessor.isBare()) {
              return audienceDelimiter.get();
            }
            else
            {
              audienceDelimiter.set(accessor.getValueString());
            }
          }

          else if (accessor.matchesName("InputMessage"))
          {
            if (accessor.isBare()) {
              return inputMessage.get();
            }
            else
            {
              inputMessage.set(accessor.getValueString());
            }
          }
          
          else if (accessor.matchesName("OutputMessage") && accessor.isBare())
          {
            return getOutputMessage();
          }
          
          else if (accessor.matchesName("ValidateClaimTime"))
        	  {
        	    if (accessor.isBare())
        	    {
        	      // The boolean comes back as the string "true" or "false".
        	      return "" + this.validateClaimTime;
        	    }
        	    else
        	    {
        	      this.validateClaimTime = accessor.getBoolean();
        	    }
        	  }
          
          else if (accessor.matchesName("IsSigned") && accessor.isBare())
        	  {
        	    // IsSigned is the negation of encrypted, so IsSigned and IsEncrypted always report
        	    // opposite values.
        	    return "" + !this.encrypted;
        	  }
          
          else if (accessor.matchesName("IsEncrypted") && accessor.isBare())
        	  {
        	    return "" + this.encrypted;
        	  }
          
          
          else if (accessor.matchesName("ExpectedAudience"))
          {
            if (accessor.isBare())
            {
              return expectedAudience.get();
            }
            else
            {
              // The expected-claim settings store getValue, while AudienceDelimiter and
              // InputMessage store getValueString.
              expectedAudience.set(accessor.getValue());
            }
          }

        
          else if (accessor.matchesName("ExpectedExp"))
          {
            if (accessor.isBare())
            {
              return expectedExp.get();
            }
            else
            {
              expectedExp.set(accessor.getValue());
            }
          }
          
          
          else if (accessor.matchesName("ExpectedIssuer"))
          {
            if (accessor.isBare())
            {
              return expectedIssuer.get();
            }
            else
            {
              expectedIssuer.set(accessor.getValue());
            }
          }
          
          
          else if (accessor.matchesName("ExpectedSubject"))
          {
            if (accessor.isBare())
            {
              return expectedSubject.get();
            }
            else
            {
              expectedSubject.set(accessor.getValue());
            }
          }
          
          else if (accessor.matchesName("ExpectedNotBefore"))
          {
            if (accessor.isBare())
            {
              return expectedNotBefore.get();
            }
            else
            {
              expectedNotBefore.set(accessor.getValue());
            }
          }
          
          else if (accessor.matchesName("ExpectedIssuedAt"))
          {
            if (accessor.isBare())
            {
              return expectedIssuedAt.get();
            }
            else
            {
              expectedIssuedAt.set(accessor.getValue());
            }
          }
          
          else if (accessor.matchesName("ExpectedJWTId"))
          {
            if (accessor.isBare())
            {
              return expectedJwtId.get();
            }
            else
            {
              expectedJwtId.set(accessor.getValue());
            }
          }else if (accessor.matchesName("EscapeForwardSlashes"))
          {
            if (accessor.isBare())
            {
              return escapeForwardSlashes + "";
            }
            else
            {
              escapeForwardSlashes = accessor.getBoolean();
            }
          }
          
          
          
          else
          {
            return super.getConfigValue(accessor);
          }
        }
      }
      else
      {
        if (accessor.isBare()) {
          return this.encrypted ? this.encryptionParams.getConfigValue(accessor) :
              this.signingParams.getConfigValue(accessor);
        }

        this.encryptionParams.getConfigValue(accessor);
        this.signingParams.getConfigValue(accessor);
      }

      return "";
    }

  /**
   * Clears every buffer and both vectors, resets both helpers, sets encrypted to false and
   * escapeForwardSlashes to true. It does not touch validateClaimTime.
   */
  private void isEncryptedFlag()
      throws ProtocolException
    {
      audienceDelimiterText.clear();
      inputMessageText.clear();
      outputMessageText.clear();
      expectedAudienceText.clear();
      expectedExpText.clear();
      expectedIssuerText.clear();
      expectedSubjectText.clear();
      inputMessage.clear();
      outputMessage.clear();
      jwtText.clear();
      items.clear();
      otherItems.clear();
      expectedAudience.clear();
      expectedExp.clear();
      expectedIssuer.clear();
      expectedIssuedAt.clear();
      expectedNotBefore.clear();
      expectedSubject.clear();
      expectedJwtId.clear();
      this.encryptionParams.reset();
      this.signingParams.reset();
      this.encrypted = false;
      escapeForwardSlashes = true;
    }



  /**
   * Returns the explicit output message when it is non-empty, otherwise jwtText: an empty
   * outputMessage with jwtText "abc" gives "abc".
   */
  private String getOutputMessage()
  {
    return outputMessage.length() > 0 ?
        outputMessage.get() : jwtText.get();
  }

  @Override
  public void logMessage(int logHandle, String cipherName)
  {
    if (listener != null)
      listener.logMessage(logHandle, cipherName);
  }

}
