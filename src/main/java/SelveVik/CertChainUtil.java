/*
 * Static helpers for certificate chains, key material and PEM text, built on the Pkcs12Util base.
 * The chain methods link a certificate to whichever candidate has a subject equal to its issuer
 * and passes a signature check, and repeat from that issuer; the extend and complete methods
 * append the result to a caller's vector. PEM text goes through parsePemBlocks, a line-by-line
 * state machine that uses readLine, isBase642 and parseHeaders, and uses normalizePem when the
 * whole input is on one line. It fills three parallel vectors with each block's type, headers and
 * decoded bytes. Other methods read OIDs and EC domain parameters from DER, derive RSA CRT values
 * and read XML key values into key objects.
 */
package SelveVik;
import static SelveVik.CertUtil.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Hashtable;
import java.util.Vector;

public class CertChainUtil extends Pkcs12Util {

  /**
   * Single-bit masks from the high bit down, ordered like the entries of KEY_USAGE_NAMES.
   */
  public static final int[] KEY_USAGE_BITS = {
    0x80,
    0x40,
    0x20,
    0x10,
    0x8,
    0x4,
    0x2,
    0x1,
  };
  public static final String[] KEY_USAGE_NAMES = {
    "Digital Signature",
    "Non-Repudiation",
    "Key Encipherment",
    "Data Encipherment",
    "Key Agreement",
    "Certificate Signing",
    "CRL Signing",
    "Encipher Only",
    "Decipher Only",
  };
  public static int counter = 0;
  private static Object lock = new Object();
  private static ParsedFileCache CACHE = new ParsedFileCache();


  /**
   * Derives the RSA CRT values from d, p and q and stores them in cert: dP = d mod (p-1), dQ = d
   * mod (q-1) and qInv = q^-1 mod p.
   */
  public static void fillCrtParameters(KeyMaterial cert) {
    // If d, p or q is missing or empty, cert is left unchanged.
    if (((cert.rsaParams.privateExponent == null) || (cert.rsaParams.privateExponent.length <= 0)) || ((cert.rsaParams.primeP == null) || (cert.rsaParams.primeP.length <= 0)) || ((cert.rsaParams.primeQ == null) || (cert.rsaParams.primeQ.length <= 0))) {
      return;
    }
    // The sign argument 1 reads each array as an unsigned big-endian magnitude, so a high first
    // byte cannot make a value negative.
    BigInteger pk = new BigInteger(1, cert.rsaParams.privateExponent);
    BigInteger p = new BigInteger(1, cert.rsaParams.primeP);
    BigInteger q = new BigInteger(1, cert.rsaParams.primeQ);
    // With p=11, q=13 and d=103, dP = 103 mod 10 = 3 and dQ = 103 mod 12 = 7; toByteArray gives
    // two's-complement bytes, which can carry a leading zero byte.
    cert.rsaParams.primeExponentP = pk.mod(p.subtract(BigInteger.ONE)).toByteArray();
    cert.rsaParams.primeExponentQ = pk.mod(q.subtract(BigInteger.ONE)).toByteArray();
    // For q=13 and p=11 this gives 6, since 13*6 = 78 = 7*11+1; modInverse throws
    // ArithmeticException when q has no inverse modulo p.
    cert.rsaParams.crtCoefficient = q.modInverse(p).toByteArray();

  }


  /**
   * Returns the OID that opens the first top-level element, which must be a SEQUENCE (tag 48)
   * whose first child is an OBJECT IDENTIFIER (tag 6); any other shape or any parse exception
   * gives "".
   */
  public static String getFirstOid(byte[] data) {
    try {
      Asn1Parser container = new Asn1Parser(data);
      container.parseChildren();
      if ((container.getChildCount() <= 0) || (container.getChild(0).tag != 48)) {
        return "";
      }
      container.getChild(0).parseChildren();
      if ((container.getChild(0).getChildCount() <= 0) || (container.getChild(0).getChild(0).tag != 6)) {
        return "";
      }
      return container.getChild(0).getChild(0).readOidString();
    } catch (Exception ex) {
      return "";
    }

  }


