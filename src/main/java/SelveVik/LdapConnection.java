/*
 * Implements the client side of LDAP on top of ConnectionBase. Callers set request fields such as
 * the DN, filter, scope, sort keys, page size, controls and the entries list. sendRequest then
 * BER-encodes one operation with a fresh message id and, when a timeout is set, keeps processing
 * input until that request's Slot is marked active. Received bytes come in through fireDataEvent,
 * which splits out complete messages and decodes results, search entries, referrals and extended
 * responses into fields. It also drives the StartTLS exchange and sends follow-up paged searches
 * itself. The entries vector is used in both directions: requests read outgoing attributes from
 * it, and each incoming search entry replaces it.
 */
package SelveVik;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Encodes and sends LDAP requests and parses the BER-encoded responses that arrive through
 * fireDataEvent. Results, entries and protocol traces go to the owner when it is a
 * LdapEventListener; otherwise they are dropped.
 */
public class LdapConnection extends ConnectionBase
{
  /**
   * The OIDs are kept as ASCII bytes because they are written directly into BER octet strings and
   * compared byte for byte with OIDs read from responses through ArrayUtil.contentEquals.
   */
  private final static byte[] pagedResultsOid = TextUtil.toAsciiBytes("1.2.840.113556.1.4.319");
  private final static byte[] sortRequestOid = TextUtil.toAsciiBytes("1.2.840.113556.1.4.473");
  private final static byte[] startTlsOid = TextUtil.toAsciiBytes("1.3.6.1.4.1.1466.20037");

  /**
   * 0 means no StartTLS exchange, 1 means startTls is waiting for the extended response, and 2
   * means the handshake has been started. fireDataEvent treats an extended response as the
   * StartTLS answer only while this is 1.
   */
  private int sslState = 0;

  /**
   * Token for the next SASL bind, stored when a result carries code 14 (saslBindInProgress in
   * resultCodeName). Null sends only the mechanism name; EXTERNAL sets it to an empty array.
   */
  private byte[] saslCredentials = null;
  private Transport transport = null;

  /**
   * At version 3 or above, encodeString, decodeString and getCharset use UTF-8. Lower versions use
   * the default charset, with ASCII for non-multi-byte input.
   */
  private int ldapVersion = 3;

  /**
   * Values 11, 12 and 13 send each searchResEntry to notifyValue, notifyUser or notifyComputer
   * instead of notifyEntryAttribute. Value 4 makes buildEntryAttributes drop empty values of
   * entries whose index is 1.
   */
  private int searchType = 0;
  /**
   * The id named in an abandonRequest. It is separate from nextMessageId, which numbers every
   * outgoing message.
   */
  private int messageId = 0;
  /**
   * Advanced once per message in sendOperation. sendRequest reads it before that increment, so the
   * Slot carries the same id the request is sent with.
   */
  private int nextMessageId = 1;
  /**
   * -1 means no cap. Otherwise parseEntries stops adding items, named and unnamed alike, once
   * entries holds this many.
   */
  private int maxAttributes = -1;

  /**
   * A flat attribute list: a named item starts an attribute and the unnamed items after it are its
   * further values. Requests read this list, and every searchResEntry replaces it.
   */
  private Vector entries = new Vector();;
  /**
   * The requested attribute names of a paged search, saved when the first page is sent. Incoming
   * entries overwrite entries before the follow-up page requests are built, so the names must be
   * kept here.
   */
  private Vector lastAttributeNames = new Vector();

  /**
   * Referral URLs collected by handleReferral. The list is cleared when a referral list is read
   * and replaced after each final result.
   */
  private Vector results = new Vector();

  /**
   * When true, each searchResRef URL is also passed to notifyEntryAttribute, in addition to
   * notifyReferral.
   */
  private boolean ignoreUnsolicited = false;
  /**
   * True only while fireDataEvent sends a follow-up page, so that sendOperation takes the
   * attribute names from lastAttributeNames.
   */
  private boolean inPagedSearch = false;

  /**
   * The DN every operation works on: the bind name, the search base, and the target of modify,
   * add, delete, rename and compare.
   */
  private String bindDn = "";
  /**
   * newRdn, deleteOldRdn and newSuperior fill the modifyRDNRequest only. An empty newSuperior is
   * left out of the request.
   */
  private String newRdn = "";
  private boolean deleteOldRdn = true;
  private String newSuperior = "";
  private String password = "";
  private boolean followReferrals = false;

  /** The request waiting for its response; null when requests do not wait (no timeout). */
  private Slot pendingMessage = null;

  /**
   * Set from the last result or extended response; a search entry also sets matchedDn.
   * errorMessage falls back to ldapResultText when the server sends no text.
   */
  private int resultCode = 0;
  private String errorMessage = "";
  private String matchedDn = "";

  private int derefAliases = LDAP_DA_Never;

  private String filter = "";
  /**
   * Sent inverted in the searchRequest, so the default true sends false.
   */
  private boolean attrsOnly = true;

  private int scope = LDAP_Scope_Sub;
  private int sizeLimit = 0;
  private int timeLimit = 0;

  /**
   * Holds received bytes until a complete BER element is present. fireDataEvent appends to it and
   * compacts it after each pass.
   */
  private Asn1Parser inputBuffer = new Asn1Parser(EMPTY_BYTES);

  /**
   * sortKeys keeps the normalized key text. sortControl holds the encoded control and stays
   * untagged (tag 0) when no keys are set.
   */
  private String sortKeys = "";
  private Asn1Parser sortControl = new Asn1Parser();

  /**
   * A pageSize of 0 means no paging. pageCookie is the server's cookie; setPageSize empties it,
   * and so does each searchResDone before its controls are read. buildPagedControl rebuilds
   * pagedControl from both values.
   */
  private int pageSize = 0;
  private byte[] pageCookie = EMPTY_BYTES;
  private Asn1Parser pagedControl = new Asn1Parser();

  /**
   * These supply the next extended request, and each extended response overwrites them with its
   * own name and value. Set them again before every extended request.
   */
  private byte[] extendedRequestName = EMPTY_BYTES;
  private byte[] extendedRequestValue = EMPTY_BYTES;

  /**
   * When true and a request is waiting, fireDataEvent stops at a response whose id differs from
   * the waiting one, or that arrives after the wait completed.
   */
  private boolean ignoreUnidentifiedPackets = false;

  /**
   * Parallel lists of OID and value byte arrays from the latest response. sendOperation clears
   * them before each request.
   */
  private Vector responseControlOids = new Vector();
  private Vector responseControlValues = new Vector();

  /**
   * Parallel lists that are added as non-critical controls to every request. An empty value leaves
   * the value field out.
   */
  private Vector requestControlOids = new Vector();
  private Vector requestControlValues = new Vector();

  private boolean friendlyGuid = false;
  private boolean friendlySid = false;

  /**
   * When true, ordinary search entries are still parsed into entries but are not passed to
   * notifyEntryAttribute.
   */
  private boolean skipEntryNotify = false;

  private static final int LDAP_Scope_Sub = 2;

  private static final int LDAP_DA_Never = 0;

  /**
   * Backing values for the ListGroupsFilter, ListGroupMembersFilter, ListComputersFilter, UsersDN
   * and ComputersDN settings. In this class they are only stored and read back through
   * getConfigValue.
   */
  private String listGroupsFilter = "objectclass=group";
  private String listGroupMembersFilter = "objectclass=user";
  private String listComputersFilter = "objectclass=computer";

