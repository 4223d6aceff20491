package SelveVik;

import java.util.Vector;

/**
 * The RNIF service header: process, activity and action (or signal) control of a message, read
 * from the ServiceHeader XML for RNIF 2.0 (version 1) or 1.1 (version 0).
 */
public class FormatSettings extends RnifMessageHeader
{
  // ActivityControl and the action identity
  private PacketBuffer businessActivity = new PacketBuffer();
  private PacketBuffer actionCode = new PacketBuffer();
  private PacketBuffer messageStandard = new PacketBuffer();
  private PacketBuffer standardVersion = new PacketBuffer();
  private PacketBuffer authorizationRequired = new PacketBuffer();
  private PacketBuffer nonRepudiationOfReceiptRequired = new PacketBuffer();
  private PacketBuffer nonRepudiationRequired = new PacketBuffer();

  // MessageControl: roles, services and the message replied to
  private PacketBuffer fromRole = new PacketBuffer();
  private PacketBuffer fromService = new PacketBuffer();
  private PacketBuffer inReplyToActionCode = new PacketBuffer();
  private PacketBuffer inReplyToTrackingId = new PacketBuffer();
  private PacketBuffer toRole = new PacketBuffer();
  private PacketBuffer toService = new PacketBuffer();

  // SignalControl, for signal messages
  private PacketBuffer signalNonRepudiationRequired = new PacketBuffer();
  private PacketBuffer inResponseToActionCode = new PacketBuffer();
  private PacketBuffer signalCode = new PacketBuffer();
  private PacketBuffer signalVersion = new PacketBuffer();

  // ProcessControl
  private int usage = 0;
  private PacketBuffer initiatingPartnerDomain = new PacketBuffer();
  private PacketBuffer initiatingPartnerId = new PacketBuffer();
  private PacketBuffer initiatingPartnerLocation = new PacketBuffer();
  private PacketBuffer payloadBindingId = new PacketBuffer();
  private PacketBuffer pipCode = new PacketBuffer();
  private PacketBuffer pipInstanceId = new PacketBuffer();
  private PacketBuffer pipVersion = new PacketBuffer();

  // RNIF 1.1 only: the partners and the tracking id (in the delivery header in 2.0), and the
  // process and transaction identity
  private PacketBuffer receiverId = new PacketBuffer();
  private PacketBuffer senderId = new PacketBuffer();
  private PacketBuffer trackingId = new PacketBuffer();
  private PacketBuffer processCode = new PacketBuffer();
  private PacketBuffer fromPartnerClassificationCode = new PacketBuffer();
  private PacketBuffer toPartnerClassificationCode = new PacketBuffer();
  private PacketBuffer fromSupplyChainCode = new PacketBuffer();
  private PacketBuffer toSupplyChainCode = new PacketBuffer();
  private PacketBuffer transactionCode = new PacketBuffer();
  private PacketBuffer transactionId = new PacketBuffer();
  // No place is read for these: they are kept as set.
  private PacketBuffer timeToAcknowledgeAcceptance = new PacketBuffer();
  private PacketBuffer timeToAcknowledgeReceipt = new PacketBuffer();
  private PacketBuffer timeToPerform = new PacketBuffer();

  // The Manifest's attachments, each { description, GlobalMimeTypeQualifierCode,
  // UniversalResourceIdentifier }
  private Vector headers = new Vector();

  /**
   * This flag is set by setEnabled but is not read within this class.
   */
  private boolean valid = true;

  public FormatSettings(Object owner)
  {
    super(owner, "Service");
    init();
  }

