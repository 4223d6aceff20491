package SelveVik;

/**
 * Streaming parser that fills one EncryptedKeyInfo from start/end tag events. Each in* flag marks
 * that the scanner is inside the element of that name; fields are kept only when the required
 * ancestors are open.
 */
class EncryptedKeyParser extends XmlDocument {
   public EncryptedKeyInfo result;
   private boolean inEncryptedKey;
   private boolean inEncryptionMethod;
   private boolean inKeyInfo;
   private boolean inAgreementMethod;
   private boolean inKeyDerivationMethod;
   private boolean inConcatKdfParams;
   private boolean inHkdfParams;
   private boolean inOriginatorKeyInfo;
   private boolean inKeyValue;
   private boolean inEcKeyValue;
   private boolean inRecipientKeyInfo;
   private boolean inX509Data;
   private boolean inX509IssuerSerial;

   public EncryptedKeyParser(Object xmlInput, Object options) {
      super(xmlInput, options);
      this.result = new EncryptedKeyInfo();
      this.inEncryptedKey = false;
      this.inEncryptionMethod = false;
      this.inKeyInfo = false;
      this.inAgreementMethod = false;
      this.inKeyDerivationMethod = false;
      this.inConcatKdfParams = false;
      this.inHkdfParams = false;
      this.inOriginatorKeyInfo = false;
      this.inKeyValue = false;
      this.inEcKeyValue = false;
      this.inRecipientKeyInfo = false;
      this.inX509Data = false;
      this.inX509IssuerSerial = false;
   }

   @Override
   public void onEndTag(String namespace, String localName, String qualifiedName, boolean selfClosing) {
      if (localName.equals("EncryptedKey")) {
         this.inEncryptedKey = false;
      } else if (localName.equals("EncryptionMethod")) {
         this.inEncryptionMethod = false;
      } else if (localName.equals("KeyInfo")) {
         this.inKeyInfo = false;
      } else if (localName.equals("AgreementMethod")) {
         this.inAgreementMethod = false;
      } else if (localName.equals("KeyDerivationMethod")) {
         this.inKeyDerivationMethod = false;
      } else if (localName.equals("ConcatKDFParams")) {
         this.inConcatKdfParams = false;
      } else if (localName.equals("HKDFParams")) {
         this.inHkdfParams = false;
      } else if (localName.equals("Salt")) {
         // Salt, Info and KeyLength are accepted only inside HKDFParams, so the same element names
         // elsewhere leave the result untouched.
         if (this.inHkdfParams) {
            this.result.salt = this.getNodeString();
         }
      } else if (localName.equals("Info")) {
         if (this.inHkdfParams) {
            this.result.info = this.getNodeString();
         }
      } else if (localName.equals("KeyLength")) {
         if (this.inHkdfParams) {
            this.result.derivedKeyLength = StringUtil.toInt(this.getNodeString());
         }
      } else if (localName.equals("OriginatorKeyInfo")) {
         this.inOriginatorKeyInfo = false;
      } else if (localName.equals("KeyValue")) {
         this.inKeyValue = false;
      } else if (localName.equals("ECKeyValue")) {
         this.inEcKeyValue = false;
      } else if (localName.equals("PublicKey")) {
         // Only a PublicKey nested under OriginatorKeyInfo, KeyValue and ECKeyValue of the
         // agreement method counts; a later match overwrites an earlier one.
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inOriginatorKeyInfo && this.inKeyValue && this.inEcKeyValue) {
            this.result.publicKey = this.getNodeString();
         }
      } else if (localName.equals("DEREncodedKeyValue")) {
         // A DER-encoded originator key writes the same publicKey field, so whichever of the two
         // forms closes last wins.
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inOriginatorKeyInfo) {
            this.result.publicKey = this.getNodeString();
         }
      } else if (localName.equals("RecipientKeyInfo")) {
         this.inRecipientKeyInfo = false;
      } else if (localName.equals("X509Data")) {
         this.inX509Data = false;
      } else if (localName.equals("X509IssuerSerial")) {
         this.inX509IssuerSerial = false;
      } else if (localName.equals("X509IssuerName")) {
         // Issuer name and serial are kept only from the recipient's X509IssuerSerial, never from
         // the originator's key info.
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inRecipientKeyInfo && this.inX509Data && this.inX509IssuerSerial) {
            this.result.issuerName = this.getNodeString();
         }
      } else if (localName.equals("X509SerialNumber") && this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inRecipientKeyInfo && this.inX509Data && this.inX509IssuerSerial) {
         this.result.serialNumber = this.getNodeString();
      }

   }

   @Override
   public void onStartTag(String namespace, String localName, String qualifiedName, boolean selfClosing) {
      if (localName.equals("EncryptedKey")) {
         this.inEncryptedKey = true;
      } else if (localName.equals("EncryptionMethod")) {
         this.inEncryptionMethod = true;
         // An EncryptionMethod outside EncryptedKey sets the flag but does not record its
         // Algorithm.
         if (this.inEncryptedKey) {
            this.result.keyWrapAlgorithm = this.findAttribute("Algorithm");
         }
      } else if (localName.equals("KeyInfo")) {
         this.inKeyInfo = true;
      } else if (localName.equals("AgreementMethod")) {
         this.inAgreementMethod = true;
         if (this.inEncryptedKey && this.inKeyInfo) {
            this.result.agreementMethod = this.findAttribute("Algorithm");
         }
      } else if (localName.equals("KeyDerivationMethod")) {
         this.inKeyDerivationMethod = true;
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod) {
            this.result.derivationMethod = this.findAttribute("Algorithm");
         }
      } else if (localName.equals("ConcatKDFParams")) {
         this.inConcatKdfParams = true;
      } else if (localName.equals("HKDFParams")) {
         this.inHkdfParams = true;
      } else if (localName.equals("PRF")) {
         // The PRF algorithm needs only the HKDFParams flag, unlike DigestMethod, which needs the
         // whole ConcatKDFParams ancestry.
         if (this.inHkdfParams) {
            this.result.hmacMethod = this.findAttribute("Algorithm");
         }
      } else if (localName.equals("DigestMethod")) {
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inKeyDerivationMethod && this.inConcatKdfParams) {
            this.result.kdfDigestMethod = this.findAttribute("Algorithm");
         }
      } else if (localName.equals("OriginatorKeyInfo")) {
         this.inOriginatorKeyInfo = true;
      } else if (localName.equals("KeyValue")) {
         this.inKeyValue = true;
      } else if (localName.equals("ECKeyValue")) {
         this.inEcKeyValue = true;
      } else if (localName.equals("NamedCurve")) {
         if (this.inEncryptedKey && this.inKeyInfo && this.inAgreementMethod && this.inOriginatorKeyInfo && this.inKeyValue && this.inEcKeyValue) {
            this.result.curveOid = this.findAttribute("URI");
         }
      } else if (localName.equals("RecipientKeyInfo")) {
         this.inRecipientKeyInfo = true;
      } else if (localName.equals("X509Data")) {
         this.inX509Data = true;
      } else if (localName.equals("X509IssuerSerial")) {
         this.inX509IssuerSerial = true;
      }

   }
}