  /**
   * Like getFirstOid, but expects an INTEGER (tag 2) followed by a SEQUENCE, and returns the OID
   * that opens that SEQUENCE; any other shape or any parse exception gives "".
   */
  public static String getSecondOid(byte[] data) {
    try {
      Asn1Parser container = new Asn1Parser(data);
      container.parseChildren();
      if ((container.getChildCount() < 2) || (container.getChild(0).tag != 2) || (container.getChild(1).tag != 48)) {
        return "";
      }
      container.getChild(1).parseChildren();
      if ((container.getChild(1).getChildCount() <= 0) || (container.getChild(1).getChild(0).tag != 6)) {
        return "";
      }
      return container.getChild(1).getChild(0).readOidString();
    } catch (Exception ex) {
      return "";
    }

  }


  /**
   * Maps a key algorithm OID string to a small type code, and returns 0 for any OID not listed.
   * Code 1 is the value parseXmlKeyValues gives RSAKeyValue entries, and code 2 the value it gives
   * DSAKeyValue entries.
   */
  public static int keyAlgorithmType(String oid) {
    int keyType = 0;
    if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.10")) {
      keyType = 1;
    } else if (oid.equals("1.2.840.10040.4.1")) {
      keyType = 2;
    } else if (oid.equals("1.2.840.10045.2.1")) {
      keyType = 3;
    } else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113")) {
      keyType = 4;
    } else if (oid.equals("1.3.101.110") || oid.equals("1.3.101.111")) {
      keyType = 4;
    }
    return keyType;

  }


  /**
   * Parses enc as a sequence of certificates and emits one base64 string per certificate, each
   * followed by CRLF.
   */
  public static String formatCertificateList(byte[] enc) {
    StringBuilder sb = new StringBuilder();
    CertificateSequence ber = new CertificateSequence();
    ber.parse(enc);
    Vector blocks = ber.blocks;
    // Walks the blocks from last to first, so the output order is the reverse of the parse order.
    for (int i = (blocks.size() - 1); i >= 0; --i) {
      X509CertificateStructure ans = ((X509CertificateStructure) blocks.get(i));
      CertStoreConfig e = new CertStoreConfig(ans.getEncoded());
      sb.append(StringUtil2.encodeBase64(e.getCertificateBytes()) + "\r\n");
    }
    return sb.toString();

  }


  /**
   * Appends cert to path, then repeatedly looks in certs for the issuer of the latest entry and
   * appends it. Stops when the latest entry satisfies matchesSelf or when no remaining candidate
   * qualifies. certs itself is not modified.
   */
  public static void buildCertificatePath(CertificateEntry cert, Vector<? extends CertificateEntry> certs, Vector path) {
    path.add(cert);
    if ((certs == null) || (certs.size() == 0)) {
      return;
    }
    int i;
    // use a tmp vector.
    Vector<CertificateEntry> tmp = new Vector<CertificateEntry>();
    tmp.addAll(certs);
    CertificateEntry current = cert;
    // Each pass either removes one candidate from tmp or leaves the loop, so a cycle of mutual
    // issuers cannot loop forever.
    while (!current.matchesSelf()) {
      for (i = 0; i < tmp.size(); ++i) {
        CertificateEntry ca = tmp.get(i);
        try {
          if (equalsUnsigned(ca.getSubjectName(), current.getIssuerName()) && CertUtil.verifyPfxSignature(current.getRawCertificate(), ca.getRawCertificate())) {
            current = ca;
            path.add(ca);
            // this cert issued the current one.
            break;
          }
        } catch (CertificateParseException ex) {
          // a candidate that cannot be checked is dropped.
          break;
        }
      }
      // The for loop ran to the end without a break, so no candidate issued current and the path
      // ends here.
      if (i >= tmp.size()) {
        break;
      }
      // Removes the issuer that was found, or the candidate that threw on parsing, so it is not
      // tried again; current changes only in the first case.
      tmp.removeElementAt(i);
    }
  }


  // This works on a partial or complete chain.
  public static boolean extendCertificatePath(Vector<CertStoreConfig> certs, Vector<CertStoreConfig> trustedCerts) {
    int i;
    // Read before the other checks, so certs must hold at least one entry.
    CertStoreConfig tmp = certs.get(certs.size() - 1);
    if ((trustedCerts == null) || (trustedCerts.size() == 0)) {
      return false;
    }
    if (tmp.matchesSelf()) {
      // self-signed cert, nothing to add
      return false;
    }
    Vector<CertStoreConfig> certs2 = new Vector<CertStoreConfig>();
    // certs2 receives the last certificate plus any issuers found among trustedCerts.
    buildCertificatePath(tmp, trustedCerts, certs2);
    if (certs2.size() > 1) {
      // certs2 starts with the current last cert, which certs
      // already holds.
      for (i = 1; i < certs2.size(); ++i) {
        certs.add(certs2.get(i));
      }
      return true;
    }
    return false;

  }


  /**
   * Tries to extend certs from its last entry through trustedCerts. If that adds nothing, it
   * truncates certs just after the latest entry that matches a trusted certificate, and returns
   * whether either step succeeded.
   */
  public static boolean completeCertificatePath(Vector<CertStoreConfig> certs, Vector<CertStoreConfig> trustedCerts) {
    int i, j;
    // Unlike extendCertificatePath, this does not test for null, so trustedCerts must be non-null.
    if (trustedCerts.size() == 0) {
      return false;
    }
    // this might be a partial trust path, or a complete one.
    CertStoreConfig lastCert = certs.get(certs.size() - 1);
    Vector<CertStoreConfig> certs2 = new Vector<CertStoreConfig>();
    buildCertificatePath(lastCert, trustedCerts, certs2);
    if (certs2.size() > 1) {
      // copy certs2 to certs;
      for (i = 1; i < certs2.size(); ++i) {
        certs.add(certs2.get(i));
      }
      return true;
    }
    // now try the slower way.
    for (i = (certs.size() - 1); i >= 0; --i) {
      // Scanning from the end means the match nearest the end of the chain decides where it is
      // cut.
      CertStoreConfig cert = certs.get(i);
      for (j = 0; j < trustedCerts.size(); ++j) {
        CertStoreConfig trustedCert = trustedCerts.get(j);
        // A match needs equal subject, equal issuer and equal issuer hash, the same test that
        // isSameCertificate applies.
        if ((equalsUnsigned(cert.getSubjectName(), trustedCert.getSubjectName())) && (equalsUnsigned(cert.getIssuerName(), trustedCert.getIssuerName())) && (cert.getIssuerHash().equals(trustedCert.getIssuerHash()))) {
          // cut the chain after the trusted cert.
          for (int k = (certs.size() - 1); k > i; --k) {
            certs.removeElementAt(k);
          }
          return true;
        }
      }

    }
    return false;

  }


  /**
   * Two entries count as the same certificate only when issuer hash, subject name and issuer name
   * all match.
   */
  public static boolean isSameCertificate(CertStoreConfig cert1, CertStoreConfig cert2) {
    if ((cert1.getIssuerHash().equals(cert2.getIssuerHash())) && (equalsUnsigned(cert1.getSubjectName(), cert2.getSubjectName())) && (equalsUnsigned(cert1.getIssuerName(), cert2.getIssuerName()))) {
      return true;
    }
    return false;

  }


  // Subject and issuer names come as DN text; they match when the text is equal.
  public static boolean equalsUnsigned(String a, String b) {
    // Two nulls compare equal, and one null compares unequal to any string.
    return (a == null) ? (b == null) : a.equals(b);
  }


  /** The text form of a DER-encoded Name, e.g. "CN=host, O=Org, C=US". */
  public static String nameToString(byte[] name) {
    // The two false flags are passed through to AttributeList.formatBytes unchanged.
    return AttributeList.formatBytes(name, false, false);
  }


  /**
   * Same result as nameToString.
   */
  public static String dnToString(byte[] name) {
    return nameToString(name);
  }

  /** A DER-encoded Name as RFC 2253 text (most specific RDN first) or, unreversed, in encoded order. */
  public static String nameToRfcString(byte[] name, boolean rfc2253) {
    if (rfc2253) {
      // X500Principal throws IllegalArgumentException when the bytes are not a valid DER Name.
      return new javax.security.auth.x500.X500Principal(name).getName(javax.security.auth.x500.X500Principal.RFC2253);
    }
    return AttributeList.formatBytes(name, false, false);
  }


  /** The hex digest of data, e.g. for certificate thumbprints. */
  public static String computeDigestString(String algorithm, byte[] data) {
    // The algorithm name is handed to CipherEngine.digest unchanged, and the resulting bytes are
    // rendered as hex.
    return StringUtil.toHex(CipherEngine.digest(algorithm, data));
  }


  /**
   * Any failure from the JDK X.509 factory, including a result that is not an X509Certificate, is
   * rethrown as a ProviderException carrying the original message.
   */
  public static X509Certificate parseCertificate(byte[] encoded) {
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    } catch (Exception e) {
      throw new ProviderException(271, "Could not parse certificate: " + e.getMessage());
    }
  }


  // return true if the passed parameters are equal when treated as unsigned values.
  public static boolean equalsUnsigned(byte[] a, byte[] b) {
    // Values are compared as unsigned magnitudes, so {0x00, 0x01} equals {0x01}.
    if ((a == null) && (b == null)) {
      return true;
    }
    if ((a == null) || (b == null)) {
      return false;
    }
    BigInteger x = new BigInteger(1, a);
    BigInteger y = new BigInteger(1, b);
    return x.equals(y);

  }


  /**
   * Reads explicit EC domain parameters in order: a version integer, a field SEQUENCE (type OID,
   * then prime p), a curve SEQUENCE (a, b, optional seed), the base point, the order and an
   * optional cofactor.
   */
  public static ECParameterSpec parseEcParameters(byte[] enc) {
    Asn1Parser parser = new Asn1Parser(enc);
    // The version value is read only to move past it.
    parser.readInt();
    // field: type OID and prime
    Asn1Parser field = new Asn1Parser(parser.readValue());
    // The field type OID is skipped; the field is always built as a prime field from p.
    field.readOid();
    BigInteger p = new BigInteger(1, field.readValue());
    ECFieldFp curveField = new ECFieldFp(p);
    // get curve
    field = new Asn1Parser(parser.readValue());
    BigInteger a = new BigInteger(1, field.readValue());
    BigInteger b = new BigInteger(1, field.readValue());
    // - seed
    byte[] seed = null;
    if (!field.hasMore()) {
      seed = field.readBitString();
    }
    EllipticCurve curve = new EllipticCurve(curveField, a, b, seed);
    // parse generator
    byte[] genEnc = parser.readValue();
    // The point is split into two equal halves after the first byte; a 65-byte encoding gives
    // 32-byte X and Y.
    int offset = genEnc.length - 1;
    offset /= 2;
    byte[] genX = new byte[offset];
    byte[] genY = new byte[offset];
    // Only the uncompressed form, whose first byte is 4, is accepted; any other first byte reaches
    // the ProtocolException below.
    if (genEnc[0] == 4) {
      System.arraycopy(genEnc, 1, genX, 0, genX.length);
      System.arraycopy(genEnc, 1 + genX.length, genY, 0, genY.length);
      ECPoint generator = new ECPoint(new BigInteger(1, genX), new BigInteger(1, genY));
      // parse order and cofactor
      BigInteger order = new BigInteger(1, parser.readValue());
      // The cofactor defaults to 1 unless a value is read from the input.
      int cofactor = 1;
      if (!parser.hasMore()) {
        cofactor = parser.readInt();
      }
      ECParameterSpec ps = new ECParameterSpec(curve, generator, order, cofactor);
      return ps;
    }
    throw new ProtocolException("Unsupported ECPoint format.");

  }


  /**
   * Reads XML key values: each X509Data element adds its certificate to certs, and each
   * RSAKeyValue or DSAKeyValue element adds a KeyMaterial to privateKeys. Throws ProtocolException
   * when none of these element names occurs in the text or when nothing is found.
   */
  public static void parseXmlKeyValues(String xmlkeys, Vector certs, Vector privateKeys) {
    if ((xmlkeys.indexOf("DSAKeyValue") < 0) && (xmlkeys.indexOf("RSAKeyValue") < 0) && (xmlkeys.indexOf("X509Data") < 0)) {
      throw new ProtocolException(271, "Cannot open certificate store: XML encoding method is unknown.");
    }
    XmlDocument doc = new XmlDocument(null, new Object());
    doc.setBuildDom(true);
    doc.appendInput(xmlkeys);
    Vector q = new Vector();
    if (doc.rootNode != null) {
      q.add(doc.rootNode);
    }
    // q is used as a stack: the last node pushed is taken first, so siblings are visited in
    // reverse document order and results arrive in that order.
    while (q.size() > 0) {
      XmlNode element = (XmlNode) q.get(q.size() - 1);
      q.removeElementAt(q.size() - 1);
      // A matched key element is not searched further; only unmatched elements have their children
      // pushed.
      if (element.matchesName("X509Data")) {
        // Only the child returned by findChild is read from each X509Data element.
        XmlNode elX509Cert = element.findChild("X509Certificate");
        if (elX509Cert != null) {
          byte[] enc = StringUtil2.decodeBase64(elX509Cert.getText());
          EncodedKey entry = new EncodedKey(enc);
          certs.add(entry);
        }
      } else if (element.matchesName("RSAKeyValue")) {
        KeyMaterial cert = new KeyMaterial();
        cert.keyType = 1;
        // Only Modulus, Exponent, D, P, Q and InverseQ are read; the other CRT values can be
        // derived afterwards with fillCrtParameters.
        for (int i = 0; i < element.size(); ++i) {
          XmlNode val = element.getChildAt(i);
          if (val.matchesName("Modulus")) {
            cert.rsaParams.modulus = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("Exponent")) {
            cert.rsaParams.publicExponent = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("D")) {
            cert.rsaParams.privateExponent = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("P")) {
            cert.rsaParams.primeP = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("Q")) {
            cert.rsaParams.primeQ = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("InverseQ")) {
            cert.rsaParams.crtCoefficient = StringUtil2.decodeBase64(val.getText());
          }
        }
        // The entry is added even if none of its child elements was recognised.
        privateKeys.add(cert);
      } else if (element.matchesName("DSAKeyValue")) {
        KeyMaterial cert = new KeyMaterial();
        cert.keyType = 2;
        for (int i = 0; i < element.size(); ++i) {
          XmlNode val = element.getChildAt(i);
          if (val.matchesName("P")) {
            cert.dsaParams.p = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("Q")) {
            cert.dsaParams.q = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("G")) {
            cert.dsaParams.g = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("Y")) {
            cert.dsaParams.y = StringUtil2.decodeBase64(val.getText());
          } else if (val.matchesName("X")) {
            cert.dsaParams.x = StringUtil2.decodeBase64(val.getText());
          }
        }
        privateKeys.add(cert);
      } else {
        for (int i = 0; i < element.size(); ++i) {
          q.add(element.getChildAt(i));
        }
      }
    }
    if ((certs.size() <= 0) && (privateKeys.size() <= 0)) {
      throw new ProtocolException(271, "Cannot open certificate store: XML encoding method is unknown.");
    }

  }


  /**
   * Returns the index of the first non-null entry that matches name, or -1. A null, empty or "*"
   * name selects the first non-null entry.
   */
  public static int findCertificateIndex(Vector vec, String name) {
    String tmp;
    int i, ind = -1;
    if (vec.size() == 0) {
      return -1;
    }
    // an exact match wins; otherwise the first substring match is used.
    for (i = 0; i < vec.size(); ++i) {
      if (vec.get(i) == null) {
        continue;
      }
      CertificateHolder certinfo = (CertificateHolder) vec.get(i);
      // tmp is the text form of the encoded name taken from certinfo.answer.header.dateReader, and
      // it is the string compared against name.
      tmp = nameToString(certinfo.answer.header.dateReader.getEncoded());
      if ((name == null) || (name.length() == 0) || name.equals("*")) {
        ind = i;
        break;
      }
      // A dnContains hit on the raw or normalised text ends the search, even if an earlier entry
      // already matched by case-insensitive substring.
      if ((dnContains(tmp, name)) || (dnContains(normalizeDn(tmp), normalizeDn(name)))) {
        ind = i;
        break;
      }
      // Names containing " + " are also compared with the subject DN that the JDK renders, which
      // can differ in form from nameToString.
      if (name.contains(" + ")) {
        try {
          // compare against the subject DN as the JDK renders it.
          CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
          ByteArrayInputStream ms = new ByteArrayInputStream(certinfo.getEncoded());
          X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(ms);
          String fieldName = x509.getSubjectDN().getName();
          // check if the name we're looking for is already this one.
          if (name.equals(fieldName)) {
            // found the specific one.
            ind = i;
            break;
          }
          if (dnContains(normalizeDn(fieldName), normalizeDn(name))) {
            ind = i;
            break;
          }
          if (ind < 0) {
            // A case-insensitive substring match is noted without stopping, so a later entry can
            // still win with a stronger match.
            if (fieldName.toLowerCase().contains(name.toLowerCase())) {
              ind = i;
            }
          }
        } catch (Exception ex) {
        }
      }
      // The case-insensitive substring fallback is recorded only while nothing has matched, which
      // keeps the earliest such entry.
      if (ind < 0) {
        if ((tmp.toLowerCase().contains(name.toLowerCase())) || normalizeDn(tmp).toLowerCase().contains(normalizeDn(name.toLowerCase()))) {
          ind = i;
        }
      }
    }
    return ind;

  }


  /**
   * Stores the text up to the next CR or LF in line[0] and returns the position after the
   * terminator. CRLF is consumed as one terminator, and the end of the text returns txt.length().
   * For "ab\r\ncd" from 0 this gives "ab" and 4.
   */
  static int readLine(String txt, int pos, String[] line) {
    // read up to the first \r or \n
    line[0] = "";
    int p = pos, end;
    for (end = p; end < txt.length(); ++end) {
      if ((txt.charAt(end) == '\r') || (txt.charAt(end) == '\n')) {
        break;
      }
    }
    line[0] = txt.substring(p, end);
    if (end + 1 < txt.length() && txt.charAt(end) == '\r' && txt.charAt(end + 1) == '\n') {
      end += 2;
    } else if (end < txt.length()) {
      end += 1;
    }
    return end;

  }


  /**
   * True when every character is in the base64 alphabet, allowing '=' only as the last character
   * or "==" as the last two. "QUJD" and "QQ==" pass, "A=B" fails, and an empty line passes.
   */
  private static boolean isBase642(String line) {
    for (int i = 0; i < line.length(); ++i) {
      char ch = line.charAt(i);
      if ((ch == '/') || (ch == '+') || ((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))) {
        continue;
      }
      if (ch == '=' && ((i + 1 == line.length()))) {
        return true;
      }
      if (ch == '=' && ((i + 2 == line.length())) && (line.charAt(i + 1) == '=')) {
        return true;
      }
      return false;
      // if we got here, it's a weird character in line; not base64.
    }
    return true;

  }


  // Parser states.
  private static final int WS = 0;
  private static final int HEADER_OR_BASE64 = 2;
  private static final int HEADER = 3;
  private static final int BASE64 = 4;
  private static final int END = 5;
  private static final int STRIP_HEADER = 100;


  /**
   * Skips spaces, tabs, CR and LF from p and returns the first other position, or line.length().
   */
  static int skipWhitespace(String line, int p) {
    while (p < line.length() && ((line.charAt(p) == ' ') || (line.charAt(p) == '\t') || (line.charAt(p) == '\r') || (line.charAt(p) == '\n'))) {
      p++;
    }
    return p;

  }


  /**
   * Splits CRLF-separated "Name: value" lines into a table. "A: 1\r\nB: 2" gives two entries.
   * Returns null when head is null or empty, or when no entry was read.
   */
  private static Hashtable parseHeaders(String head) {
    Hashtable headers = new Hashtable();
    if ((head == null) || (head.length() <= 0)) {
      return null;
    }
    int p = 0;
    String name, value;
    while (p < head.length()) {
      // Stops once no colon remains from p onward, so a trailing line without a colon is ignored.
      if (head.indexOf(':', p) <= 0) {
        break;
      }
      name = "";
      value = "";
      while (head.charAt(p) != ':') {
        name += head.charAt(p);
        ++p;
      }
      ++p;
      while (p < head.length() && head.charAt(p) == ' ') {
        ++p;
      }
      // a backslash before a line break continues the value.
      while (p < head.length() && head.charAt(p) != '\r') {
        // A backslash followed by CRLF is dropped, so the next line continues the same value.
        if ((head.charAt(p) == '\\') && (p + 2 < head.length()) && (head.charAt(p + 1) == '\r') && (head.charAt(p + 2) == '\n')) {
          p += 3;
          continue;
        }
        value += head.charAt(p);
        ++p;
      }
      // Skips the CRLF that ended the value.
      p += 2;
      name.trim();
      value.trim();
      HashtableUtil.put(headers, name, value);
    }

    if (headers.size() <= 0) {
      headers = null;
    }
    return headers;

  }


  /**
   * Rebuilds PEM text that sits on one line into a begin line, a body line and an end line joined
   * by CRLF. "-----BEGIN X-----QUJD-----END X-----" becomes "-----BEGIN X-----\r\nQUJD\r\n-----END
   * X-----". Any structure it cannot match gives "".
   */
  public static String normalizePem(String data) {
    StringBuffer buf = new StringBuffer();
    // inspect first line type
    data = data.trim();
    if (!data.startsWith("----")) {
      return "";
    }
    // Looks from index 4 for the dashes that close the begin marker; in the example above they
    // start at 12, so begin becomes 16.
    int begin = data.indexOf("----", 4);
    if (begin < 0) {
      return "";
    }
    begin += 4;
    // The type is the marker text without dashes, tabs and "BEGIN", e.g. "X".
    String type = data.substring(0, begin).replace('-', ' ').replace('\t', ' ').replace("BEGIN", "").trim();
    // Takes in a fifth closing dash, so the body starts right after the full marker.
    if ((begin < data.length()) && (data.charAt(begin) == '-')) {
      ++begin;
    }
    buf.append(data.substring(0, begin)).append("\r\n");
    int newline = data.indexOf("----", begin);
    if (newline < 0) {
      return "";
    }
    buf.append(data.substring(begin, newline)).append("\r\n");
    data = data.substring(newline);
    // The remaining text must be the end marker, with nothing after its closing dashes.
    if (!data.endsWith("----")) {
      return "";
    }
    String type2 = data.replace('-', ' ').replace('\t', ' ').replace("END", "").trim();
    // The END type must equal the BEGIN type, otherwise the input is rejected.
    if (!type.equals(type2)) {
      return "";
    }
    buf.append(data);
    return buf.toString();

  }


  /**
   * Parses input and builds a list of PEM encoded entities, including the
   * base64 decoded value of each entity.
   * 
   * @param data the PEM text
   * @param session receives the type of each block
   * @param headers receives the headers of each block
   * @param enc receives the decoded data of each block
   * @return true if at least one block was found
   */
  public static boolean parsePemBlocks(String data, Vector session, Vector headers, Vector enc) {
    int e;
    // state starts at WS, where each pass looks for the next line framed by dashes.
    int pos = 0, state = WS;
    int len = data.length();
    String session2 = "";
    Hashtable head = null;
    String tmp, line = null;
    byte[] enc2 = null;
    String[] s = new String[1];
    String delim = "";
    String err = null;
    TextBuffer textBuf = null;
    while (pos < len) {
      switch (state) {
        // If normalisation fails, data becomes empty and the loop ends.
        case STRIP_HEADER:
        data = normalizePem(data);
        pos = 0;
        len = data.length();
        state = WS;
        break;
        case WS:
        session2 = "";
        delim = "";
        // Lines that are not dash-framed are skipped in this state, so text between blocks is
        // ignored.
        pos = readLine(data, skipWhitespace(data, pos), s);
        line = s[0].trim();
        if ((!line.startsWith("----")) || (!line.endsWith("----"))) {
          break;
        }
        // The marker line reached the end of the input, so the block must be on one line and
        // normalizePem is used to split it.
        if (pos == data.length()) {
          // everything on one line: normalize and start over.
          pos = 0;
          state = STRIP_HEADER;
          break;
        }
        e = 0;
        // The leading dashes are kept in delim, so the end marker must use exactly the same
        // number.
        while (e < line.length() && line.charAt(e) == '-') {
          delim += line.charAt(e);
          ++e;
        }
        // the delimiter has four or five dashes.
        if (!(delim.length() == 4 || delim.length() == 5) || !line.endsWith(delim)) {
          err = "Invalid begin: " + line;
          break;
        }
        // The text between the dashes must start with "BEGIN "; what follows it is the block type.
        tmp = line.substring(delim.length(), line.length() - delim.length()).trim();
        if (tmp.startsWith("BEGIN ")) {
          session2 = tmp.substring("BEGIN ".length()).trim();
          state = HEADER_OR_BASE64;
        } else {
          err = "Invalid begin: " + tmp;
        }
        break;
        case HEADER_OR_BASE64:
        // peek at the line; the next state reads it again.
        readLine(data, pos, s);
        line = s[0].trim();
        // The buffer and the headers are reset here, once per block.
        textBuf = new TextBuffer();
        head = null;
        // An empty line also counts as base64 here, so a block without headers goes straight to
        // BASE64.
        if (isBase642(line)) {
          state = BASE64;
          continue;
        }
        // session data
        if (line.contains(":")) {
          state = HEADER;
          continue;
        }
        err = "Invalid PEM line: " + line;
        break;
        case HEADER:
        pos = readLine(data, pos, s);
        line = s[0].trim();
        if (line.length() > 0) {
          // A line after one that ends with a backslash is a header continuation, even if it looks
          // like base64.
          if (textBuf.endsWith("\\") || (!isBase642(line))) {
            // a header field
            if (textBuf.length() > 0) {
              textBuf.append("\r\n");
            }
            textBuf.append(line);
          }
          // a b64 equivalent line.
          else {
            // This base64 line is already consumed, so it seeds the buffer before the next line is
            // read.
            head = parseHeaders(textBuf.getText());
            textBuf.set(line);
            state = BASE64;
            continue;
          }
        } else {
          // An empty line ends the headers.
          head = parseHeaders(textBuf.getText());
          textBuf.clear();
          state = BASE64;
          continue;
        }
        break;
        case BASE64:
        pos = readLine(data, pos, s);
        line = s[0].trim();
        // Base64 lines, empty ones included, are joined without separators.
        if (isBase642(line)) {
          textBuf.append(line);
          break;
        }
        // not base 64. end of b64 data; this line has to be the end marker.
        enc2 = StringUtil2.decodeBase64(textBuf.toString());
        state = END;
        // fall through
        case END:
        tmp = line;
        // The end marker needs the same dashes as the begin marker and the text "END " followed by
        // the type.
        if (tmp.startsWith(delim) && tmp.endsWith(delim)) {
          tmp = tmp.substring(delim.length(), tmp.length() - delim.length()).trim();
          if (tmp.equals("END " + session2)) {
            // Type, headers (which may be null) and decoded bytes are added together, so index i
            // refers to the same block in all three vectors.
            session.add(session2);
            headers.add(head);
            enc.add(enc2);
            state = WS;
            continue;
          }
        }
        err = "Invalid end: " + tmp;
        break;
      }
      // On the first error parsing stops, but blocks already added stay in the vectors.
      if (err != null) {
        break;
      }
    }
    // The result depends on session's total size, so entries it held before the call also count.
    if (session.size() <= 0) {
      return false;
    }
    return true;

  }


  /**
   * Returns the decoded bytes of the first block whose type equals blockType, or null if there is
   * no such block or parsing fails.
   */
  public static byte[] extractPemBlock(String pemData, String blockType) {
    // A quick substring check avoids a full parse when the type cannot be present.
    if (!(pemData.contains("BEGIN " + blockType) && pemData.contains("END " + blockType))) {
      return (null);
    }
    Vector sessions = new Vector();
    Vector headers = new Vector();
    Vector enc = new Vector();
    if (!CryptoUtil.parsePemBlocks(pemData, sessions, headers, enc)) {
      return (null);
    }
    for (int i = 0; i < sessions.size(); ++i) {
      // The types and the decoded bytes share an index, so enc.get(i) belongs to sessions.get(i).
      if (blockType.equals(sessions.get(i))) {
        return (byte[]) enc.get(i);
      }
    }
    return (null);

  }


  /**
   * Adds the certificate data in enc under name by handing it to CryptoUtil.parseInput.
   */
  public static void addCertificateEntry(CertificateContainer cs, byte[] enc, String name) {
    CryptoUtil.parseInput(cs, enc, false, name, null, null, null);
  }



}