  /**
   * Sets empty defaults: flags No, usage test, partner domain DUNS.
   */
  protected void init()
  {
    try
    {
      setReceiverId("");
      setEncodingOption("");
      setContentOption("");
      setTransferOption("");
      setDomainOption("DUNS");
      setIdOption("");
      setTrackingId("");
      setFormatFlag(false);
      setFormatName("");
      setFormatSuffix("");
      setFormatPrefix("");
      setFormatCode("");
      setFormatEnabled(false);
      setFormatValue("");
      setFormatTag("");
      setFormatKey("");
      setFormatGroup("");
      setFormatDisabled(false);
      setFormatExtra("");
      setFormatRoot("");
      setFormatNode("");
      setFormatLeaf("");
      setFormatHead("");
      setFormatTail("");
      setVersionAndType(0);
      setFormatAlias("");
      setFormatLabel("");
      setFormatTitle("");
      setFormatDetail("");
      setFormatNote("");
      setFormatOption(false);
      setFormatOwner("");
      setFormatSource("");
      setFormatTarget("");
      setFormatUnit("");
      setFormatScope("");
      setFormatRange("");
      setFormatAnchor("");
    }
    catch (ProtocolException ex)
    {
    }
    finally
    {
      super.resetState();
    }
  }

  /**
   * Version 1 reads the RNIF 2.0 ServiceHeader, version 0 the RNIF 1.1 one. A message carries
   * either ActionControl or SignalControl; the fields of the other read as empty.
   */
  @Override
  protected void reset() throws ProtocolException
  {
    if (isLenient() == 1)
    {
      String pc = "/ServiceHeader/ProcessControl/";
      String mc = pc + "ActivityControl/MessageControl/";
      writeField(businessActivity, pc + "ActivityControl/BusinessActivityIdentifier", true);
      boolean action = readField(mc + "ActionControl", false);
      if (!action)
      {
        readField(mc + "SignalControl", true);
      }
      writeField(actionCode, mc + "ActionControl/ActionIdentity/GlobalBusinessActionCode", action);
      writeField(messageStandard, mc + "ActionControl/ActionIdentity/messageStandard/FreeFormText", false);
      writeField(standardVersion, mc + "ActionControl/ActionIdentity/standardVersion/VersionIdentifier", false);
      writeField(authorizationRequired, mc + "ActionControl/isAuthorizationRequired/AffirmationIndicator", false);
      writeField(nonRepudiationOfReceiptRequired, mc + "ActionControl/isNonRepudiationOfReceiptRequired/AffirmationIndicator", action);
      writeField(nonRepudiationRequired, mc + "ActionControl/isNonRepudiationRequired/AffirmationIndicator", action);
      writeField(inResponseToActionCode, mc + "SignalControl/inResponseTo/ActionIdentity/GlobalBusinessActionCode", false);
      writeField(signalNonRepudiationRequired, mc + "SignalControl/isNonRepudiationRequired/AffirmationIndicator", !action);
      writeField(signalCode, mc + "SignalControl/SignalIdentity/GlobalBusinessSignalCode", !action);
      writeField(signalVersion, mc + "SignalControl/SignalIdentity/VersionIdentifier", !action);
      writeField(fromRole, mc + "fromRole/GlobalPartnerRoleClassificationCode", true);
      writeField(fromService, mc + "fromService/GlobalBusinessServiceCode", true);
      writeField(inReplyToActionCode, mc + "inReplyTo/ActionControl/ActionIdentity/GlobalBusinessActionCode", false);
      writeField(inReplyToTrackingId, mc + "inReplyTo/ActionControl/messageTrackingID/InstanceIdentifier", false);
      readManifest(mc + "Manifest/");
      writeField(toRole, mc + "toRole/GlobalPartnerRoleClassificationCode", true);
      writeField(toService, mc + "toService/GlobalBusinessServiceCode", true);
      readUsage(pc + "GlobalUsageCode");
      String kp = pc + "KnownInitiatingPartner/PartnerIdentification/";
      boolean known = readField(pc + "KnownInitiatingPartner/PartnerIdentification", false);
      // As in the delivery header, a missing domain is DUNS.
      if (readField(kp + "domain", false))
        writeField(initiatingPartnerDomain, kp + "domain/FreeFormText", true);
      else
        initiatingPartnerDomain.setText("DUNS");
      writeField(initiatingPartnerId, kp + "GlobalBusinessIdentifier", known);
      writeField(initiatingPartnerLocation, kp + "locationID/Value", false);
      writeField(payloadBindingId, pc + "partnerDefinedPIPPayloadBindingId/ProprietaryReferenceIdentifier", false);
      writeField(pipCode, pc + "pipCode/GlobalProcessIndicatorCode", true);
      writeField(pipInstanceId, pc + "pipInstanceId/InstanceIdentifier", true);
      writeField(pipVersion, pc + "pipVersion/VersionIdentifier", true);
    }
    else if (isLenient() == 0)
    {
      // RNIF 1.1: usage is in the preamble; the partners are described in PartnerRoleRoute.
      String pc = "/ServiceHeader/ProcessControl/";
      String tc = pc + "TransactionControl/";
      writeField(processCode, pc + "ProcessIdentity/GlobalProcessCode", true);
      writeField(pipCode, pc + "ProcessIdentity/GlobalProcessIndicatorCode", true);
      writeField(pipInstanceId, pc + "ProcessIdentity/InstanceIdentifier", true);
      writeField(pipVersion, pc + "ProcessIdentity/VersionIdentifier", true);
      writeField(fromService, pc + "ServiceRoute/fromService/BusinessServiceDescription/GlobalBusinessServiceCode", true);
      writeField(toService, pc + "ServiceRoute/toService/BusinessServiceDescription/GlobalBusinessServiceCode", true);
      readRole(tc + "PartnerRoleRoute/fromRole/PartnerRoleDescription/", fromRole, senderId,
          fromSupplyChainCode, fromPartnerClassificationCode);
      readRole(tc + "PartnerRoleRoute/toRole/PartnerRoleDescription/", toRole, receiverId,
          toSupplyChainCode, toPartnerClassificationCode);
      writeField(transactionCode, tc + "TransactionIdentity/GlobalTransactionCode", true);
      writeField(transactionId, tc + "TransactionIdentity/InstanceIdentifier", true);
      boolean action = readField(tc + "ActionControl", false);
      if (!action)
      {
        readField(tc + "SignalControl", true);
      }
      writeField(actionCode, tc + "ActionControl/ActionIdentity/GlobalBusinessActionCode", action);
      writeField(trackingId, tc + "ActionControl/ActionIdentity/InstanceIdentifier", action);
      writeField(inResponseToActionCode, tc + "SignalControl/inResponseTo/ActionIdentity/GlobalBusinessActionCode", false);
      writeField(signalCode, tc + "SignalControl/SignalIdentity/GlobalBusinessSignalCode", !action);
      writeField(signalVersion, tc + "SignalControl/SignalIdentity/VersionIdentifier", !action);
    }
  }

