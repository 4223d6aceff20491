/*
 * Wraps a source stream as a detached signed MIME body: first a boundary line, then the source
 * bytes unchanged, then a signature part holding a CMS structure built over the digest that the
 * source has gathered. fillBuffer is a small state machine that refills one shared buffer per
 * step, and the read methods drain that buffer before asking for the next step. Signing therefore
 * happens lazily, inside the read that first finds the source exhausted. The static builders
 * assemble the signed data, one signer info per certificate, and the optional certificate set, and
 * can also be called without a stream.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CmsSigningStream
  extends InputStream
{
  private MdnDigestInputStream source = null;
  /**
   * Chooses the digest: buildSignedData turns it into a hash OID through digestAlgorithmFor, and
   * any value other than 0 also makes state 3 fetch the source's digest.
   */
  private int contentMode = 0;

  private boolean binaryEncoding;
  private boolean includeAttributes;
  private boolean includeCertificates;
  private boolean includeSignerCert;
  private boolean includeChain = true;
  private boolean pss = false;
  private int signerIdType = 0; //0=IssuerAndSerialNumber, 1=SubjectKeyIdentifier

  private String contentType = "1.2.840.113549.1.7.1"; // content type is id-data by default
  private boolean streaming = false;
  private int bufferLength = 0;
  private byte[] buffer = null;
  private int bufferPos = 0;
  private String boundary = "";
  /**
   * Drives fillBuffer: 0 opening boundary, 1 content chunks, 3 signature part, 5 streaming
   * signature, 4 end (no case, so each later fill leaves the buffer empty).
   */
  private int state = 0;
  /**
   * Each element is cast to CertificateEntry, and each one yields one signer info.
   */
  private Vector certificates = new Vector();
  private String smimeCapabilities = "";

  private LogSink logger = null;


  CmsSigningStream(MdnDigestInputStream source, String boundary,
      boolean binaryEncoding, boolean includeAttributes, boolean includeCertificates,
      boolean includeChain, int contentMode, Vector certificates, boolean includeSignerCert,
      boolean pss, int signerIdType)
  {
    this.source = source;
    // The "--" prefix is stored once, so the opening line is "--" plus the boundary and the
    // closing line adds a trailing "--".
    this.boundary = "--" + boundary;
    this.binaryEncoding = binaryEncoding;
    this.includeAttributes = includeAttributes;
    this.includeCertificates = includeCertificates;
    this.includeChain = includeChain;
    this.contentMode = contentMode;
    // Replaces the empty default Vector.
    this.certificates = certificates;
    this.includeSignerCert = includeSignerCert;
    this.pss = pss;
    this.signerIdType = signerIdType;
  }

  /**
   * Resets the state machine, so it only takes effect if called before the first read. Passing
   * true makes the output the encoded signature alone, with no MIME framing and none of the
   * content. Passing false restarts at the opening boundary.
   */
  public void setStreaming(boolean streaming)
  {
    this.streaming = streaming;
    if (this.streaming)
      state = 5; //enter in streaming mode if true
    else
      state = 0;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  /**
   * Comma-separated entries, each an OID optionally followed by "-" and a bit count. They are used
   * only when includeAttributes is set and no external signed attributes are given.
   */
  public void setSmimeCapabilities(String capabilities)
  {
    this.smimeCapabilities = capabilities;
  }

  public int read() throws IOException
  {
    // If no data in buffer, read next chunk.
    if (bufferPos >= bufferLength)
    {
      // May trigger signing when the source is exhausted. A buffer length of 0 after the fill is
      // reached only in state 4.
      fillBuffer();

      if (bufferLength == 0)
        return -1;
    }

    return (int)buffer[bufferPos++] & 0xFF;
  }

  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  /**
   * Keeps refilling until length bytes are copied, so one call can span the end of the content,
   * the signing step and the signature part. A zero length returns 0 rather than -1.
   */
  public int read(byte[] b, int offset, int length) throws IOException
  {
    int pos  = 0;
    int read = 0;

    while (pos < length)
    {
      // If buffer empty, fill buffer.
      if (bufferPos >= bufferLength)
        fillBuffer();

      if (bufferLength <= 0)
        break;

      read = Math.min(length - pos, bufferLength - bufferPos);

      System.arraycopy(buffer, bufferPos, b, offset + pos, read);
      pos += read;
      bufferPos += read;
    }

    // Nothing left to deliver: end of stream
    if (pos == 0 && length > 0)
      return -1;

    return pos;
  }

  public int available() throws IOException
  {
    // Counts the bytes still buffered plus whatever the source reports, clamped so it is never
    // negative. It does not include the signature part that is not yet built.
    int remaining = (bufferLength - bufferPos) + source.available();
    return (remaining > 0 ? remaining : 0);
  }

  public void close() throws IOException
  {
    // Only the source is closed; the buffered bytes are dropped.
    source.close();
  }

  private void fillBuffer() throws IOException
  {
    bufferPos    = 0;
    bufferLength = 0;

    switch (state)
    {
      case 0:
      {
        buffer = StringUtil.encodeString(boundary + "\r\n");
        bufferLength = buffer.length;
        state = 1;
        break;
      }

      case 1:
      {
        // A fresh 64 KiB chunk is allocated on every content step, and the source bytes are passed
        // through unchanged.
        buffer = new byte[65536];
        bufferLength = source.read(buffer);

        if (bufferLength > 0)
          break;

        // No break follows, so once the source is exhausted control falls into case 3 and the
        // signature part is produced in this same call. That case also overwrites the -1 or 0
        // returned by the read.
        state = 3;
      }
      case 3:
      {
        ByteBuilder content = new ByteBuilder();
        content.append(CryptoConfigBase.CRLF_BYTES);
        content.append(boundary);
        content.append(CryptoConfigBase.CRLF_BYTES);

        content.append("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
        content.append("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");

        if (binaryEncoding)
          content.append("Content-Transfer-Encoding: binary\r\n\r\n");
        else
          content.append("Content-Transfer-Encoding: base64\r\n\r\n");

        byte[] digest = null;
        // With contentMode 0 the digest stays null and is passed to sign as is.
        if (contentMode != 0)
          digest = source.getDigest();

        byte[] signature = sign(digest);

        // Base64 is produced through StringUtil with its final argument set to true; binary mode
        // writes the DER bytes raw.
        content.append(binaryEncoding ? signature : StringUtil.encodeBase64Bytes(signature, 0, signature.length, true));

        content.append(CryptoConfigBase.DOUBLE_CRLF_BYTES);
        content.append(boundary + "--");
        content.append(CryptoConfigBase.CRLF_BYTES);

        buffer = content.toBytes();
        bufferLength = buffer.length;
        // State 4 has no case, so each later fillBuffer leaves bufferLength at 0 and read reports
        // end of stream.
        state = 4;

        logMessage(logger, 1, "Signing complete", "INFO");

        break;
      }

      case 5:
      {
        buffer = new byte[65536];
        while(source.read(buffer) > 0);
        byte[] signature = sign(source.getDigest());
        buffer = (binaryEncoding ? signature : StringUtil.encodeBase64Bytes(signature, 0, signature.length, true));
        bufferLength = buffer.length;
        state = 4;

        logMessage(logger, 1, "Signing complete", "INFO");

        break;
      }
    }
  }

  public byte[] sign(byte[] messageDigest) throws ProviderException
  {
    // Both attribute sets are null, so buildSignerInfo builds its own signed attributes when
    // includeAttributes is set.
    return buildSignedData(messageDigest, certificates, contentMode,
        includeAttributes, includeCertificates, includeChain,
        includeSignerCert, pss, signerIdType, contentType, logger, smimeCapabilities, null, null);
  }

  public static byte[] buildSignedData(byte[] messageDigest, Vector certificates, int contentMode,
      boolean includeAttributes, boolean includeCertificates, boolean includeChain,
      boolean includeSignerCert, boolean pss, int signerIdType, String contentType,
      LogSink logger, String smimeCapabilities, RecordSet signedAttibutes, RecordSet unsignedAttributes) throws ProviderException
  {
    try
    {
      // Throws ProviderException 10194 for any mode outside 1 to 6, including 0.
      EmptyAdapter algId = digestAlgorithmFor(contentMode);

      ExtensionBlockWriter signedData = new ExtensionBlockWriter();
      // The same digest algorithm identifier is added once here and reused in every signer info.
      signedData.headerBlock.decodedValue = 1;
      signedData.bodyBlock.add(algId);

      logMessage(logger, 1, "Using signature hash algorithm: " + algId.algorithm.oid + " (" + AlgorithmOids.oidToHashName(algId.algorithm.oid) + ")", "SIGN");

      signedData.metaBlock.header.oid = contentType;
      signedData.metaBlock.contentSequence.delegate = new AsnNull();
      // The content is marked absent, so the structure carries only the content type and the
      // signature is detached from the data it covers.
      signedData.metaBlock.contentSequence.setPresent(false);
      signedData.option160.setPresent(includeCertificates);

      CertificateSetEncoder certificateSet = new CertificateSetEncoder();

      HandshakeMessage signerInfo;
      // Every certificate signs the same message digest. An empty Vector yields signed data with
      // no signer infos.
      for (int i=0; i<certificates.size(); i++)
      {
        CertificateEntry cert = (CertificateEntry)certificates.get(i);

        logMessage(logger, 1, "Signing with certificate \"" + CryptoUtil.normalizeDn(cert.getIssuer()) + "\"", "SIGN");

        X509CertificateStructure issuerId = issuerIdentifierOf(cert);

        signerInfo = buildSignerInfo(messageDigest, algId, includeAttributes, issuerId, cert,
          includeSignerCert, pss, signerIdType, smimeCapabilities, signedAttibutes, unsignedAttributes,
          contentType);

        signedData.trailerBlock.add(signerInfo);

        if (includeCertificates)
        {
          // Certificates are not deduplicated, so several signers that share a chain add those
          // certificates more than once.
          addCertificateChain(certificateSet, cert, issuerId, includeChain);
        }
      }

      if (includeCertificates)
      {
        // Replaces the placeholder whose presence flag was set above.
        signedData.option160 = certificateSet;
      }

      SmimeSignatureVerifier.logCertificates(logger, "SIGN", signedData);
      SmimeSignatureVerifier.logSignerInfos(logger, "SIGN", signedData);

      // Build ContentInfo
      ContentInfoParser contentInfo = new ContentInfoParser();
      contentInfo.header.oid = "1.2.840.113549.1.7.2";
      contentInfo.contentSequence.delegate = signedData;

      return contentInfo.encode();
    }
    catch (Exception e)
    {
      // Provider errors pass through with their own codes; anything else, such as a
      // NumberFormatException from a capabilities bit count, becomes code 10220.
      if (e instanceof ProviderException)
        throw (ProviderException)e;

      throw new ProviderException(e, 10220, "Unable to prepare signature: " + ProviderException.describe(e));
    }
  }

  public static HandshakeMessage buildSignerInfo(byte[] bytes, EmptyAdapter algId,
      boolean includeAttributes, X509CertificateStructure issuerId, CertificateEntry cert,
      boolean includeSignerCert, boolean pss, int signerIdType, String smimeCapabilities,
      RecordSet signedAttributes, RecordSet unsignedAttributes)
  {
    // Defaults the content type to the id-data OID that the contentType field starts with.
    return buildSignerInfo(bytes, algId, includeAttributes, issuerId, cert, includeSignerCert,
        pss, signerIdType, smimeCapabilities, signedAttributes, unsignedAttributes,
        "1.2.840.113549.1.7.1");
  }

  public static HandshakeMessage buildSignerInfo(byte[] bytes, EmptyAdapter algId,
      boolean includeAttributes, X509CertificateStructure issuerId, CertificateEntry cert,
      boolean includeSignerCert, boolean pss, int signerIdType, String smimeCapabilities,
      RecordSet signedAttributes, RecordSet unsignedAttributes, String contentType)
  {
    HandshakeMessage signerInfo = new HandshakeMessage();

    // if there is any signed attributes set from outside, use them to build the signature
    if(signedAttributes != null)
    {
      // Mutates the caller's set: missing content-type and message-digest entries are added. The
      // added content type is always the id-data OID, whatever contentType says.
      if (!signedAttributes.hasEntry("1.2.840.113549.1.9.3"))
      {
        signedAttributes.beginEntry("1.2.840.113549.1.9.3").writeOid("1.2.840.113549.1.7.1");
        signedAttributes.endEntry();
      }

      if (!signedAttributes.hasEntry("1.2.840.113549.1.9.4"))
      {
        signedAttributes.beginEntry("1.2.840.113549.1.9.4").writeOctetString(bytes);
        signedAttributes.endEntry();
      }

      signerInfo.sessionIdBlock = new RecordSet();
      // The version values act as the outer tag. 160 is the stored copy, and 49 (the ASN.1 SET
      // tag) is the form that is hashed, so the signature covers the SET encoding. The caller's
      // set is left at 49.
      signedAttributes.version = 160;
      signerInfo.sessionIdBlock.copyFrom(signedAttributes);
      signedAttributes.version = 49;
      bytes = computeDigest(signedAttributes.toBytes(), algId.algorithm.oid);
    }

    if(unsignedAttributes != null)
    {
      signerInfo.extensionsBlock = new RecordSet();
      // Stored with 161 and never digested, so these attributes fall outside the signature.
      unsignedAttributes.version = 161;
      signerInfo.extensionsBlock.copyFrom(unsignedAttributes);
    }

    // An external signed-attribute set takes precedence over includeAttributes. When neither
    // applies, the content digest itself is signed.
    if (includeAttributes && signedAttributes == null)
    {
      // HandshakeMessage writes its [0] attributes only when marked primitive (its presence flag).
      signerInfo.sessionIdField.setPrimitive(true);

      // Add: content_type
      CompositeDecoder attribute = new CompositeDecoder();
      attribute.headDecoder.oid = "1.2.840.113549.1.9.3";
      ObjectIdentifier oid = new ObjectIdentifier();
      oid.oid = contentType;
      attribute.tailDecoder.add(oid);
      signerInfo.sessionIdField.add(attribute);

      // Add: signing_time
      attribute = new CompositeDecoder();
      attribute.headDecoder.oid = "1.2.840.113549.1.9.5";
      Asn1Time signingTime = new Asn1Time();
      // Uses the current time, so two signatures of the same content differ.
      signingTime.refreshTime();
      attribute.tailDecoder.add(signingTime);
      signerInfo.sessionIdField.add(attribute);

      // Add: message_digest
      attribute = new CompositeDecoder();
      attribute.headDecoder.oid = "1.2.840.113549.1.9.4";
      ByteArrayWriter digestValue = new ByteArrayWriter();
      digestValue.content = bytes;
      attribute.tailDecoder.add(digestValue);
      signerInfo.sessionIdField.add(attribute);

      // Add: smime_capabilities (only if present)
      if (!StringUtil.isNullOrEmpty(smimeCapabilities))
      {
        // For example "1.2.3,1.2.4-40" gives two algorithm identifiers: 1.2.3 with its parameters
        // marked absent, and 1.2.4 with the integer 40 as parameters.
        String[] elements = StringUtil.split(smimeCapabilities, ",");

        attribute = new CompositeDecoder();
        attribute.headDecoder.oid = "1.2.840.113549.1.9.15";

        RdnSequence sequence = new RdnSequence();
        for (int i=0; i<elements.length; i++)
        {
          String[] parts = StringUtil.split(elements[i], "-");

          PkixAlgorithmIdentifier capabilities = new PkixAlgorithmIdentifier();
          capabilities.algorithm.oid = parts[0];

          if(parts.length > 1 && !StringUtil.isNullOrEmpty(parts[1]))
          {
            IntegerValue bits = new IntegerValue();
            bits.decodedValue = Integer.parseInt(parts[1]);
            capabilities.paramsDecoder = bits;
          }
          else
            capabilities.paramsDecoder.setPresent(false);

          sequence.add(capabilities);
        }

        attribute.tailDecoder.add(sequence);
        signerInfo.sessionIdField.add(attribute);
      }

      // The digest now handles a set of attributes and not the whole message itself
      bytes = signerInfo.sessionIdField.encode();
      // The attributes encode with the implicit-tag form, and 49 swaps that first tag byte for the
      // SET tag, as CMS requires for the hash input. The encoded attributes themselves keep their
      // own tag.
      bytes[0] = 49;
      bytes = computeDigest(bytes, algId.algorithm.oid); //sign the hash of the set, not of the whole message
    }

    byte[] signature;

    try
    {
      // Sign: content
      signature = CryptoOperations.signHashed(cert, bytes,
          AlgorithmOids.oidToHashName(algId.algorithm.oid), pss, includeSignerCert, 1);
    }
    catch (ProviderException e)
    {
      // Only ProviderException is rewrapped here; other exceptions from the signing call propagate
      // unchanged.
      throw new ProviderException(e, 10220, "Unable to sign data");
    }

    // Add: cms_version and signer identifier
    if (signerIdType == 0) //issuer and serial
    {
      signerInfo.versionHeader.decodedValue = 1; // version 1 if identifier==issuer and s/n
      // Reuses the reader objects from the decoded certificate header rather than copying them.
      signerInfo.legacyVersionField.chunkedBuffer = issuerId.header.stringReader;
      signerInfo.legacyVersionField.chunkedBuffer.data = issuerId.header.stringReader.data;
      signerInfo.legacyVersionField.trailerBuffer = issuerId.header.nameReader;
      signerInfo.legacyVersionField.trailerBuffer.content = issuerId.header.nameReader.content;
    }
    else if (signerIdType == 1) //subjectKeyId
    {
      // Add subject key identifier
      byte subjectKeyId[] = cert.getSubjectKeyIdentifier();

      // A certificate without a subject key identifier cannot sign in this mode and fails with
      // code 10198.
      if (subjectKeyId == null || subjectKeyId.length == 0)
        throw new ProviderException(10198, "Certificate not contain SubjectKeyIdentifier extension");

      signerInfo.versionHeader.decodedValue = 3; // version 3 if identifier == subjectKeyId
      signerInfo.modernVersionField.content = subjectKeyId;
    }

    signerInfo.randomField = algId;

    // Key type 3 is checked first, so the pss flag is ignored for such keys.
    if (cert.getKeyType() == 3)
    {
      signerInfo.cipherSuitesField.algorithm.oid = "1.2.840.10045.2.1";
    }
    else if (pss)
    {
      signerInfo.cipherSuitesField.algorithm.oid = "1.2.840.113549.1.1.10";

      // Add: PSS parameters
      KeyDescriptor cipherSuites = new KeyDescriptor(algId.algorithm.oid, algId.algorithm.oid, -1);
      signerInfo.cipherSuitesField.paramsDecoder = cipherSuites;
    }
    else
    {
      signerInfo.cipherSuitesField.algorithm.oid = "1.2.840.113549.1.1.1";
    }

    // Add: signature value
    signerInfo.compressionField.content = signature;

    return signerInfo;
  }

  /**
   * Combined with computeDigest's names, the modes map as 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5
   * sha-384, 6 sha-512.
   */
  public static EmptyAdapter digestAlgorithmFor(int digestAlgorithm)
  {
    EmptyAdapter algId = new EmptyAdapter();

    if (digestAlgorithm == 1)
        algId.algorithm.oid = "1.3.14.3.2.26";
    else if (digestAlgorithm == 2)
        algId.algorithm.oid = "1.2.840.113549.2.5";
    else if (digestAlgorithm == 3)
        algId.algorithm.oid = "2.16.840.1.101.3.4.2.4";
    else if (digestAlgorithm == 4)
        algId.algorithm.oid = "2.16.840.1.101.3.4.2.1";
    else if (digestAlgorithm == 5)
        algId.algorithm.oid = "2.16.840.1.101.3.4.2.2";
    else if (digestAlgorithm == 6)
        algId.algorithm.oid = "2.16.840.1.101.3.4.2.3";
    else
      throw new ProviderException(10194, "Unrecognized hash algorithm.");

    return algId;
  }

  /**
   * Decodes the whole encoded certificate. The result serves as the source of the issuer/serial
   * identifier and also as the certificate placed in the set. Any failure becomes code 10280,
   * which names the issuer and serial number.
   */
  public static X509CertificateStructure issuerIdentifierOf(CertificateEntry cert)
  {
    X509CertificateStructure issuerId = new X509CertificateStructure();

    try
    {
      issuerId.rawBytes = cert.getEncoded();
      issuerId.decodeFully(issuerId.rawBytes);
    }
    catch (Exception e)
    {
      // Unable to find or parse issuer name.
      throw new ProviderException(10280, "Unable to parse certificate.(Issuer=" + cert.getIssuer() + ", SerialNum=" + cert.getSerialNumber() + ")");
    }

    return issuerId;
  }

  /**
   * Always adds the signer's certificate. Chain entries are added only when includeChain is set
   * and getChain returns non-null.
   */
  public static void addCertificateChain(CertificateSetEncoder certificateSet, CertificateEntry cert, X509CertificateStructure issuerId, boolean includeChain)
  {
    // Add signer cert
    CertificateHolder certificateHolder = new CertificateHolder();
    certificateHolder.answer = issuerId;
    certificateSet.add(certificateHolder);

    // Add certificate chain
    CertificateEntry[] chain = null;
    if (includeChain)
      chain = cert.getChain();

    if (chain != null)
    {
      // Starts at 1, so chain element 0 is never added from the chain.
      for (int c=1; c < chain.length; c++)
      {
        certificateHolder = new CertificateHolder();
        certificateHolder.answer = issuerIdentifierOf(chain[c]);

        certificateSet.add(certificateHolder);
      }
    }
  }

  /**
   * Accepts only the six OIDs that digestAlgorithmFor produces; any other OID fails with code
   * 10220.
   */
  private static byte[] computeDigest(byte[] message, String oid) throws ProviderException
  {
    String algorithm = "";

    // Get names(s).
    if (oid.equals("1.2.840.113549.2.5"))
      algorithm = "md5";
    else if (oid.equals("1.3.14.3.2.26"))
      algorithm = "sha1";
    else if (oid.equals("2.16.840.1.101.3.4.2.1"))
      algorithm = "sha-256";
    else if (oid.equals("2.16.840.1.101.3.4.2.2"))
      algorithm = "sha-384";
    else if (oid.equals("2.16.840.1.101.3.4.2.3"))
      algorithm = "sha-512";
    else if (oid.equals("2.16.840.1.101.3.4.2.4"))
      algorithm = "sha-224";
    else
      throw new ProviderException(10220, "Unable to compute message digest.");

    return CipherEngine.digest(algorithm, message);
  }

  private static void logMessage(LogSink log, int severity, String message, String type)
  {
    // A null sink, a disabled sink or a sink level below the severity drops the message.
    if(log != null && log.getLevel() >= severity && log.isEnabled())
      log.log(severity, message, type);
  }
}
