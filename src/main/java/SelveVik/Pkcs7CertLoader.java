/*
 * Loads certificates from PKCS7 data, read from a file path when format is 11, accepting a PKCS7
 * PEM block, a PKCS #7 SIGNED DATA text block or raw binary. One CertEntry per certificate is
 * added to the inherited entries, which are then reordered as an issuer chain. findBySubject picks
 * an entry by subject, wildcard or encoding and fills a CertificateDetails from it, recording
 * currentAlias and certBytes. The static helpers build a new signed-data structure and append
 * certificates to it.
 */
package SelveVik;

import java.io.File;
import java.util.Vector;

public class Pkcs7CertLoader extends CertificateStore {
  protected Pkcs7CertLoader() {
  }

  @Override
  public void load(int format, byte[] data2, String password) {
    // With format 11 the bytes hold a file path; a missing file fails with code 303, a read
    // failure with 305, and the file contents then replace data2.
    if (format == 11) {
      String pfile = StringUtil.toText(data2);
      File f = new File(pfile);
      if (!StringUtil.exists(pfile))
        throw new ProtocolException(303, "Could not open file (" + f
            .getName() + ").");
      try {
        data2 = CertUtil.readFileBytesOrEmpty(pfile);
      } catch (Exception cfe) {
        throw new ProtocolException(305, "Could not read file (" + f
            .getName() + ").");
      }
    }
    byte[] PKCS7 = StringUtil.toBytes("-----BEGIN PKCS7-----");
    byte[] END_PKCS7 = StringUtil.toBytes("-----END PKCS7-----");
    // For the PEM form the payload starts after the BEGIN marker and any CR or LF bytes that
    // follow it, and ends before the END marker; the base64 between is decoded.
    if (ArrayUtil.regionMatches(PKCS7, 0, data2, 0, PKCS7.length)) {
      int len, start = PKCS7.length;
      while (start < data2.length && (data2[start] == '\r' || data2[start] == '\n'))
        start++;
      if ((len = ArrayUtil.indexOf(data2, END_PKCS7)) < 0)
        throw new ProtocolException(0, "Cannot find '-----END PKCS7-----' in the P7B file.");
      // len becomes the index just before END, and the loop backs over line breaks so copyRange
      // takes start through len inclusive.
      len--;
      while (len >= 0 && (data2[len] == '\r' || data2[len] == '\n'))
        len--;
      data2 = StringUtil.decodeBase64(StringUtil.copyRange(data2, start, len - start + 1));
    } else if (!StringUtil.isBinary(data2)) {
      String content = StringUtil.toText(data2);
      int beginIdx = content.indexOf("-----BEGIN PKCS #7 SIGNED DATA-----");
      if (beginIdx >= 0) {
        int endIdx = content.indexOf("-----END PKCS #7 SIGNED DATA-----", beginIdx);
        if (endIdx > beginIdx) {
          content = content.substring(beginIdx + "-----BEGIN PKCS #7 SIGNED DATA-----"
              .length(), endIdx);
          content = content.replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "");
          try {
            data2 = StringUtil.decodeBase64(content);
          } catch (Exception exception) {}
        }
      }
    }
    parseBlob(data2);
  }

  private void parseBlob(byte[] blob) {
    // Only a ExtensionBlockWriter content is accepted; each certificate becomes an entry, and entries are
    // then put in chain order.
    ContentInfoParser pi = new ContentInfoParser();
    pi.decode(blob);
    if (pi.contentSequence.delegate instanceof ExtensionBlockWriter == false)
      throw new ProtocolException(271, "Blob is not a correct PKCS7 structure.");
    ExtensionBlockWriter sd = (ExtensionBlockWriter)pi.contentSequence.delegate;
    // Each entry's subject is read from its certificate, while status and verified keep their
    // defaults.
    for (int i = 0; i < sd.option160.size(); i++) {
      CertEntry ce = new CertEntry();
      ce.certificate = (CertificateHolder)sd.option160.get(i);
      ce.subject = getSubjectName(ce.certificate);
      entries.add(ce);
    }
    orderChain(entries);
  }

  /**
   * Rebuilds certs as a chain around the first entry: its issuers are inserted at the front, then
   * certificates issued by the last one are appended. Example: inputs B, A, C where A issued B and
   * B issued C give A, B, C.
   */
  private void orderChain(Vector certs) {
    if (certs.size() <= 1)
      return;

    Vector ordered = new Vector();

    CertEntry entry = (CertEntry)certs.get(0);
    certs.removeElementAt(0);
    ordered.add(entry);
    while ((entry = findChainLink(entry, certs, true)) != null)
      ordered.insertElementAt(entry, 0); 
    // entry is null once the first loop ends, so the tail is read back from ordered.
    entry = (CertEntry)ordered.get(ordered.size() - 1);
    while ((entry = findChainLink(entry, certs, false)) != null)
      ordered.add(entry); 
    // Entries linked to neither end of the chain remain only in certs and are removed by this
    // clear.
    certs.clear();
    for (int i = 0; i < ordered.size(); i++)
      certs.add(ordered.get(i)); 
  }

  /**
   * With elect true it finds the issuer of ce, a remaining certificate whose subject equals ce's
   * issuer; otherwise it finds one that ce issued. The first match in list order is removed from
   * certs, so it is never linked twice.
   */
  private CertEntry findChainLink(CertEntry ce, Vector certs, boolean elect) {
    CertEntry co = null;
    String subject = getSubjectName(ce.certificate);
    String issuer = getIssuerName(ce.certificate);
    if (elect) {
      for (int i = 0; i < certs.size(); i++) {
        co = (CertEntry)certs.get(i);
        if (issuer.equals(getSubjectName(co.certificate))) {
          certs.removeElementAt(i);
          return co;
        } 
      } 
    } else {
      for (int i = 0; i < certs.size(); i++) {
        co = (CertEntry)certs.get(i);
        if (subject.equals(getIssuerName(co.certificate))) {
          certs.removeElementAt(i);
          return co;
        } 
      } 
    } 
    return null;
  }

  /**
   * Scans every entry and keeps the last pick. Alias * picks each entry in turn, an exact or
   * normalized case-insensitive DN match overrides, and a substring match counts only while
   * nothing is picked yet. An entry whose encoding equals the decoded digest overrides the earlier
   * picks; no pick throws code 272.
   */
  @Override
  public CertificateDetails findBySubject(String alias, byte[] digest) {
    CertEntry ce = null;
    for (int i = 0; i < entries.size(); i++) {
      CertEntry ni = (CertEntry)entries.get(i);
      String subject = getSubjectName(ni.certificate);
      if (alias.equals("*")) {
        ce = ni;
      } else if (EncodingUtils.equalsIgnoreCase(subject, alias) || EncodingUtils.equalsIgnoreCase(CertUtil.normalizeDn(subject),
          CertUtil.normalizeDn(alias))) {
        ce = ni;
      } else if (ce == null && (
        subject.toLowerCase().indexOf(alias.toLowerCase()) > -1 || CertUtil.normalizeDn(subject)
        .toLowerCase().indexOf(CertUtil.normalizeDn(alias.toLowerCase())) > -1)) {

        ce = ni;
      } 
      if (StringUtil.equalsBytes(CertUtil.decodePemPayload(digest), getEncodedCopy(ni.certificate)))
        ce = ni; 
    } 
    CertificateDetails ci = new CertificateDetails();
    if (ce != null) {
      // currentAlias and certBytes change only on success, taking the chosen certificate's subject
      // name and encoding.
      currentAlias = getSubjectName(ce.certificate);
      byte[] ber = getEncodedCopy(ce.certificate);
      ci.setPayload(ber);
      ci.setSchemaName(getNotBefore(ce.certificate));
      ci.setTableName(getNotAfter(ce.certificate));
      ci.setItems(getKeyUsages(ce.certificate));
      ci.setCatalogName(getIssuerName(ce.certificate));
      ci.setDisplayName(getIssuerNameRfc2253(ce.certificate));
      ci.setAlias(ce.subject);
      ci.setDefaultValue(getSignatureAlgorithmOid(ce.certificate));
      ci.setLabel(getSignatureAlgorithmName(ce.certificate));
      ci.setFlags(getSignatureAlgorithmId(ce.certificate));
      ci.setComment(getSerialNumber(ce.certificate));
      ci.setFormat(currentAlias);
      ci.setTypeName(getSubjectNameRfc2253(ce.certificate));
      // All three fingerprints are computed over the same encoding that is stored as the payload.
      ci.setCharset(CertUtil.computeDigestString("MD5", ber));
      ci.setCollation(CertUtil.computeDigestString("SHA1", ber));
      ci.setOwner(CertUtil.computeDigestString("SHA256", ber));
      ci.setSourceName(getVersion(ce.certificate));
      ci.setQualifier(ce.status);
      this.certBytes = ci.getPayload();
    } else {
      throw new ProtocolException(272, "Cannot find specified certificate.");
    } 
    return ci;
  }

  /**
   * Builds an empty signed-data ContentInfo: the outer type is the PKCS7 signed-data OID and the
   * inner content type is the PKCS7 data OID, with setPresent(false) on the inner header and
   * content sequence.
   */
  public static ContentInfoParser newPkcs7Blob() {
    ContentInfoParser pi = new ContentInfoParser();
    pi.contentSequence = new PrefixedField();
    ExtensionBlockWriter signedData = new ExtensionBlockWriter();
    pi.contentSequence.delegate = signedData;
    signedData.metaBlock.header.oid = "1.2.840.113549.1.7.1";
    signedData.metaBlock.header.setPresent(false);
    signedData.metaBlock.contentSequence.setPresent(false);
    pi.header.oid = "1.2.840.113549.1.7.2";
    return pi;
  }

  /**
   * Adds one certificate to pi, first creating the wrapper and the signed-data delegate with the
   * same defaults as newPkcs7Blob when they are missing; the bytes are decoded as an X.509
   * certificate structure before being stored.
   */
  public static void appendCertificate(ContentInfoParser pi, byte[] ec) {
    if (pi.contentSequence == null)
      pi.contentSequence = new PrefixedField(); 
    ExtensionBlockWriter signedData = (ExtensionBlockWriter)pi.contentSequence.delegate;
    if (signedData == null) {
      signedData = new ExtensionBlockWriter();
      pi.contentSequence.delegate = signedData;
      signedData.metaBlock.header.oid = "1.2.840.113549.1.7.1";
      signedData.metaBlock.header.setPresent(false);
      signedData.metaBlock.contentSequence.setPresent(false);
    } 
    CertificateHolder certs = new CertificateHolder();
    X509CertificateStructure sectionedMessage = new X509CertificateStructure();
    sectionedMessage.decode(ec);
    certs.answer = sectionedMessage;
    signedData.option160.add(certs);
  }
}