  private void readRole(String path, PacketBuffer role, PacketBuffer id, PacketBuffer supplyChain,
      PacketBuffer classification) throws ProtocolException
  {
    writeField(role, path + "GlobalPartnerRoleClassificationCode", true);
    writeField(id, path + "PartnerDescription/BusinessDescription/GlobalBusinessIdentifier", true);
    writeField(supplyChain, path + "PartnerDescription/BusinessDescription/GlobalSupplyChainCode", false);
    writeField(classification, path + "PartnerDescription/GlobalPartnerClassificationCode", true);
  }

  /**
   * 0 = test, 1 = production, as in the preamble.
   */
  private void readUsage(String path) throws ProtocolException
  {
    PacketBuffer code = new PacketBuffer();
    writeField(code, path, true);
    if (code.getText().equalsIgnoreCase("test"))
    {
      this.usage = 0;
    }
    else if (code.getText().equalsIgnoreCase("production"))
    {
      this.usage = 1;
    }
    else
    {
      throw new ProtocolException(3008, "Unknown value for GlobalUsageCode.");
    }
  }

  /**
   * Replaces the attachment list with the Manifest's Attachment entries (none without a
   * Manifest).
   */
  private void readManifest(String path) throws ProtocolException
  {
    headers.removeAllElements();
    for (int i = 1; readField(path + "Attachment[" + i + "]", false); i++)
    {
      String at = path + "Attachment[" + i + "]/";
      PacketBuffer description = new PacketBuffer();
      PacketBuffer type = new PacketBuffer();
      PacketBuffer uri = new PacketBuffer();
      writeField(description, at + "description/FreeFormText", false);
      writeField(type, at + "GlobalMimeTypeQualifierCode", true);
      writeField(uri, at + "UniversalResourceIdentifier", true);
      headers.addElement(new String[] { description.getText(), type.getText(), uri.getText() });
    }
  }