  private String usersDn = "";
  private String computersDn = "";

  /**
   * The owner cast to LdapEventListener, or null. Every fire and notify method checks it and drops
   * the event when it is null.
   */
  private LdapEventListener listener32 = null;

  public LdapConnection(Object owner, Object target){
    super(owner, target);

    if (owner instanceof LdapEventListener)
      listener32 = (LdapEventListener)owner;

    // initialize runs after the superclass constructor, so its port and timeout values are the
    // ones in effect.
    initialize();
  }

  @Override
  public void reset(){
    // Brings every field that initialize covers back to its default. The owner and listener are
    // left unchanged.
    initialize();
  }

  /**
   * Restores every per-session field to its default. The port is
   * reset to 389, and a failure to set it is ignored so construction never fails.
   */
  private void initialize(){
    sslState = 0;
    saslCredentials = null;
    transport = null;

    ldapVersion = 3;

    searchType = 0;
    messageId = 0;
    nextMessageId = 1;
    maxAttributes = -1;

    entries = new Vector();
    lastAttributeNames = new Vector();

    results = new Vector();

    ignoreUnsolicited = false;
    inPagedSearch = false;

    bindDn = "";
    newRdn = "";
    deleteOldRdn = true;
    newSuperior = "";
    password = "";

    resultCode = 0;
    errorMessage = "";
    matchedDn = "";

    derefAliases = LDAP_DA_Never;

    filter = "";
    attrsOnly = true;

    scope = LDAP_Scope_Sub;
    sizeLimit = 0;
    timeLimit = 0;

    inputBuffer = new Asn1Parser(EMPTY_BYTES);

    sortKeys = "";
    sortControl = new Asn1Parser();

    pageSize = 0;
    pageCookie = EMPTY_BYTES;
    pagedControl = new Asn1Parser();

    extendedRequestName = EMPTY_BYTES;
    extendedRequestValue = EMPTY_BYTES;

    ignoreUnidentifiedPackets = false;

    responseControlOids = new Vector();
    responseControlValues = new Vector();

    requestControlOids = new Vector();
    requestControlValues = new Vector();

    friendlyGuid = false;
    friendlySid = false;

    try { setRemotePort(389); }
    catch (ProtocolException pe) {}

    setTimeout(60);

    defaultPort = 389;
  }

  @Override
  public void setOwner(Object owner){
    // The listener is replaced only when the new owner implements LdapEventListener; otherwise the
    // previous listener stays in place.
    if (owner instanceof LdapEventListener)
      listener32 = (LdapEventListener) owner;

    super.setOwner(owner);
  }

  /**
   * Returns the first value of the first entry whose name matches exactly, decoded from its
   * converted bytes. Unnamed extra values never match, and a name that is not found gives "".
   */
  public String getAttributeValue(String name){
    for (int i = 0; i < this.entries.size(); i++)
      if (((BinaryAttribute) this.entries.elementAt(i)).getName().equals(name))
        return decodeString(getAttributeBytes((BinaryAttribute) this.entries.elementAt(i), false));

    return "";
  }

  public int getVersion(){
    return this.ldapVersion;
  }

  public void setVersion(int version){
    this.ldapVersion = version;
  }

  /********************* Properties *****************************************/

  @Override
  protected String getConfigValue(PropertyAccessor x) throws ProtocolException {
    // For each setting, a bare accessor returns the current value as text. Otherwise the value is
    // stored and "" is returned. Names not handled here go to the superclass.
    if (x.matchesName("IgnoreUnidentifiedPackets")) {
      if (x.isBare())
        return this.ignoreUnidentifiedPackets + "";

      this.ignoreUnidentifiedPackets = x.getBoolean();
    }
    else if (x.matchesName("RequestControls")) {
      // The text form is "oid value oid value ...", parsed by parseControls and produced by
      // formatControls.
      if (x.isBare())
        return formatControls(this.requestControlOids, this.requestControlValues);

      parseControls(x.getValueString(), this.requestControlOids, this.requestControlValues);
    }
    else if (x.matchesName("ResponseControls")) {
      if (x.isBare())
        return formatControls(this.responseControlOids, this.responseControlValues);

      // Writing ResponseControls replaces the received list until the next sendOperation clears
      // it.
      parseControls(x.getValueString(), this.responseControlOids, this.responseControlValues);
    }
    else if (x.matchesName("MaxAttributes")) {
      if (x.isBare())
        return this.maxAttributes + "";
      else
        this.maxAttributes = x.getInt();
    }

    else if (x.matchesName("AuthMechanism") ||
             x.matchesName("AuthScheme")) {
      // AuthMechanism and AuthScheme are two names for the same setting. setAuthMechanism turns
      // unsupported values into 0.
      if (x.isBare())
        return getAuthMechanism() + "";
      else
        setAuthMechanism(x.getInt());
    }

    else if (x.matchesName("FriendlyGUID")) {
      if (x.isBare())
        return isFriendlyGuid() + "";

      setFriendlyGuid(x.getBoolean());
    }
    else if (x.matchesName("FriendlySID")) {
      if (x.isBare())
        return isFriendlySid() + "";

      setFriendlySid(x.getBoolean());
    }

    else if(x.matchesName("ListGroupsFilter")) {
      if (x.isBare())
        return this.listGroupsFilter;

      this.listGroupsFilter = x.getValue();
    }

    else if(x.matchesName("ListGroupMembersFilter")) {
      if (x.isBare())
        return this.listGroupMembersFilter;
      this.listGroupMembersFilter = x.getValue();
    }

    else if(x.matchesName("ListComputersFilter")) {
      if (x.isBare())
        return this.listComputersFilter;
      this.listComputersFilter = x.getValue();
    }
    else if(x.matchesName("UsersDN")) {
      if (x.isBare())
        return this.usersDn;
      this.usersDn = x.getValueString();
    }
    else if(x.matchesName("ComputersDN")) {
      if (x.isBare())
        return this.computersDn;
      this.computersDn = x.getValueString();
    }
    else
      return super.getConfigValue(x);

    // Reached only after a setting has been stored.
    return "";
  }

/******************** Network IO ************************/

  @Override
  public void setAutoFlush(boolean flush) {
    super.setAutoFlush(flush);

    // With an empty chunk, fireDataEvent adds nothing to the buffer but still processes any
    // complete responses already buffered.
    if (isConnected())
      fireDataEvent(EMPTY_BYTES, false);
  }

  @Override
  void startTls() throws ProtocolException {
    super.startTls();

    // Mode 2 negotiates TLS through an extended request on the open connection. Other modes only
    // run the superclass step.
    if (sslStartMode == 2) {
      extendedRequestName = startTlsOid;
      extendedRequestValue = EMPTY_BYTES;

      // State 1 must be set before sending, so that fireDataEvent takes the extended response as
      // the StartTLS answer instead of passing it to notifyExtendedResult.
      sslState = 1;

      setAutoFlush(true);

      try {
        sendRequest(10);
      }
      catch (ProtocolException pe) {
        // Error 336 from the send is replaced by a StartTLS-specific message; any other error
        // passes through unchanged.
        if (pe.getErrorCode() == 336)
          throw new ProtocolException(336, "Explicit SSL Failed. Protocol Error.");
        else
          throw pe;
      }

      // Processes input until fireDataEvent moves sslState off 1. If pollInput reports nothing,
      // the upgrade fails with error 336.
      while (sslState == 1)
        if (pollInput())
          processInput();
        else
          throw new ProtocolException(336, "Explicit SSL Failed. Protocol Error.");
    }
  }

