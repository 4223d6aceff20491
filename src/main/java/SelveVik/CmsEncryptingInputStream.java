/*
 * Wraps a plaintext stream and yields a DER-encoded CMS envelope around it, encrypting as the
 * caller reads. The constructor does all the setup: it draws a random content key and IV, encrypts
 * that key for each RSA recipient certificate, builds the envelope, splits its encoding into
 * header and trailer bytes and creates the symmetric encryptor. Reads then drive fillBuffer as a
 * state machine over the shared buffer fields. It emits the header once, then the prefix and
 * source data as encrypted OCTET STRING chunks until the source ends, then the trailer. After
 * that, reads return -1.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CmsEncryptingInputStream extends InputStream {
   private ChunkCodec encryptor = null;
   private LogSink logSink = null;
   private InputStream source = null;
   /**
    * outBuffer holds the chunk being handed out, outPos is the next byte to return and outLength
    * is its end; outPos >= outLength means fillBuffer must run again.
    */
   private byte[] outBuffer = null;
   /**
    * Plaintext held back from encryption between fillBuffer calls. It starts empty and state 0
    * seeds it with the prefix bytes.
    */
   private byte[] pending = new byte[0];
   private int outPos = 0;
   private int outLength = 0;
   /**
    * Encoded envelope bytes before and after the point where the ciphertext goes; both are set
    * once in the constructor.
    */
   private byte[] header = null;
   private byte[] trailer = null;
   /**
    * 0 emits the header, 1 emits encrypted content, 2 emits the trailer and 3 means the stream is
    * finished.
    */
   private int state = 0;
   private String prefix = "";
   private boolean useGcm = false;

   CmsEncryptingInputStream(InputStream input, String prefix, Vector certificates, int certificateCount, String algorithmOid, int keySize, boolean useOaep, String hashAlgorithm, String mgfHashAlgorithm, String oaepParams, int recipientIdType, LogSink logSink) {
      this.source = input;
      this.prefix = prefix;
      this.logSink = logSink;
      // Any of these three OIDs takes the GCM path: a 12-byte IV, an envelope with authenticated
      // attributes, and the aes-gcm cipher.
      this.useGcm = StringUtil.sameText(algorithmOid, "2.16.840.1.101.3.4.1.6") || StringUtil.sameText(algorithmOid, "2.16.840.1.101.3.4.1.26") || StringUtil.sameText(algorithmOid, "2.16.840.1.101.3.4.1.46");
      X509CertificateStructure[] parsedCertificates = new X509CertificateStructure[certificateCount];
      AsnDecoder[] publicKeys = new AsnDecoder[certificateCount];

      for(int index = 0; index < certificateCount; ++index) {
         // The vector must hold at least certificateCount entries. A null entry stops construction
         // with error 10202 and a 1-based certificate number.
         if (certificates.get(index) == null) {
            throw new ProviderException(10202, "Certificate " + (index + 1) + " was null.");
         }

         parsedCertificates[index] = new X509CertificateStructure();
         parsedCertificates[index].parse(((CertificateEntry)certificates.get(index)).getEncoded());
         // A certificate whose key algorithm OID matches this one is refused before any key
         // material is generated.
         if (parsedCertificates[index].header.extraReader.algorithmIdentifier.algorithm.oid.equalsIgnoreCase("1.2.840.10040.4.1")) {
            throw new ProviderException(10199, "The encryption certificate is a DSA certificate and cannot be used for encryption. Please specify an RSA certificate.");
         }

         publicKeys[index] = parsedCertificates[index].header.extraReader.publicKey;
      }

      // The IV is 16 bytes for OIDs under the 2.16.840.1.101.3.4.1 arc and 8 bytes otherwise, then
      // forced to 12 for GCM.
      byte[] iv = new byte[algorithmOid.startsWith("2.16.840.1.101.3.4.1") ? 16 : 8];
      if (this.useGcm) {
         iv = new byte[12];
      }

      byte[][] encryptedKeys = new byte[certificateCount][];
      // These OIDs, which map to 3des, des and rc4 further down, replace the caller's keySize with
      // 192, 64 and 128 bits.
      if (algorithmOid.equals("1.2.840.113549.3.7")) {
         keySize = 192;
      } else if (algorithmOid.equals("1.3.14.3.2.7")) {
         keySize = 64;
      } else if (algorithmOid.equals("1.2.840.113549.3.4")) {
         keySize = 128;
      }

      // keySize is in bits and must be whole bytes: 128 gives a 16-byte content key, while 100 is
      // refused with 10194.
      if (keySize % 8 != 0) {
         throw new ProviderException(10194, "Illegal encryption key size.");
      } else {
         byte[] contentKey = new byte[keySize / 8];
         java.security.SecureRandom random = new java.security.SecureRandom();
         // One random IV and one random content key serve the whole message; only the wrapping of
         // that key differs per recipient.
         random.nextBytes(iv);
         random.nextBytes(contentKey);
         byte[] oaepLabel = CryptoConfigBase.EMPTY_BYTES;

         for(int index = 0; index < certificateCount; ++index) {
            Object recipientKey;
            if (CryptoUtil.getKeyAlgorithm(parsedCertificates[index].header.extraReader).equals("ECC")) {
               EcKeyParams ecKey = new EcKeyParams();
               ecKey.setCurveOid(((ObjectIdentifier)parsedCertificates[index].header.extraReader.algorithmIdentifier.paramsDecoder).oid);
               ecKey.setPublicKey(publicKeys[index].content);
               recipientKey = ecKey;
            } else {
               RsaKeyData rsaKey = new RsaKeyData();
               rsaKey.modulus = ((DualFieldEncoder)publicKeys[index]).leftCodec.content;
               rsaKey.publicExponent = ((DualFieldEncoder)publicKeys[index]).rightCodec.content;
               recipientKey = rsaKey;
            }

            try {
               // With OAEP on and oaepParams given, the label is the bytes decoded from
               // oaepParams; otherwise it stays empty.
               if (useOaep && !StringUtil.isNullOrEmpty(oaepParams)) {
                  logIfEnabled(this.logSink, 2, "OAEPParams: " + oaepParams, "ENCRYPT");
                  oaepLabel = StringUtil.decodeAs(8, StringUtil.toBytes(oaepParams));
               }

               // The hash defaults to sha1 and the MGF hash to the chosen hash. The same values
               // are written into the OAEP parameters below.
               if (StringUtil.isNullOrEmpty(hashAlgorithm)) {
                  hashAlgorithm = "sha1";
               }

               if (StringUtil.isNullOrEmpty(mgfHashAlgorithm)) {
                  mgfHashAlgorithm = hashAlgorithm;
               }

               // key transport (RFC 5652 6.2.1): the envelope below is built as KeyTransRecipientInfo
               // with rsaEncryption / RSAES-OAEP, so only RSA recipient keys can be used
               if (!(recipientKey instanceof RsaKeyData)) {
                  throw new ProviderException(10194, "Unsupported recipient key: only RSA certificates can be used for encryption.");
               }
               // RSA-encrypts the shared content key with this recipient's modulus and exponent,
               // applying OAEP with the chosen hashes and label when useOaep is set.
               CipherEngine rsa = new CipherEngine();
               rsa.setRsaKey((RsaKeyData)recipientKey);
               encryptedKeys[index] = rsa.rsaEncryptWith(contentKey, useOaep, oaepLabel, hashAlgorithm, mgfHashAlgorithm);
            } catch (CertificateParseException e) {
               throw new ProviderException(e, 10220, "Unable to encrypt data");
            }
         }

         ContentInfoParser contentInfo = new ContentInfoParser();
         // The content type and envelope class follow the GCM choice; only MixedPacketCodec
         // carries the authenticated attributes and tag set further down.
         contentInfo.header.oid = this.useGcm ? "1.2.840.113549.1.9.16.1.23" : "1.2.840.113549.1.7.3";
         MessageCodec envelope = this.useGcm ? new MixedPacketCodec() : new MessageCodec();
         envelope.headerSegment.decodedValue = 0;

         for(int index = 0; index < certificateCount; ++index) {
            logIfEnabled(this.logSink, 1, "Encrypting with certificate: \"" + CryptoUtil.normalizeDn(((CertificateEntry)certificates.get(index)).getIssuerName()) + "\"", "ENCRYPT");
            FrameCodec recipient = new FrameCodec();
            recipient.trailerCodec.content = encryptedKeys[index];
            // recipientIdType 0 identifies the recipient under type 0 by two fields of the parsed
            // certificate header. Any other value uses type 2 with the certificate's subject key
            // identifier.
            boolean bySubjectKeyId = recipientIdType != 0;
            if (!bySubjectKeyId) {
               recipient.typeCodec.decodedValue = 0;
               recipient.zeroCodec.chunkedBuffer = parsedCertificates[index].header.stringReader;
               recipient.zeroCodec.chunkedBuffer.data = parsedCertificates[index].header.stringReader.data;
               recipient.zeroCodec.trailerBuffer = parsedCertificates[index].header.nameReader;
               recipient.zeroCodec.trailerBuffer.content = parsedCertificates[index].header.nameReader.content;
            } else {
               recipient.typeCodec.decodedValue = 2;
               recipient.twoCodec.content = ((CertificateEntry)certificates.get(index)).getSubjectKeyId();
            }

            recipient.bodyCodec.algorithm.oid = useOaep ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1";
            recipient.bodyCodec.paramsDecoder = new AsnNull();
            if (useOaep) {
               // The OAEP parameters carry the hash OID, the MGF hash OID and the label inside a
               // further algorithm identifier.
               ContextSpecificSequence oaepParameters = new ContextSpecificSequence();
               oaepParameters.algorithmIdentifiers = new PkixAlgorithmIdentifier();
               oaepParameters.algorithmIdentifiers.algorithm.oid = AlgorithmOids.hashNameToOid(hashAlgorithm);
               oaepParameters.extensions = new Sha1Mgf1Params();
               if (StringUtil.isNullOrEmpty(mgfHashAlgorithm)) {
                  mgfHashAlgorithm = hashAlgorithm;
               }

               oaepParameters.extensions.digestParams.algorithm.oid = AlgorithmOids.hashNameToOid(mgfHashAlgorithm);
               oaepParameters.content2 = new PkixAlgorithmIdentifier();
               oaepParameters.content2.algorithm.oid = "1.2.840.113549.1.1.9";
               ByteArrayWriter label = new ByteArrayWriter();
               label.content = oaepLabel;
               oaepParameters.content2.paramsDecoder = label;
               recipient.bodyCodec.paramsDecoder = oaepParameters;
            }

            envelope.bodySegment.add(recipient);
         }

         envelope.trailerSegment.valueField.oid = "1.2.840.113549.1.7.1";
         envelope.trailerSegment.serialField.algorithm.oid = algorithmOid;
         AsnDecoder algorithmParams;
         // RC2 parameters carry the IV and key size, and GCM parameters carry the IV and a 16-byte
         // tag length; every other algorithm gets the IV alone.
         if (algorithmOid.equals("1.2.840.113549.3.2")) {
            Rc2CbcParameters rc2Params = new Rc2CbcParameters();
            rc2Params.cbcMode.content = iv;
            rc2Params.setKeySize(keySize);
            algorithmParams = rc2Params;
         } else if (this.useGcm) {
            PropertyCodec gcmParams = new PropertyCodec();
            gcmParams.header.content = iv;
            gcmParams.body.decodedValue = 16;
            algorithmParams = gcmParams;
         } else {
            algorithmParams = new ByteArrayWriter(iv);
         }

         // For this OID, mapped to rc4 below, the parameters field is marked absent instead of
         // holding the IV.
         if (algorithmOid.equals("1.2.840.113549.3.4")) {
            envelope.trailerSegment.serialField.paramsDecoder.setPresent(false);
         } else {
            envelope.trailerSegment.serialField.paramsDecoder = algorithmParams;
         }

         // GCM envelopes get two authenticated attributes, a content type and a time taken from
         // refreshTime(). They also get a 16-byte zero tag that fillBuffer later overwrites in the
         // trailer.
         if (this.useGcm) {
            MixedPacketCodec authEnvelope = (MixedPacketCodec)envelope;
            authEnvelope.headerWriter.setPresent(true);
            CompositeDecoder attribute = new CompositeDecoder();
            attribute.headDecoder.oid = "1.2.840.113549.1.9.3";
            ObjectIdentifier contentType = new ObjectIdentifier();
            contentType.oid = "1.2.840.113549.1.7.1";
            attribute.tailDecoder.add(contentType);
            authEnvelope.headerWriter.add(attribute);
            attribute = new CompositeDecoder();
            attribute.headDecoder.oid = "1.2.840.113549.1.9.5";
            Asn1Time signingTime = new Asn1Time();
            signingTime.refreshTime();
            attribute.tailDecoder.add(signingTime);
            authEnvelope.headerWriter.add(attribute);
            // placeholder for the authentication tag, filled in once encryption is complete
            authEnvelope.bodyWriter.content = new byte[16];
         }

         contentInfo.contentSequence.delegate = envelope;
         CmsDecryptor.logRecipientInfo(this.logSink, envelope, "ENCRYPT");
         // encoded.offset marks where the ciphertext is inserted. Bytes before it become the
         // header and the rest the trailer, and fillBuffer writes both around the encrypted
         // chunks.
         ByteChunk encoded = contentInfo.getAsn1Object();
         this.header = StringUtil.copyRange(encoded.data, 0, encoded.offset);
         this.trailer = StringUtil.copyRange(encoded.data, encoded.offset, encoded.data.length - encoded.offset);
         // With the FIPS-compliant setting on, only the three AES OIDs, GCM, or 3des when
         // CipherEngine.allowsLegacyCipher() is true are accepted. Anything else fails with 10194
         // before a cipher is created.
         if (CryptoConfigBase.fipsCompliantApi && !algorithmOid.equals("2.16.840.1.101.3.4.1.2") && !algorithmOid.equals("2.16.840.1.101.3.4.1.22") && !algorithmOid.equals("2.16.840.1.101.3.4.1.42") && !this.useGcm && (!algorithmOid.equals("1.2.840.113549.3.7") || !CipherEngine.allowsLegacyCipher())) {
            throw new ProviderException(10194, "FIPS unsupported encryption algorithm \"" + algorithmOid + "\".");
         } else {
            try {
               SymmetricAlgorithm cipher;
               // Maps the algorithm OID to a provider cipher name. An OID that matches none of
               // these and is not GCM fails with 10194.
               if (algorithmOid.equals("1.2.840.113549.3.7")) {
                  cipher = new DefaultCryptoProvider().createSymmetric("3des");
               } else if (algorithmOid.equals("1.2.840.113549.3.2")) {
                  cipher = new DefaultCryptoProvider().createSymmetric("rc2");
               } else if (algorithmOid.equals("1.3.14.3.2.7")) {
                  cipher = new DefaultCryptoProvider().createSymmetric("des");
               } else if (algorithmOid.equals("1.2.840.113549.3.4")) {
                  cipher = new DefaultCryptoProvider().createSymmetric("rc4");
               } else if (!algorithmOid.equals("2.16.840.1.101.3.4.1.2") && !algorithmOid.equals("2.16.840.1.101.3.4.1.22") && !algorithmOid.equals("2.16.840.1.101.3.4.1.42")) {
                  if (!this.useGcm) {
                     throw new ProviderException(10194, "Unsupported encryption algorithm \"" + algorithmOid + "\".");
                  }

                  cipher = new DefaultCryptoProvider().createSymmetric("aes-gcm");
               } else {
                  cipher = new DefaultCryptoProvider().createSymmetric("aes");
               }

               logIfEnabled(this.logSink, 1, "Using encryption algorithm: \"" + OidRegistry.nameForOid(algorithmOid) + "\"", "ENCRYPT");
               if (this.useGcm) {
                  // The encoded authenticated attributes become the GCM associated data. If their
                  // first byte is -95 it is rewritten to 49, so the authenticated bytes differ
                  // from the embedded encoding only in that byte.
                  byte[] authAttributes = ((MixedPacketCodec)envelope).headerWriter.encode();
                  if (authAttributes[0] == -95) {
                     authAttributes[0] = 49;
                  }

                  cipher.setPadding(1); // no padding for AES-GCM
                  ((AeadCipherBase)cipher).setTagLength(128);
                  // The AEAD encryptor takes the key before the IV, while the block-cipher
                  // encryptor below takes the IV first.
                  this.encryptor = ((AeadCipherBase)cipher).newEncryptor(contentKey, iv, authAttributes);
               } else {
                  cipher.setPadding(2); // PKCS#5/7 padding (RFC 5652 6.3)
                  this.encryptor = cipher.newEncryptor(iv, contentKey);
               }

            } catch (CertificateParseException e) {
               throw new ProviderException(10220, "Unable to encrypt data");
            }
         }
      }
   }

   @Override
   public int read() throws IOException {
      // Keeps filling until a byte is buffered, because a fill can produce nothing while plaintext
      // is still held back.
      while (this.outPos >= this.outLength) {
         if (this.state == 3) {
            return -1;
         }
         this.fillBuffer();
      }

      return this.outBuffer[this.outPos++] & 255;
   }

   @Override
   public int read(byte[] buffer) throws IOException {
      return this.read(buffer, 0, buffer.length);
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      int copied = 0;

      // Fills as many times as needed to satisfy length, and stops early only once the stream is
      // finished.
      while(copied < length) {
         while (this.outPos >= this.outLength && this.state != 3) {
            this.fillBuffer();
         }

         if (this.outPos >= this.outLength) {
            break;
         }

         int count = Math.min(length - copied, this.outLength - this.outPos);
         System.arraycopy(this.outBuffer, this.outPos, buffer, offset + copied, count);
         copied += count;
         this.outPos += count;
      }

      // Returns -1 only when nothing was copied for a positive length; a zero-length request
      // returns 0.
      return copied == 0 && length > 0 ? -1 : copied;
   }

   @Override
   public int available() throws IOException {
      int count;
      // Buffered output plus what the source reports, clamped at 0. Encryption and framing can
      // make the real remaining count differ.
      return (count = this.outLength - this.outPos + this.source.available()) > 0 ? count : 0;
   }

   @Override
   public void close() throws IOException {
      // Only the source is closed; the buffered output and encryptor are left as they are.
      this.source.close();
   }

   // Produces the next output chunk: the encoded header, then encrypted content blocks, then the trailer.
   private void fillBuffer() throws IOException {
      this.outPos = 0;
      this.outLength = 0;
      byte[] chunk;
      byte[] encrypted;
      int offset;
      int lastBlock;
      switch (this.state) {
         // Emits a copy of the header once, then seeds pending with the prefix so it is encrypted
         // ahead of the source data.
         case 0:
            this.outBuffer = StringUtil.cloneBytes(this.header);
            this.outLength = this.outBuffer.length;
            this.state = 1;
            if (this.prefix.length() > 0) {
               this.pending = StringUtil.toBytes(this.prefix);
            }
            break;
         case 1:
            // The held-back bytes go first, so the source fills only the space after them in the
            // 65536-byte chunk.
            chunk = new byte[65536];
            System.arraycopy(this.pending, 0, chunk, 0, this.pending.length);
            if ((this.outLength = this.source.read(chunk, this.pending.length, chunk.length - this.pending.length)) > 0) {
               this.outLength += this.pending.length;
               // keep back at least one block for the final call
               if ((lastBlock = this.outLength % this.encryptor.getOutputSize()) == 0) {
                  lastBlock = this.encryptor.getOutputSize();
               }

               // With 16 from getOutputSize(), 16 pending and 100 read, the total of 116 keeps
               // back 4 and encrypts 112. A total of 32 keeps back 16 and encrypts 16.
               this.outLength -= lastBlock;
               this.pending = StringUtil.copyRange(chunk, this.outLength, lastBlock);
               // When the total is no larger than one block, everything is held back, nothing is
               // emitted and read() calls fillBuffer again.
               if (this.outLength != 0) {
                  encrypted = new byte[this.outLength];

                  try {
                     this.outLength = this.encryptor.update(chunk, 0, this.outLength, encrypted, 0);
                  } catch (Exception e) {
                     throw new ConnectionError(10220, "Unknown crypto error: " + ProviderException.describe(e));
                  }

                  // Six extra bytes fit the longest header writeOctetStringHeader writes: the tag,
                  // a length-of-length byte and four length bytes.
                  this.outBuffer = new byte[this.outLength + 6];
                  offset = writeOctetStringHeader(this.outBuffer, this.outLength);
                  System.arraycopy(encrypted, 0, this.outBuffer, offset, this.outLength);
                  this.outLength += offset;
               }
            } else {
               try {
                  // Once source.read returns no bytes, the held-back plaintext goes through
                  // doFinal and is framed like the other chunks. The trailer comes next.
                  encrypted = this.encryptor.doFinal(this.pending, 0, this.pending.length);
                  this.outBuffer = new byte[encrypted.length + 6];
                  offset = writeOctetStringHeader(this.outBuffer, encrypted.length);
                  System.arraycopy(encrypted, 0, this.outBuffer, offset, encrypted.length);
                  this.outLength = offset + encrypted.length;
                  this.state = 2;
               } catch (Exception e) {
                  throw new ConnectionError(10192, "Could not decode message.");
               }
            }
            break;
         case 2:
            if (this.encryptor instanceof ByteHolder) {
               // copy the authentication tag into the zero-filled placeholder of the trailer
               encrypted = ((ByteHolder)this.encryptor).getData();
               byte[] placeholder = new byte[]{4, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
               // The placeholder is the 16 zero bytes written as an OCTET STRING into the trailer.
               // The tag is copied two bytes in, past the tag and length bytes.
               offset = ArrayUtil.indexOf(this.trailer, placeholder);
               System.arraycopy(encrypted, 0, this.trailer, offset + 2, encrypted.length);
            }

            this.outBuffer = StringUtil.cloneBytes(this.trailer);
            this.outLength = this.outBuffer.length;
            this.state = 3;
            logIfEnabled(this.logSink, 1, "Encryption complete", "INFO");
         // State 2 falls through here after setting state 3. State 3 produces nothing, so
         // outLength stays 0 and readers see end of stream.
         case 3:
      }

   }

   // Writes a DER OCTET STRING tag and length and returns the number of header bytes.
   private static int writeOctetStringHeader(byte[] buffer, int length) {
      int pos = 0;
      buffer[pos++] = 4;
      // Lengths under 128 take one length byte. Larger ones take a count byte with the high bit
      // set, then the length big-endian: 300 gives 4, 130, 1, 44.
      if (length < 128) {
         buffer[pos++] = (byte)length;
      } else {
         int byteCount = 0;
         int shift = 0;

         for(byteCount = 0; shift < 4; ++shift) {
            // byteCount ends as the highest shift with non-zero bits plus one, that is, the number
            // of significant bytes: 65536 needs 3.
            if (length >>> 8 * shift != 0) {
               byteCount = shift + 1;
            }
         }

         buffer[pos++] = (byte)(byteCount | 128);

         for(shift = byteCount; shift > 0; --shift) {
            buffer[pos++] = (byte)(length >>> 8 * shift - 8 & 255);
         }
      }

      return pos;
   }

   private static void logIfEnabled(LogSink sink, int level, String message, String category) {
      // Logs only when a sink exists, the message level is at most the sink's level and the sink
      // is enabled.
      if (sink != null) {
         if (sink.getLevel() >= level && sink.isEnabled()) {
            sink.log(level, message, category);
         }

      }
   }
}