  public Vector getHeaders()
  {
    return headers;
  }

  public void setEnabled(boolean valid)
  {
    this.valid = valid;
  }

  /**
   * The ServiceHeader XML last loaded.
   */
  public String getFormatText()
  {
    return value;
  }

  public String getEncodingName()
  {
    return businessActivity.getText();
  }

  public String getCharset()
  {
    return fromRole.getText();
  }

  public String getCharsetName()
  {
    return fromService.getText();
  }

  public String getContentType()
  {
    return actionCode.getText();
  }

  public String getTransferEncoding()
  {
    return messageStandard.getText();
  }

  public String getMessageId()
  {
    return standardVersion.getText();
  }

  public String getSignatureName()
  {
    return inReplyToActionCode.getText();
  }

  public String getSignerName()
  {
    return inReplyToTrackingId.getText();
  }

  public void setReceiverId(String ac) throws ProtocolException
  {
    writeValue(receiverId, ac);
  }

  /**
   * This method sets the BusinessActivityIdentifier.
   */
  public void setEncodingOption(String ac) throws ProtocolException
  {
    writeValue(businessActivity, ac);
  }

  /**
   * This method sets the action's GlobalBusinessActionCode.
   */
  public void setContentOption(String ac) throws ProtocolException
  {
    writeValue(actionCode, ac);
  }

  /**
   * This method sets the action's messageStandard.
   */
  public void setTransferOption(String ac) throws ProtocolException
  {
    writeValue(messageStandard, ac);
  }

  /**
   * This method sets the domain of the known initiating partner's identifier.
   */
  public void setDomainOption(String ac) throws ProtocolException
  {
    writeValue(initiatingPartnerDomain, ac);
  }

  /**
   * This method sets the action's standardVersion.
   */
  public void setIdOption(String ac) throws ProtocolException
  {
    writeValue(standardVersion, ac);
  }

  public void setTrackingId(String ac) throws ProtocolException
  {
    writeValue(trackingId, ac);
  }

  /**
   * This method sets isAuthorizationRequired.
   */
  public void setFormatFlag(boolean flag) throws ProtocolException
  {
    writeYesNo(authorizationRequired, flag);
  }

  /**
   * This method sets the fromRole.
   */
  public void setFormatName(String ac) throws ProtocolException
  {
    writeValue(fromRole, ac);
  }

  /**
   * This method sets the fromService.
   */
  public void setFormatSuffix(String ac) throws ProtocolException
  {
    writeValue(fromService, ac);
  }

  /**
   * This method sets the action code of the message replied to.
   */
  public void setFormatPrefix(String ac) throws ProtocolException
  {
    writeValue(inReplyToActionCode, ac);
  }

  /**
   * This method sets the tracking ID of the message replied to.
   */
  public void setFormatCode(String ac) throws ProtocolException
  {
    writeValue(inReplyToTrackingId, ac);
  }

  /**
   * This method sets isNonRepudiationOfReceiptRequired.
   */
  public void setFormatEnabled(boolean flag) throws ProtocolException
  {
    writeYesNo(nonRepudiationOfReceiptRequired, flag);
  }

  /**
   * This method sets the toRole.
   */
  public void setFormatValue(String ac) throws ProtocolException
  {
    writeValue(toRole, ac);
  }

  /**
   * This method sets the toService.
   */
  public void setFormatTag(String ac) throws ProtocolException
  {
    writeValue(toService, ac);
  }

  /**
   * This method sets the RNIF 1.1 GlobalProcessCode.
   */
  public void setFormatKey(String ac) throws ProtocolException
  {
    writeValue(processCode, ac);
  }

  /**
   * This method sets the RNIF 1.1 sender's GlobalPartnerClassificationCode.
   */
  public void setFormatGroup(String ac) throws ProtocolException
  {
    writeValue(fromPartnerClassificationCode, ac);
  }

  /**
   * This method sets isNonRepudiationRequired.
   */
  public void setFormatDisabled(boolean flag) throws ProtocolException
  {
    writeYesNo(nonRepudiationRequired, flag);
  }