  @Override
  void resetMasterThread() {
    super.resetMasterThread();

    // Clears the StartTLS progress so that a later startTls starts from state 0.
    sslState = 0;
  }

  /**
   * A Slot is created only when a timeout count is set; without one, the request is sent and the
   * call returns at once. Example: with nextMessageId 5, the Slot is created with index 5, the
   * message goes out with id 5, and the counter moves to 6.
   */
  private void sendRequest(int message) throws ProtocolException {
    pendingMessage = getTimeoutCount() != 0 ? new Slot(nextMessageId) : null;

    this.sendOperation(message, pendingMessage);
  }

  /**
   * Builds SEQUENCE { id, operation, optional controls }, sends it and writes a trace line with a
   * hex dump. When pm is given, it then processes input until the response marks pm active.
   * Message codes, as the trace names show: 1 bind, 2 unbind, 3 search, 4 modify, 5 modify RDN, 6
   * add, 7 delete, 8 compare, 9 abandon, 10 extended.
   */
  private void sendOperation(int message, Slot pm) throws ProtocolException {
    TextBuffer notification = new TextBuffer();

    // Clearing here ties the response controls to the latest request.
    responseControlOids.setSize(0);
    responseControlValues.setSize(0);

    Asn1Parser p = new Asn1Parser();
    Asn1Parser sub = new Asn1Parser();
    Asn1Parser attrs = new Asn1Parser();

    // The id is written first and the counter advanced, so nextMessageId - 1 is this message's id
    // in the trace lines below.
    p.writeInteger(nextMessageId++);

    switch (message) {

      case 2:

        appendOperation("unbindRequest", nextMessageId - 1, notification);

        // An unbind has no content, only its tag.
        sub.writeEmptyTagged(66);
        break;

      case 9:

        appendOperation("abandonRequest", nextMessageId - 1, notification);
        appendAttribute("abandonMessageId", messageId + "", notification);

        sub.writeIntegerWithTag(messageId, 80);
        break;

      case 1:

        appendOperation("bindRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        sub.writeInteger(ldapVersion);

        sub.writeOctetString(encodeString(bindDn));

        // Mechanism 0 sends the password as a simple bind value tagged 0x80. Every other mechanism
        // sends a SASL block tagged 0xA3 with the mechanism name and an optional token.
        if (getAuthMechanism() == 0) {
          appendAttribute("simple", null, notification);

          sub.writeBytesWithTag(encodeString(password), 0x80);

        }
        else {
          Asn1Parser saslCreds = new Asn1Parser();

          String mechanismName = null;

          // Mechanisms 2, 3 and 6 all announce GSS-SPNEGO; mechanism 1 announces DIGEST-MD5 and
          // mechanism 7 announces EXTERNAL.
          switch (getAuthMechanism()) {

            case 1:
              mechanismName = "DIGEST-MD5";
              appendAttribute("sasl DIGEST-MD5", null, notification);
              break;

            case 2:
            case 3:
            case 6:
              mechanismName = "GSS-SPNEGO";
              appendAttribute("sasl GSS-SPNEGO", null, notification);
              break;

            case 7:
              mechanismName = "EXTERNAL";

              this.saslCredentials = ConnectionBase.EMPTY_BYTES;

              appendAttribute("sasl EXTERNAL", null, notification);
              break;
          }

          saslCreds.writeOctetString(encodeString(mechanismName));

          // The token kept from the previous saslBindInProgress reply goes out with this bind,
          // which continues the exchange.
          if (this.saslCredentials != null) {
            saslCreds.writeOctetString(this.saslCredentials);
            appendAttribute("saslToken", encodeCookie(this.saslCredentials), notification);
          }

          sub.writeTagged(saslCreds.encode(), 0xA3);

        }

        // The tag is set after the children are written; the other operations below follow the
        // same order.
        sub.setTagNo(96);
        break;

      case 3:

        appendOperation("searchRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        // For a search, bindDn is written as the base object.
        sub.writeOctetString(encodeString(bindDn));

        sub.writeEnumerated(scope);
        sub.writeEnumerated(derefAliases);

        sub.writeInteger(sizeLimit);
        sub.writeInteger(timeLimit);

        sub.writeBoolean(!attrsOnly);

        byte[] filterBytes = encodeString(filter);

        // Below version 3, a filter that is not plain text is converted with toAsciiBytes instead
        // of the default charset.
        if (ldapVersion < 3 && !TextUtil.isPlainText(filter))
          filterBytes = TextUtil.toAsciiBytes(filter);

        LdapFilterParser encoder = new LdapFilterParser(filterBytes, 0);

        sub.writeChild(encoder.getFilter());

        appendAttribute("filter", filter, notification);

        // For a follow-up page, entries holds the attributes of the last returned entry, so the
        // requested names come from lastAttributeNames. Otherwise they come from entries.
        if (inPagedSearch) {
          appendAttribute("size", pageSize + "", notification);
          appendAttribute("pageCookie", encodeCookie(pageCookie), notification);

          for (int i = 0; i < lastAttributeNames.size(); i++)
           attrs.writeOctetString(encodeString((String)lastAttributeNames.get(i)));
        }
        else {
          for (int i = 0; i < getEntryCount(); i++)
            attrs.writeOctetString(encodeString(getEntry(i).getName()));

          // The names are saved only when paging is on, so that later pages ask for the same
          // attributes.
          if (pageSize > 0) {
            appendAttribute("size", pageSize + "", notification);

            lastAttributeNames.clear();
            for (int i = 0; i < getEntryCount(); i++)
              lastAttributeNames.add(getEntry(i).getName());
          }
        }

        attrs.useSequenceTag();

        sub.writeChild(attrs);

        sub.setTagNo(99);
        break;

      case 4:

        appendOperation("modifyRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        sub.writeOctetString(encodeString(bindDn));

        // Passing true wraps each attribute together with its entry's index, which is tagged 10.
        sub.writeChild(buildEntryAttributes(true));

        sub.setTagNo(102);
        break;

      case 5:

        appendOperation("modifyRDNRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);
        appendAttribute("newRDN", this.newRdn, notification);

        sub.writeOctetString(encodeString(bindDn));
        sub.writeOctetString(encodeString(this.newRdn));
        sub.writeBoolean(this.deleteOldRdn);

        if (newSuperior.length() != 0)
          sub.writeBytesWithTag(encodeString(this.newSuperior), 0x80);

        sub.setTagNo(108);
        break;

      case 6:

        appendOperation("addRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        sub.writeOctetString(encodeString(bindDn));
        sub.writeChild(buildEntryAttributes(false));

        sub.setTagNo(104);
        break;

      case 7:

        appendOperation("delRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        // A delete carries the DN directly as its content, under tag 74.
        sub.writeBytesWithTag(encodeString(bindDn), 74);
        break;

      case 8:

        appendOperation("compareDNRequest", nextMessageId - 1, notification);
        appendAttribute(null, bindDn, notification);

        // A compare uses only the first entry, taking its name and raw value. With no entries,
        // getEntry throws ProtocolException 202.
        attrs.writeOctetString(encodeString(getEntry(0).getName()));
        attrs.writeOctetString(getAttributeBytes(getEntry(0), true));
        attrs.useSequenceTag();

        sub.writeOctetString(encodeString(this.bindDn));
        sub.writeChild(attrs);

        sub.setTagNo(110);
        break;

      case 10:

        appendOperation("extendedReq", nextMessageId - 1, notification);

        sub.setTagNo(119);

        sub.writeBytesWithTag(this.extendedRequestName, 0x80);

        // A null or empty value leaves the optional value field out.
        if (this.extendedRequestValue != null && this.extendedRequestValue.length > 0)
          sub.writeBytesWithTag(this.extendedRequestValue, 0x81);

        break;
    }

    p.writeChild(sub);

    Asn1Parser controls = null;

    // Paging and sort controls are added only to searches, and only when at least one of them has
    // been built.
    if (message == 3 &&
        (pagedControl.getTagNo() != 0 || sortControl.getTagNo() != 0)) {
      controls = new Asn1Parser();

      controls.writeChild(this.pagedControl);
      controls.writeChild(this.sortControl);
    }

    // User request controls go on every operation and are marked non-critical by the false
    // boolean.
    if (requestControlOids.size() > 0) {
      if (controls == null)
        controls = new Asn1Parser();

      for (int i = 0; i < requestControlOids.size(); i++) {
        Asn1Parser control = new Asn1Parser();

        control.writeOctetString((byte[]) requestControlOids.elementAt(i));
        control.writeBoolean(false);

        byte[] value = (byte[]) requestControlValues.elementAt(i);

        if (value.length > 0)
          control.writeOctetString(value);

        control.useSequenceTag();
        controls.writeChild(control);
      }
    }

    if (controls != null) {
      controls.setTagNo(0xA0);
      p.writeChild(controls);
    }

    p.useSequenceTag();

    byte[] bytes = p.encode();

    sendData(bytes);

    // Masking happens only after sendData, so the real password is what gets sent; masking first
    // would send asterisks instead.
    if (isLoggingEnabled() && message == 1 && getAuthMechanism() == 0)
      bytes = maskSecret(bytes);

    notifyAttribute(0, notification.getText(), hexDump(bytes));

    // An unbind never waits because no response follows, and a call without a slot, such as a
    // follow-up page, does not wait either.
    if (message == 2 || pm == null)
      return;

    // Each processInput call may complete the slot through fireDataEvent. When pollInput yields
    // nothing, the wait ends with error 336.
    while (!pm.isActive()) {
      if (pollInput())
        processInput();
      else
        throw new ProtocolException(336, "Protocol error.");
     }
  }

  // Masks Bind password in the log file
  private byte [] maskSecret(byte[] bytes) {
    // Walks the bind message: the sequence, message id, the tag-96 bind element, version and DN,
    // then the password's tag byte and length. header is every byte before the password, so the
    // password bytes that follow are replaced in place. Example: with a 20-byte header and a
    // 6-byte password, bytes 20 to 25 become '*'.
    try {
      AsnParser re = new AsnParser(bytes);

      re.beginRawData();

      re.beginSequence();

      re.readRawElement(); // message ID
      re.beginElement(96);

      re.readRawElement(); // LDAP version
      re.readRawElement(); // Distinguished name

      re.getLengthByte();

      long length = re.readLength();
      byte[] header = re.endRawData();

      for (int i=0; i < length; i++)
        bytes[header.length + i] = '*';
    }
    catch (Exception e) {}

    return bytes;
  }

  /**
   * Builds rows of 16 bytes: the row's starting offset, one hex column per byte, and an ASCII
   * column that shows '.' for bytes outside 0x20 to 0x7E.
   */
  private String hexDump(byte[] values) {
    StringBuffer sb = new StringBuffer();
    StringBuffer s = new StringBuffer();

    int dataLen = values.length;
    // Rounds up to whole rows. Example: 20 bytes give 32, so the second row has 4 data columns and
    // 12 columns padded with spaces, which keeps the ASCII column aligned.
    int byteCount = dataLen % 16 == 0 ? dataLen : dataLen + (16 - dataLen % 16);

    // the inner loop advances i by one row of 16 bytes
    for (int i = 0; i < byteCount; ) {
      if (i > 0)
        sb.append("\r\n");

      sb.append(TextUtil.toHex(i, 4, true));
      sb.append("  ");

      s.setLength(0);

      for (int j = 0; j < 16; j++, i++) {
        char c;

        if (i < dataLen) {
          sb.append(TextUtil.toHex(values[i], 1, true));

          c = values[i] >= 0x20 && values[i] <= 0x7E ?
            (char) values[i] : '.';
        }
        else {
          sb.append("  ");
          c = ' ';
        }

        sb.append(' ');
        s.append(c);
      }

      sb.append("  ").append(s.toString());
    }

    return sb.toString();
  }

  /**
   * Produces labels for trace lines only, in the form name(code), with "unknown(n)" for codes not
   * listed. ldapResultText supplies the text stored in errorMessage.
   */
  private String resultCodeName(int resultCode) {
    switch (resultCode) {
      case 0: return "success(" + resultCode + ")";
      case 1: return "operationsError(" + resultCode + ")";
      case 2: return "protocolError(" + resultCode + ")";
      case 3: return "timeLimitExceeded(" + resultCode + ")";
      case 4: return "sizeLimitExceeded(" + resultCode + ")";
      case 5: return "compareFalse(" + resultCode + ")";
      case 6: return "compareTrue(" + resultCode + ")";
      case 7: return "authMethodNotSupported(" + resultCode + ")";
      case 8: return "strongerAuthRequired(" + resultCode + ")";
      case 10: return "referral(" + resultCode + ")";
      case 11: return "adminLimitExceeded(" + resultCode + ")";
      case 12: return "unavailableCriticalExtension(" + resultCode + ")";
      case 13: return "confidentialityRequired(" + resultCode + ")";
      case 14: return "saslBindInProgress(" + resultCode + ")";
      case 16: return "noSuchAttribute(" + resultCode + ")";
      case 17: return "undefinedAttributeType(" + resultCode + ")";
      case 18: return "inappropriateMatching(" + resultCode + ")";
      case 19: return "constraintViolation(" + resultCode + ")";
      case 20: return "attributeOrValueExists(" + resultCode + ")";
      case 21: return "invalidAttributeSyntax(" + resultCode + ")";
      case 32: return "noSuchObject(" + resultCode + ")";
      case 33: return "aliasProblem(" + resultCode + ")";
      case 34: return "invalidDNSyntax(" + resultCode + ")";
      case 36: return "aliasDereferencingProblem(" + resultCode + ")";
      case 48: return "inappropriateAuthentication(" + resultCode + ")";
      case 49: return "invalidCredentials(" + resultCode + ")";
      case 50: return "insufficientAccessRights(" + resultCode + ")";
      case 51: return "busy(" + resultCode + ")";
      case 52: return "unavailable(" + resultCode + ")";
      case 53: return "unwillingToPerform(" + resultCode + ")";
      case 54: return "loopDetect(" + resultCode + ")";
      case 64: return "namingViolation(" + resultCode + ")";
      case 65: return "objectClassViolation(" + resultCode + ")";
      case 66: return "notAllowedOnNonLeaf(" + resultCode + ")";
      case 67: return "notAllowedOnRDN(" + resultCode + ")";
      case 68: return "entryAlreadyExists(" + resultCode + ")";
      case 69: return "objectClassModsProhibited(" + resultCode + ")";
      case 71: return "affectsMultipleDSAs(" + resultCode + ")";
      case 80: return "other(" + resultCode + ")";
      default: return "unknown(" + resultCode + ")";
    }
  }

  /**
   * Renders cookie or token bytes as text for trace output, using ValueCodec format 8 (hex).
   */
  private String encodeCookie(byte[] data) {
    // Each call uses a new codec: setDecoded with convert(2) gives the encoded text, which is read
    // through getEncoded, the same direction formatControls uses.
    ValueCodec r = new ValueCodec(null, new Object());

    r.setDecoded(data);
    r.setFormat(8);
    r.convert(2);

    return TextUtil.fromAsciiBytes(r.getEncoded());
  }

  /**
   * Starts a trace line as name(id), for example "searchRequest(7)".
   */
  private void appendOperation(String descr, int messageId, TextBuffer notification) {
    notification.append(descr + "(" + messageId + ")");
  }

  /**
   * Adds one trace token. Both parts empty adds nothing; only a value gives  "value"; only a name
   * gives  name; both give  name="value".
   */
  private void appendAttribute(String name, String value, TextBuffer notification) {
    if (TextUtil.isEmpty(name) && TextUtil.isEmpty(value))
      return;
    else
    if (TextUtil.isEmpty(name) && !TextUtil.isEmpty(value))
      notification.append(" \"" + value + "\"");
    else
    if (!TextUtil.isEmpty(name) && TextUtil.isEmpty(value))
      notification.append(" " + name);
    else
      notification.append(" " + name + "=\"" + value + "\"");
  }

  /******************** Sending ************************/

  private Asn1Parser buildEntryAttributes(boolean ldapEntry) throws ProtocolException {
    // Groups entries into SEQUENCE { name, SET of values } items, each started by a named entry.
    // Example: [cn:a, "":b, sn:c] gives cn {a, b} and sn {c}.
    Asn1Parser p = new Asn1Parser();
    Asn1Parser sub = null;
    Asn1Parser attrs = null;

    int entryIndex = -1;

    // The loop runs one step past the last entry so that the final group is written when i equals
    // getEntryCount().
    for (int i = 0; i <= getEntryCount(); i++) {
      if (i == getEntryCount() || getEntry(i).getName().length() > 0) {
        if (attrs != null) {

          attrs.useSetTag();

          sub.writeChild(attrs);
          sub.useSequenceTag();

          // For a modify, each group is wrapped again together with its entry index, which is
          // tagged 10.
          if (entryIndex != -1) {
            Asn1Parser p2 = new Asn1Parser();

            p2.writeIntegerWithTag(entryIndex, 10);
            p2.writeChild(sub);
            p2.useSequenceTag();

            p.writeChild(p2);
          }
          else
            p.writeChild(sub);
        }

        sub = new Asn1Parser();
        attrs = new Asn1Parser();

        if (i < getEntryCount()) {
          sub.writeOctetString(encodeString(getEntry(i).getName()));
          entryIndex = (ldapEntry ? getEntry(i).getIndex() : -1);
        }
      }

      if (i < getEntryCount()) {
        byte[] value = getAttributeBytes(getEntry(i), true);

        // With searchType 4, empty values of entries whose index is 1 are skipped, so that
        // attribute can go out with an empty value set.
        if (searchType == 4 && entryIndex == 1 &&
            (value == null || value.length <= 0))
          continue;

        attrs.writeOctetString(value);
      }
    }

    p.useSequenceTag();

    return p;
  }

  /******************** Receiving ************************/

  private void parseEntries(Asn1Parser p) throws ProtocolException {
    // Replaces entries with one search entry's attributes. Each attribute's first value carries
    // its name and later values carry "". Example: with maxAttributes 2 and cn having values a, b,
    // c, entries becomes cn:a and "":b, and c is dropped.
    entries = new Vector();

    for (int i = 0; true; i++) {
      Asn1Parser sub = p.readChildOrNull(i, 447);

      if (sub == null)
        break;

      Asn1Parser attrs = sub.readChildAt(1);

      byte[] value = EMPTY_BYTES;

      // An attribute with no values still gets an entry with an empty value.
      try { value = attrs.readBytesAt(0); }
      catch (ProtocolException pe) {}

      if (maxAttributes == -1 || entries.size() < maxAttributes)
        entries.add(new BinaryAttribute(this, decodeString(sub.readBytesAt(0)), value, 0));

      for (int j = 1; ; j++) {
        value = attrs.readBytesOrNull(j, 447);

        if (value == null)
          break;

        if (maxAttributes == -1 || entries.size() < maxAttributes)
          entries.add(new BinaryAttribute(this, "", value, 0));
      }
    }
  }

  public BinaryAttribute getEntry(int index) throws ProtocolException {
    checkEntryIndex(index);
    return (BinaryAttribute)entries.elementAt(index);
  }

  void checkEntryIndex(int index) throws ProtocolException {
    // Valid indexes are 0 to getEntryCount() - 1; anything else raises error 202.
    if (index < 0 || index >= entries.size())
      throw new ProtocolException(202, "Invalid LDAPAttributeIndex.");
  }

  public int getEntryCount() {
    return entries.size();
  }

  /******************** Setting ************************/

  public void setBindDn(String bindDn) {
    // Null is stored as "", so encodeString never sees null here.
    this.bindDn = (bindDn != null) ? bindDn : "";
  }

  @Override
  public void setAuthMechanism(int authMechanism) {
    // Accepted values are 0 to 3, 6 and 7; any other value, such as 5, becomes 0 (simple bind).
    if (authMechanism == 7 ||
        authMechanism == 6 ||
        authMechanism >= 0 && authMechanism < 4) { }
    else
      authMechanism = 0;

    super.setAuthMechanism(authMechanism);
  }

  @Override
  public String getCharset() {
    // Version 3 or above always reports UTF8; lower versions report the configured encoding's
    // name.
    return ldapVersion >= 3 ? "UTF8" : encoding.getName();
  }

  public void setDerefAliases(int derefAliases) {
    this.derefAliases = derefAliases;
  }

  public void setAttrsOnly(boolean attrsOnly) {
    this.attrsOnly = attrsOnly;
  }

  public void setScope(int scope) {
    this.scope = scope;
  }

  public void setSizeLimit(int sizeLimit) {
    this.sizeLimit = sizeLimit;
  }

  /** ReferralLimit: how many referral hops are followed; 0 follows none. */
  public void setReferralLimit(int limit) {
    // Only whether the limit is positive is kept.
    this.followReferrals = limit > 0;
  }

  public void setTimeLimit(int timeLimit) {
    this.timeLimit = timeLimit;
  }

  public void setSearchFilter(String filter) throws ProtocolException {
    setFilterValue(filter);
  }

  private void setFilterValue(String value) {
    // Null becomes "", which the search then sends as an empty filter string.
    this.filter = value == null ? "" : value;
  }

  /******************** Controls ************************/

  public void parseControls(String oids, Vector responseControlOids,
    Vector responseControlValues) throws ProtocolException {

    // Both lists are emptied first, so the text replaces all previous controls. Tokens are read in
    // pairs: an OID, then a value in ValueCodec format 8. An OID without a following token, such
    // as the last one of an odd count, gets an empty value. Example: "1.2.3 v 1.2.4" gives two
    // controls, the second with an empty value.
    StringTokenizer st = new StringTokenizer(oids);

    ValueCodec r = new ValueCodec(null, syncObject);
    r.setFormat(8);

    responseControlOids.setSize(0);
    responseControlValues.setSize(0);

    while (st.hasMoreTokens()) {
      String oid = st.nextToken();
      byte[] value = EMPTY_BYTES;

      if (st.hasMoreTokens()) {
        r.setEncoded(TextUtil.toAsciiBytes(st.nextToken()));
        r.convert(1);

        value = r.getDecoded();
      }

      responseControlOids.addElement(TextUtil.toAsciiBytes(oid));
      responseControlValues.addElement(value);
    }
  }

  /**
   * Writes "oid value" pairs separated by spaces, with "-" in place of an empty value. Example:
   * two controls, the second without a value, give "1.2.3 <encoded> 1.2.4 -".
   */
  public String formatControls(Vector requestControlOids,
    Vector requestControlValues) throws ProtocolException {

    StringBuffer controls = new StringBuffer();

    ValueCodec r = new ValueCodec(null, syncObject);
    r.setFormat(8);

    for (int i = 0; i < requestControlOids.size(); i++) {
      r.setDecoded((byte[]) requestControlValues.elementAt(i));
      r.convert(2);

      if (i > 0)
        controls.append(' ');

      controls.append(TextUtil.fromAsciiBytes((byte[]) requestControlOids.elementAt(i)));
      controls.append(' ');

      byte[] bytes = r.getEncoded();

      controls.append(bytes.length > 0 ? TextUtil.fromAsciiBytes(bytes) : "-");
    }

    return controls.toString();
  }

  /**
   * Each space-separated key has the form [-]name[/rule]. Example: "-cn/caseIgnore sn" gives cn in
   * reverse order with rule caseIgnore, then sn in normal order with no rule. Empty text leaves
   * sortControl untagged, so no sort control is sent.
   */
  public void setSortKeys(String sortKeys) throws ProtocolException {
    sortControl = new Asn1Parser();

    this.sortKeys = TextUtil.normalize(sortKeys);

    if (this.sortKeys.length() == 0)
      return;

    StringTokenizer st = new StringTokenizer(TextUtil.normalize(this.sortKeys));
    Asn1Parser keys = new Asn1Parser();

    while (st.hasMoreTokens()) {
      String matchingRule = null;
      String sortKey = st.nextToken();

      boolean reverseOrder = sortKey.startsWith("-");

      if (reverseOrder)
        sortKey = sortKey.substring(1);

      int i = sortKey.indexOf("/");

      if (i != -1) {
        matchingRule = sortKey.substring(i + 1);
        sortKey = sortKey.substring(0, i);
      }

      Asn1Parser sub = new Asn1Parser();

      sub.writeOctetString(encoding.encode(sortKey));

      if (matchingRule != null)
        sub.writeBytesWithTag(encoding.encode(matchingRule), 0x80);

      // The reverse flag is always written, tagged 0x81, even when false.
      sub.writeTaggedBooleanValue(reverseOrder, 0x81);

      sub.useSequenceTag();
      keys.writeChild(sub);
    }

    keys.useSequenceTag();

    // The control is the OID, a false criticality flag, and the encoded key list wrapped in an
    // octet string.
    sortControl.writeOctetString(sortRequestOid);
    sortControl.writeBoolean(false);
    sortControl.writeOctetString(keys.encode());

    sortControl.useSequenceTag();
  }

  /**
   * With pageSize 0, pagedControl stays untagged (tag 0), which sendOperation and fireDataEvent
   * read as no paging. Otherwise the control value encodes the size and the current cookie, in
   * that order.
   */
  void buildPagedControl() throws ProtocolException {
    pagedControl = new Asn1Parser();

    if (pageSize == 0)
      return;

    Asn1Parser sub = new Asn1Parser();

    sub.writeInteger(pageSize);
    sub.writeOctetString(pageCookie);

    sub.useSequenceTag();

    pagedControl.writeOctetString(pagedResultsOid);
    pagedControl.writeBoolean(false);
    pagedControl.writeOctetString(sub.encode());
    pagedControl.useSequenceTag();
  }

  public void setPageSize(int pageSize) throws ProtocolException {
    // Clearing the cookie makes the next search start at the first page.
    this.pageSize = pageSize;
    this.pageCookie = EMPTY_BYTES;

    buildPagedControl();
  }

  /******************** Responses *************************/

  static String ldapResultText(int code){
    // Supplies errorMessage when the server sends no text; codes not listed give "".
    switch (code) {
      case 0: return "[ok]";
      case 1: return "[operations error]";
      case 2: return "[protocol error]";
      case 3: return "[time limit exceeded]";
      case 4: return "[size limit exceeded]";
      case 5: return "[false]";
      case 6: return "[true]";
      case 7: return "[auth method not supported]";
      case 8: return "[strong auth required]";
      case 16: return "[no such attribute]";
      case 17: return "[undefined attribute type]";
      case 18: return "[inappropriate matching]";
      case 19: return "[constraint violation]";
      case 20: return "[attribute or value exists]";
      case 21: return "[invalid attribute syntax]";
      case 32: return "[no such object]";
      case 33: return "[alias problem]";
      case 34: return "[invalid dn syntax]";
      case 36: return "[alias dereferencing problem]";
      case 48: return "[inappropriate authentication]";
      case 49: return "[invalid credentials]";
      case 50: return "[insufficient access rights]";
      case 51: return "[busy]";
      case 52: return "[unavailable]";
      case 53: return "[unwilling to perform]";
      case 54: return "[loop detect]";
      case 64: return "[naming violation]";
      case 65: return "[object class violation]";
      case 66: return "[not allowed on non leaf]";
      case 67: return "[not allowed on rdn]";
      case 68: return "[entry already exists]";
      case 69: return "[object class mods prohibited]";
      case 80: return "[other]";
      case 35: return "[is leaf]";
    }

    return "";
  }

  /**
   * Reads controls until a child cannot be read. Each control is an OID, an optional criticality
   * flag and an optional value.
   */
  void parseResponseControls(Asn1Parser controls) {
    Asn1Parser sub = null;

    for (int i = 0; true; i++) {
      byte[] oid, value;

      try {
        Asn1Parser control = controls.readChildAt(i);
        oid = control.readBytesAt(0);

        int index = 1;

        try { sub = control.readChildAt(index); }
        catch (ProtocolException pe) {}

        // skip the criticality flag
        if (sub != null && sub.getTagNo() == 1)
          try { sub = control.readChildAt(++index); }
          catch (ProtocolException pe) {}

        // The value is read at the index reached after any criticality flag.
        value = sub != null ? control.readBytesAt(index) : EMPTY_BYTES;

      }
      catch (ProtocolException pe) { break; }

      try {
        if (ArrayUtil.contentEquals(oid, pagedResultsOid)) {
          // The paged-results value is laid out like buildPagedControl's output, so element 1 is
          // the cookie.
          sub.narrowToContent();

          pageCookie = sub.readBytesAt(1);

          // While this connection drives the paging, the control is used internally and not
          // reported in responseControls.
          if (pagedControl.getTagNo() == 0) {
            responseControlOids.addElement(oid);
            responseControlValues.addElement(value);
          }
        }
        else {
          responseControlOids.addElement(oid);
          responseControlValues.addElement(value);
        }
      }
      catch (ProtocolException pe) {}
    }
  }

  /**
   * Replaces results with the URLs read until no further bytes can be read. Only search references
   * (tag 115) notify the listener for each URL; referral lists inside results are just collected.
   */
  private void handleReferral(int tag, Asn1Parser p, int messageId) {
    try {
      this.results.clear();

      for (int i = 0; ; i++) {
        String ref = decodeString(p.readBytesAt(i));

        this.results.add(new ResultItem(ref));

        if (tag == 115) {
          this.notifyReferral(messageId, ref);

          if (ignoreUnsolicited)
            this.notifyEntryAttribute(messageId, ref);
        }
      }
    }
    catch (ProtocolException pe) {}
  }

  /******************** Transforms ***********************/

  public byte[] getAttributeBytes(BinaryAttribute entry, boolean value) {
    // When the entry carries text, it is re-encoded with the current charset and this connection
    // becomes its converter. value true returns the raw bytes; false returns the converted value.
    if (entry.getText() != null) {
      entry.setValue(encodeString(entry.getText()));
      entry.setConverter(this);
    }

    return value ? entry.getValue() : entry.getConvertedValue();
  }

  /**
   * Version 3 or above decodes as UTF-8. Below that, multi-byte data uses the default charset and
   * anything else is read as ASCII.
   */
  public String decodeString(byte[] bytes) {
    if (ldapVersion >= 3)
      return TextUtil.fromUtf8(bytes);

    if (TextUtil.isMultiByte(bytes))
      return TextUtil.fromDefaultCharset(bytes);

    return TextUtil.fromAsciiBytes(bytes);
  }

  public byte[] encodeString(String s) {
    if (ldapVersion >= 3)
      return TextUtil.toUtf8(s);

    return TextUtil.toDefaultCharset(s);
  }

  public boolean isFriendlyGuid() {
    return this.friendlyGuid;
  }

  public void setFriendlyGuid(boolean friendlyGuid) {
    this.friendlyGuid = friendlyGuid;
  }

  public boolean isFriendlySid() {
    return friendlySid;
  }

  public void setFriendlySid(boolean friendlySid) {
    this.friendlySid = friendlySid;
  }

  @Override
  public void fireDataEvent(byte[] var, boolean eof) {
    // Data may arrive in any chunk sizes. The loop takes only complete elements and leaves a
    // partial one in the buffer for the next call.
    inputBuffer.append(var);

    try {
      while (inputBuffer.hasNextElement()) {
        // Processing stops once the connection is no longer open.
        if (!isConnected())
          return;

        Asn1Parser p = inputBuffer.nextChild();

        // Each message starts with its id, which is matched against pendingMessage.
        int messageId = p.readIntAt(0);

        // With the filter on, a message that does not belong to the waiting request ends this
        // pass.
        if (ignoreUnidentifiedPackets && pendingMessage != null &&
            (pendingMessage.getIndex() != messageId || pendingMessage.isActive()))
          return;

        Asn1Parser sub = p.readChildAt(1);

        int type = sub.getTagNo();

        TextBuffer notification = new TextBuffer();

        // The first switch only names the response for the trace line. The second decodes the
        // response, and the third reads its controls.
        switch (type) {
          case 97:
            appendOperation("bindResponse", messageId, notification);
            break;

          case 100:
            appendOperation("searchResEntry", messageId, notification);
            break;

          case 101:
            appendOperation("searchResDone", messageId, notification);
            break;

          case 103:
            appendOperation("modifyResponse", messageId, notification);
            break;

          case 105:
            appendOperation("addResponse", messageId, notification);
            break;

          case 107:
            appendOperation("delResponse", messageId, notification);
            break;

          case 109:
            appendOperation("modifyRDNResponse", messageId, notification);
            break;

          case 111:
            appendOperation("compareDNResponse", messageId, notification);
            break;

          case 115:
            appendOperation("searchResRef", messageId, notification);
            break;

          case 120:
            appendOperation("extendedResp", messageId, notification);
            break;

        }

        switch (type) {
          case 97:
          case 105:
          case 103:
          case 109:
          case 107:
          case 111:
          case 101:

            // These results share one layout: code, matched DN, text and an optional element at
            // index 3.
            resultCode = sub.readIntAt(0);
            appendAttribute(resultCodeName(resultCode), null, notification);

            matchedDn = decodeString(sub.readBytesAt(1));
            appendAttribute(null, matchedDn, notification);

            errorMessage = decodeString(sub.readBytesAt(2));

            if (errorMessage.length() == 0)
              errorMessage = ldapResultText(resultCode);
            else
              appendAttribute("desc", errorMessage, notification);

            // Code 14 leaves the bind in progress. The server token is stored for the next bind
            // and the wait is released without calling notifyResult.
            if (resultCode == 14) {
              saslCredentials = sub.readBytesAt(3);

              appendAttribute("saslToken", encodeCookie(saslCredentials), notification);

              if (pendingMessage != null)
                pendingMessage.setActive(true);
            }
            else {
              try {
                // referral URLs of the result, if any
                handleReferral(101, sub.readChildAt(3), messageId);
              }
              catch (Exception e) {}

              // searchResDone is reported later, together with the paging logic, so only the other
              // results call notifyResult here.
              if (type != 101) {
                notifyResult(messageId, matchedDn, resultCode, errorMessage);

                results = new Vector();

                if (pendingMessage != null)
                  pendingMessage.setActive(true);
              }
            }

            break;

          case 100:
            matchedDn = decodeString(sub.readBytesAt(0));
            appendAttribute(null, matchedDn, notification);

            // parseEntries replaces entries with this entry's attributes before the listeners read
            // them through getAttributeValue.
            parseEntries(sub.readChildAt(1));

            if (searchType == 11) {
              this.notifyValue(getAttributeValue("name"),
                getAttributeValue("description"), getAttributeValue("distinguishedName"));
            }
            else if (searchType == 12) {
              this.notifyUser(getAttributeValue("name"),
                getAttributeValue("description"), getAttributeValue("lastLogon"),
                getAttributeValue("memberOf"), getAttributeValue("distinguishedName"));
            }
            else if (searchType == 13) {
              String sNrLogons = getAttributeValue("logonCount");
              // An empty logonCount counts as 0.
              int nrLogons = sNrLogons.length() == 0? 0 : Integer.parseInt(sNrLogons);

              this.notifyComputer(getAttributeValue("name"),
                getAttributeValue("operatingSystem"), getAttributeValue("lastLogon"),
                nrLogons, getAttributeValue("distinguishedName"));
            }
            else if (!this.skipEntryNotify){
              this.notifyEntryAttribute(messageId, matchedDn);
            }

            break;

          case 115:
            handleReferral(115, sub, messageId);
            break;

          case 120:
            resultCode = sub.readIntAt(0);
            appendAttribute(resultCodeName(resultCode), null, notification);

            matchedDn = decodeString(sub.readBytesAt(1));
            appendAttribute(null, matchedDn, notification);

            errorMessage = decodeString(sub.readBytesAt(2));

            if (errorMessage.length() == 0)
              errorMessage = ldapResultText(resultCode);
            else
              appendAttribute("desc", errorMessage, notification);

            try { extendedRequestName = sub.readBytesAt(3); }
            catch (ProtocolException pe) { extendedRequestName = EMPTY_BYTES; }

            try { extendedRequestValue = sub.readBytesAt(4); }
            catch (ProtocolException pe) { extendedRequestValue = EMPTY_BYTES; }

            // During StartTLS, a response with an empty name or the StartTLS name and result 0
            // starts the handshake and sets state 2, which ends the loop in startTls.
            if (sslState == 1) {
              if (extendedRequestName.length == 0 ||
                ArrayUtil.contentEquals(extendedRequestName, startTlsOid)) {

                if (resultCode == 0) {
                  startSslHandshake();

                  sslState = 2;
                }
                else
                  setOwnerError(new ProtocolException(336,
                    "Cannot establish secure connection. Server error code [" + resultCode + "]"));
              }
              else
                setOwnerError(new ProtocolException(336, "Protocol error."));

              // Cleared so the StartTLS response name and value are not kept for the next extended
              // request.
              extendedRequestName = extendedRequestValue = EMPTY_BYTES;
            }
            else
              notifyExtendedResult(messageId, matchedDn, resultCode, errorMessage,
                encoding.decode(extendedRequestName), extendedRequestValue);

            if (pendingMessage != null)
              pendingMessage.setActive(true);

            break;

          // An unknown response tag is reported to the owner, and the loop goes on with the next
          // element.
          default:
            resultCode = 336;
            errorMessage = "unknown response type: " + sub.getTagNo() + ".";

            appendAttribute(errorMessage, null, notification);

            setOwnerError(new ProtocolException(336, "LDAP protocol error. " + errorMessage));
        }

        switch (type) {
          case 97:
          case 105:
          case 103:
          case 109:
          case 107:
          case 111:
            // Controls are optional here, and a missing control element is ignored.
            try { parseResponseControls(p.readChildAt(2)); }
            catch (ProtocolException pe) {}

            break;

          case 101:

            // The cookie is reset so that it counts only when this response carries one.
            pageCookie = EMPTY_BYTES;

            try { parseResponseControls(p.readChildAt(2)); }
            catch (ProtocolException pe) {}

            // A non-empty cookie means more pages exist. The listener receives lastPage and can
            // set lastPage[0] to stop the paging.
            if (pageCookie.length > 0) {
              appendAttribute("pageCookie", encodeCookie(pageCookie), notification);

              boolean[] lastPage = { false };

              notifyResultFlags(messageId, matchedDn, resultCode, errorMessage, lastPage);

              // The next page is sent with the new cookie and without waiting, because its
              // responses come back through this same loop. The original request's slot is
              // released only when the final page ends.
              if (pagedControl.getTagNo() != 0 && !lastPage[0]) {
                buildPagedControl();

                try {
                  inPagedSearch = true;

                  sendOperation(3, null);
                }
                finally {
                  // finally clears the flag even when the send throws.
                  inPagedSearch = false;
                }
              }
              else
                if (pendingMessage != null)
                  pendingMessage.setActive(true);
            }
            else {
              // No cookie means the search is complete. The paged control is rebuilt with the
              // now-empty cookie, so the next search starts again from the first page.
              notifyError(messageId, matchedDn, resultCode, errorMessage);

              buildPagedControl();

              results = new Vector();

              if (pendingMessage != null)
                pendingMessage.setActive(true);
            }

            break;
        }

        // The trace covers the whole received element.
        notifyAttribute(1, notification.getText(), hexDump(p.data));
      }
    }
    catch (ProtocolException pe) {
      // A parse error is passed to the owner and ends this pass.
      setOwnerError(pe);
    }

    // Consumed bytes are dropped, while a trailing partial element stays in the buffer.
    inputBuffer.compact();
  }

  @Override
  public void fireConnectionEvent(int eventId, String eventMsg) {
    // This and the other fire and notify methods only forward to the listener; with no listener
    // they do nothing.
    if (listener32 != null)
      listener32.logMessage(eventId, eventMsg);
  }

  @Override
  public void fireStatusEvent(String protocolName, int protocolId, String serverName, String serverProduct) {
    if (listener32 != null)
      listener32.logWithCode(protocolName, protocolId, serverName);
  }

  @Override
  public void fireProtocolEvent(int eventId, String eventMsg) {
    if (listener32 != null)
      listener32.logWarning(eventId, eventMsg);
  }

  @Override
  public void logMessage(int eventType, String msg) {
    if (listener32 != null) {
      listener32.logError(eventType, msg);
    }
  }

  public void notifyResult(int messageId, String matchedDN, int resultCode, String errorMessage) {
    if (listener32 != null) {
      listener32.logSized(messageId, matchedDN, resultCode,  errorMessage);
    }
  }

  public void notifyEntryAttribute(int messageId, String oid) {
    if (listener32 != null) {
      listener32.logInfo(messageId, oid);
    }
  }

  public void notifyReferral(int messageId, String referral) {
    if (listener32 != null) {
      listener32.logDebug(messageId, referral);
    }
  }

  public void notifyError(int messageId, String matchedDN, int resultCode, String errorMessage) {
    if (listener32 != null) {
      listener32.logSizedWarning(messageId, matchedDN, resultCode, errorMessage);
    }
  }

  /**
   * The complete array is passed by reference so that the listener can set complete[0] to stop
   * further pages.
   */
  public void notifyResultFlags(int messageId, String matchedDN, int resultCode, String errorMessage,
                                boolean[] complete) {
    if (listener32 != null) {
      listener32.logFlagged(messageId, matchedDN, resultCode, errorMessage, complete);
    }
  }

  /**
   * fireDataEvent passes the response name here already decoded through encoding.
   */
  public void notifyExtendedResult(int messageId, String matchedDN, int resultCode, String errorMessage, 
                                   String requestName, byte[] responseValue) {
    if (listener32 != null) {
      listener32.logBytes(messageId, matchedDN, resultCode, errorMessage, requestName, responseValue);
    }
  }

  public void notifyAttribute(int sourceFlag, String title, String data) {
    if (listener32 != null) {
      listener32.logEvent(sourceFlag, title, data);
    }
  }

  /**
   * Called for searchType 11 with the entry's name, description and distinguishedName values.
   */
  public void notifyValue(String group, String organizationName, String address) {
    if (listener32 != null) {
      listener32.logTriple(group, organizationName, address);
    }
  }

  /**
   * Called for searchType 12, with memberOf as the groups text.
   */
  public void notifyUser(String userName, String description, String lastLogon,
                         String groups, String distinguishedName) {
    if (listener32 != null) {
      listener32.logQuery(userName, description, lastLogon, groups, distinguishedName);
    }
  }

  /**
   * Called for searchType 13; logons is logonCount parsed as an integer.
   */
  public void notifyComputer(String computerName, String osName, String lastLogon, 
                             int logons, String distinguishedName) {
    if (listener32 != null) {
      listener32.logQueryTyped(computerName, osName, lastLogon, logons, distinguishedName);
    }
  }

}