  /**
   * This method sets the RNIF 1.1 receiver's GlobalPartnerClassificationCode.
   */
  public void setFormatExtra(String ac) throws ProtocolException
  {
    writeValue(toPartnerClassificationCode, ac);
  }

  /**
   * This method sets the RNIF 1.1 time to acknowledge acceptance.
   */
  public void setFormatRoot(String ac) throws ProtocolException
  {
    writeValue(timeToAcknowledgeAcceptance, ac);
  }

  /**
   * This method sets the RNIF 1.1 time to acknowledge receipt.
   */
  public void setFormatNode(String ac) throws ProtocolException
  {
    writeValue(timeToAcknowledgeReceipt, ac);
  }

  /**
   * This method sets the RNIF 1.1 time to perform.
   */
  public void setFormatLeaf(String ac) throws ProtocolException
  {
    writeValue(timeToPerform, ac);
  }

  /**
   * This method sets the RNIF 1.1 GlobalTransactionCode.
   */
  public void setFormatHead(String ac) throws ProtocolException
  {
    writeValue(transactionCode, ac);
  }

  /**
   * This method sets the RNIF 1.1 transaction InstanceIdentifier.
   */
  public void setFormatTail(String ac) throws ProtocolException
  {
    writeValue(transactionId, ac);
  }

  /**
   * This method sets the GlobalUsageCode: 0 = test, 1 = production.
   */
  public void setVersionAndType(int usage) throws ProtocolException
  {
    this.usage = usage;
    // Usage is held as an int, so it is marked written directly instead of through writeValue.
    written = true;
  }

  /**
   * This method sets the known initiating partner's identifier.
   */
  public void setFormatAlias(String ac) throws ProtocolException
  {
    writeValue(initiatingPartnerId, ac);
  }

  /**
   * This method sets the partnerDefinedPIPPayloadBindingId.
   */
  public void setFormatLabel(String ac) throws ProtocolException
  {
    writeValue(payloadBindingId, ac);
  }

  /**
   * This method sets the pipCode.
   */
  public void setFormatTitle(String ac) throws ProtocolException
  {
    writeValue(pipCode, ac);
  }

  /**
   * This method sets the pipInstanceId.
   */
  public void setFormatDetail(String ac) throws ProtocolException
  {
    writeValue(pipInstanceId, ac);
  }

  /**
   * This method sets the pipVersion.
   */
  public void setFormatNote(String ac) throws ProtocolException
  {
    writeValue(pipVersion, ac);
  }

  /**
   * This method sets the signal's isNonRepudiationRequired.
   */
  public void setFormatOption(boolean flag) throws ProtocolException
  {
    writeYesNo(signalNonRepudiationRequired, flag);
  }

  /**
   * This method sets the action code the signal responds to.
   */
  public void setFormatOwner(String ac) throws ProtocolException
  {
    writeValue(inResponseToActionCode, ac);
  }

  /**
   * This method sets the signal's GlobalBusinessSignalCode.
   */
  public void setFormatSource(String ac) throws ProtocolException
  {
    writeValue(signalCode, ac);
  }

  /**
   * This method sets the signal's VersionIdentifier.
   */
  public void setFormatTarget(String ac) throws ProtocolException
  {
    writeValue(signalVersion, ac);
  }

  /**
   * This method sets the known initiating partner's location.
   */
  public void setFormatUnit(String ac) throws ProtocolException
  {
    writeValue(initiatingPartnerLocation, ac);
  }

  /**
   * This method sets the RNIF 1.1 sender's GlobalSupplyChainCode.
   */
  public void setFormatScope(String ac) throws ProtocolException
  {
    writeValue(fromSupplyChainCode, ac);
  }

  /**
   * This method sets the RNIF 1.1 receiver's GlobalSupplyChainCode.
   */
  public void setFormatRange(String ac) throws ProtocolException
  {
    writeValue(toSupplyChainCode, ac);
  }

  /**
   * This method sets the sender ID.
   */
  public void setFormatAnchor(String ac) throws ProtocolException
  {
    writeValue(senderId, ac);
  }
}
