/*
 * Signs, verifies and derives shared keys with the elliptic-curve key held in one EcKeyParameters
 * instance. sign and verify send Edwards keys to the Ed25519/Ed448 routines, always in prehash
 * mode with an empty context. Other keys take an ECDSA path built on NatInt arithmetic, with point
 * multiplication from EcPointOps over a prime or binary field. Key derivation checks the key,
 * records the peer on params, computes a shared secret and then runs it through a TLS PRF, a
 * counter-mode hash or a RandomBytes key block. The instance fields mode and preHashed change how
 * ECDSA hashes are cut down and how r and s are packed.
 */
package SelveVik;

import java.security.SecureRandom;

public class EcCryptoEngine extends SymmetricCipherSpec {
   /**
    * Shared zero-length array. It is the empty context that sign and verify pass on Edwards keys,
    * and hashPrf uses it in place of a null otherInfo.
    */
   private static byte[] EMPTY_BYTES = new byte[0];
   /**
    * One generator shared by all instances. It supplies the random bytes behind each ECDSA nonce
    * k.
    */
   private static final SecureRandom NONCE_RANDOM = new SecureRandom();
   /**
    * Key and curve read by the signing, verification and derivation methods. setParams copies into
    * this object in place, while copyParams can swap in a fresh object.
    */
   private EcKeyParameters params = new EcKeyParameters();
   /**
    * 0 makes signEcdsa join r and s raw. Mode 1 together with preHashed reduces the hash modulo
    * the prime instead of shifting off its excess bits.
    */
   private int mode = 0;
   /**
    * Passed to isValidFor both in setParams and in checkKey, so it sets how strictly keys are
    * checked.
    */
   private boolean checkFlag = false;
   /**
    * Changes hash handling in signEcdsa (only together with mode 1) and in verifyEcdsa (only for
    * raw, unencoded signatures).
    */
   private boolean preHashed = false;
   private int minBits = 0;
   private int maxBits = 0;
   private int fieldSize = 256;
   private int pointFormat = 0;
   private int windowSize = 2;
   private int keyIndex = 0;
   private boolean useCofactor = false;
   private boolean enabled = true;
   private boolean strictMode = false;
   private boolean deterministic = false;
   /**
    * Domain prefix hashed before the encoded context length and the context in both hashes of
    * Ed25519 context signing and verifying.
    */
   private static final byte[] DOM2_PREFIX = new byte[]{83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 0};
   /**
    * Same table as DOM2_PREFIX except for its final byte. The prehash Ed25519 sign and verify
    * routines use it.
    */
   private static final byte[] DOM2_PREFIX_PH = new byte[]{83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 1};
   /**
    * Domain prefix that starts both SHAKE256 inputs in ed448Sign and ed448Verify.
    */
   private static final byte[] DOM4_PREFIX = new byte[]{83, 105, 103, 69, 100, 52, 52, 56, 0};
   /**
    * Prehash counterpart of DOM4_PREFIX, differing only in the final byte. It is used by
    * ed448PhSign and ed448PhVerify.
    */
   private static final byte[] DOM4_PREFIX_PH = new byte[]{83, 105, 103, 69, 100, 52, 52, 56, 1};
   private static final byte[] DERIVE_PK_LABEL = new byte[]{100, 101, 114, 105, 118, 101, 112, 107};
   private static final byte[] SIGN_ONCE_LABEL = new byte[]{115, 105, 103, 110, 111, 110, 99, 101};

   public void setMode(int mode) {
      // Stored only. signEcdsa reads it on each call to pick the hash handling and the output
      // layout.
      this.mode = mode;
   }

   public void setCofactor(int cofactor) {
      // Writes straight into the live params. copyParams relies on this value when it has to
      // rebuild params from the cofactor alone.
      this.params.cofactor = cofactor;
   }

   public EcKeyParameters getParams() {
      // Returns the engine's own object, not a copy, so a caller that changes it changes the key
      // this engine uses.
      return this.params;
   }

   public EcKeyParameters copyParams(boolean includePrivate) throws CryptographicException {
      // Side effect: when no key is set, the engine's params is replaced by
      // EcKeyParameters.forCofactor, so later sign or verify calls see that new object.
      if (!this.params.isSet()) {
         this.params = EcKeyParameters.forCofactor(this.params.cofactor);
      }

      EcKeyParameters copy = new EcKeyParameters();
      // includePrivate decides whether the private parts go into the returned copy. The engine's
      // params is not changed by this copy.
      copy.copyFrom(this.params, includePrivate);
      return copy;
   }

   public void setParams(EcKeyParameters newParams) throws CryptographicException {
      // Validation uses the same checkFlag as checkKey. If it fails, the exception is thrown
      // before anything is copied, so the current key stays as it was.
      if (!newParams.isValidFor(this.checkFlag)) {
         throw new CryptographicException("Specified ECC parameters are invalid.");
      } else {
         // Copies into the existing object, private parts included. References handed out by
         // getParams therefore see the new key.
         this.params.copyFrom(newParams, true);
      }
   }

   public byte[] sign(byte[] hash) throws CryptographicException {
      // Edwards keys are tested before the null check. Their path calls signWithContext with
      // preHash true, so the input must be a 64-byte hash, and a null hash fails on its length
      // instead of raising NullParameterException.
      if (this.params.isEdwards()) {
         return this.signWithContext(hash, true, EMPTY_BYTES);
      } else if (hash == null) {
         throw new NullParameterException("rgbHash");
      } else if (this.params.publicX != null && this.params.publicY != null) {
         if (this.params.privateKey == null) {
            throw new CryptographicException("Cannot sign without a private key.");
         } else {
            return this.signEcdsa(hash);
         }
      } else {
         throw new CryptographicException("Specified ECC parameters are invalid.");
      }
   }

   public boolean verify(byte[] hash, byte[] signature) throws CryptographicException {
      // As in sign, Edwards keys always verify in prehash mode with an empty context, so hash must
      // be exactly 64 bytes.
      if (this.params.isEdwards()) {
         return this.verifyWithContext(hash, signature, true, EMPTY_BYTES);
      } else if (hash == null) {
         throw new NullParameterException("rgbHash");
      } else if (signature == null) {
         throw new NullParameterException("rgbSignature");
      } else if (this.params.publicX != null && this.params.publicY != null) {
         return this.verifyEcdsa(hash, signature);
      } else {
         throw new CryptographicException("Specified ECC parameters are invalid.");
      }
   }

   public byte[] deriveKeyTls(EcKeyParameters peer, int kdfType, byte[] label, byte[] seed, byte[] extra) throws CryptographicException {
      // Plain delegate. kdfType 12 runs the TLS PRF, 99 returns the raw secret and every other
      // value builds a RandomBytes key block.
      return this.deriveTlsKey(peer, kdfType, label, seed, extra);
   }

   public byte[] deriveKeyDigest(EcKeyParameters peer, String hashName, byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) throws CryptographicException {
      if (hashName == null || hashName.length() == 0) {
         // A null or empty name falls back to SHA256, so deriveDigestKey always receives a
         // non-empty digest name.
         hashName = "SHA256";
      }

      return this.deriveDigestKey(peer, hashName, algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
   }

   private void checkKey() throws CryptographicException {
      // Edwards and Montgomery curves (Ed25519/448, X25519/448) have no EcDomain; isValidFor
      // checks their keys alone
      boolean noDomain = this.params.isEdwards() || this.params.isMontgomery();
      // A Weierstrass key must carry a domain whose isValid holds. Only after that passes is the
      // key itself checked under checkFlag.
      if (noDomain || this.params.getDomain() != null && this.params.getDomain().isValid()) {
         if (!this.params.isValidFor(this.checkFlag)) {
            throw new CryptographicException("The key is invalid");
         }
      } else {
         throw new CryptographicException("Invalid curve parameters");
      }
   }

   /**
    * Turns hash into an ECDSA-style signature. The steps are: load the curve constants, fit the
    * hash to the size of the prime, draw a random k until the x coordinate of k times G gives a
    * non-zero r, derive s, then pack the two values by mode.
    */
   private byte[] signEcdsa(byte[] hash) throws CryptographicException {
      EcDomain curve = this.params.getDomain();
      byte[] prime = curve.prime;
      byte[] curveA = curve.curveA;
      byte[] privateKey = this.params.privateKey;
      byte[] curveB = curve.curveB;
      byte[] order = curve.order;
      byte[] gx = curve.gx;
      byte[] gy = curve.gy;
      int windowBits = curve.windowBits;
      int curveType = curve.curveType;
      // Every curve constant and the private key must be present and non-empty. Otherwise "Bad key
      // material" is thrown before checkKey or any arithmetic runs.
      if (prime != null && prime.length != 0 && curveA != null && curveA.length != 0 && privateKey != null && privateKey.length != 0 && curveB != null && curveB.length != 0 && order != null && order.length != 0 && gx != null && gx.length != 0 && gy != null && gy.length != 0) {
         this.checkKey();
         NatInt hashValue = new NatInt();
         NatInt gxValue = new NatInt();
         NatInt gyValue = new NatInt();
         NatInt curveBValue = new NatInt();
         NatInt orderValue = new NatInt();
         NatInt primeValue = new NatInt();
         NatInt curveAValue = new NatInt();
         NatInt privateValue = new NatInt();
         NatInt r = new NatInt();
         NatInt s = new NatInt();
         NatInt pointX = new NatInt();
         NatInt pointY = new NatInt();
         NatInt k = new NatInt();
         NatInt kInverse = new NatInt();
         NatInt temp = new NatInt();
         // curveA is loaded as a plain number because it is then passed to loadConstant as the
         // second argument for every other constant.
         NatInt.fromBytes(curveA, 0, curveA.length, curveAValue);
         NatInt.fromBytes(prime, 0, prime.length, primeValue);
         EcDomain.loadConstant(gx, curveAValue, gxValue);
         EcDomain.loadConstant(gy, curveAValue, gyValue);
         EcDomain.loadConstant(curveB, curveAValue, curveBValue);
         EcDomain.loadConstant(order, curveAValue, orderValue);
         // Byte width of one signature half, taken from the prime's bit length. A 256-bit prime
         // gives (256+7)>>3 = 32 bytes, and a 521-bit prime gives 66.
         int byteLength = (NatInt.bitLength(primeValue) + 7) >> 3;
         NatInt.fromBytes(hash, 0, hash.length, hashValue);
         NatInt.fromBytes(privateKey, 0, privateKey.length, privateValue);
         // Only mode 1 with preHashed reduces an oversized hash modulo the prime. A hash already
         // below the prime is used unchanged.
         if (this.mode == 1 && this.preHashed) {
            if (NatInt.isGreaterOrEqual(hashValue, primeValue)) {
               NatInt.remainder(hashValue, primeValue, temp);
               NatInt.copy(hashValue, temp);
            }
         } else {
            // Keeps the leftmost bits of the hash. A 64-byte hash against a 256-bit prime gives
            // 512-256 = 256 excess bits, which are shifted off. A shorter hash gives a negative
            // count and is left alone.
            int excessBits = (hash.length << 3) - NatInt.bitLength(primeValue);
            if (excessBits > 0) {
               NatInt.shiftRight(hashValue, excessBits);
            }
         }

         // Pick a new nonce until r is non-zero
         do {
            // Draws 8 bytes more than the prime's width before reducing, for example 40 random
            // bytes for a 32-byte prime. A fresh draw is made on every pass of the loop.
            byte[] nonceBytes = new byte[byteLength + 8];
            NONCE_RANDOM.nextBytes(nonceBytes);
            NatInt.fromBytes(nonceBytes, 0, nonceBytes.length, k);
            NatInt.remainder(k, primeValue, temp);
            // A zero remainder is not copied into k as-is. The shiftLeft branch builds k from it
            // instead.
            if (NatInt.isZero(temp)) {
               NatInt.shiftLeft(temp, 1, k);
            } else {
               NatInt.copy(k, temp);
            }

            // The domain's curveType chooses prime-field or binary-field multiplication. Any other
            // type throws inside the loop, before r exists.
            if (curveType == EcDomain.PRIME_FIELD) {
               EcPointOps.ladderMul(gxValue, gyValue, curveAValue, curveBValue, k, windowBits, pointX, pointY);
            } else {
               if (curveType != EcDomain.BINARY_FIELD) {
                  throw new CryptographicException("Unsupported field");
               }

               EcPointOps.ladderMulWide(gxValue, gyValue, curveBValue, orderValue, curveAValue, k, windowBits, pointX, pointY);
            }

            // r is the x coordinate of the computed point reduced modulo the prime. A zero result
            // sends control back for a new nonce.
            NatInt.remainder(pointX, primeValue, r);
         } while (NatInt.isZero(r));

         // s is built from the value divide leaves in kInverse, the private value, r and the
         // fitted hash, reduced modulo the prime. The scratch variables pointX and pointY are
         // reused here because the point is no longer needed.
         NatInt.divide(k, primeValue, temp, kInverse);
         NatInt.subMod(privateValue, r, pointY);
         NatInt.mulMod(pointY, hashValue, pointX);
         NatInt.subMod(pointX, kInverse, pointY);
         NatInt.remainder(pointY, primeValue, s);
         // Both values are padded to byteLength, so a mode 0 signature has exactly 2 × byteLength
         // bytes, such as 64 for a 256-bit prime. verifyEcdsa splits raw signatures at exactly
         // that midpoint.
         byte[] rBytes = EcPointOps.toBytes(r, byteLength);
         byte[] sBytes = EcPointOps.toBytes(s, byteLength);
         byte[] signature;
         // Mode 0 joins r and s raw, any other mode encodes them
         if (this.mode == 0) {
            signature = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, signature, 0, rBytes.length);
            System.arraycopy(sBytes, 0, signature, rBytes.length, sBytes.length);
         } else {
            signature = RandomBytes.concat(rBytes, sBytes);
         }

         return signature;
      } else {
         throw new CryptographicException("Bad key material.");
      }
   }

   /**
    * Checks an ECDSA-style signature. It validates the key, splits the signature into r and s,
    * fits the hash as signing does, rejects r or s outside 1..prime-1, then combines u1·G and u2·Q
    * and compares the resulting x coordinate with r.
    */
   private boolean verifyEcdsa(byte[] hash, byte[] signature) throws CryptographicException {
      EcDomain curve = this.params.getDomain();
      this.checkKey();
      ByteArrayPair parts = new ByteArrayPair();
      // Returns true when RandomBytes recognised an encoded signature and filled parts. Otherwise
      // the raw split below fills them.
      boolean isEncoded = RandomBytes.splitSignature(signature, parts);
      if (!isEncoded) {
         // Raw signature: first half is r, the rest is s
         int half = signature.length >> 1;
         int rest = signature.length - half;
         // Only an empty signature reaches this: length 0 gives half 0 and rest 0. It is reported
         // as false rather than thrown. An odd length such as 65 gives r 32 bytes and s 33 bytes.
         if (rest <= 0) {
            return false;
         }

         parts.first = new byte[half];
         parts.second = new byte[rest];
         System.arraycopy(signature, 0, parts.first, 0, half);
         System.arraycopy(signature, half, parts.second, 0, rest);
      }

      byte[] prime = curve.prime;
      byte[] curveA = curve.curveA;
      byte[] curveB = curve.curveB;
      byte[] order = curve.order;
      byte[] gx = curve.gx;
      byte[] gy = curve.gy;
      byte[] publicX = this.params.publicX;
      byte[] publicY = this.params.publicY;
      int windowBits = curve.windowBits;
      int curveType = curve.curveType;
      // Missing curve constants or public coordinates throw. Problems with the signature itself
      // only ever return false.
      if (prime != null && prime.length != 0 && curveA != null && curveA.length != 0 && curveB != null && curveB.length != 0 && order != null && order.length != 0 && gx != null && gx.length != 0 && gy != null && gy.length != 0 && publicX != null && publicX.length != 0 && publicY != null && publicY.length != 0) {
         NatInt hashValue = new NatInt();
         NatInt gxValue = new NatInt();
         NatInt gyValue = new NatInt();
         NatInt curveBValue = new NatInt();
         NatInt orderValue = new NatInt();
         NatInt primeValue = new NatInt();
         NatInt curveAValue = new NatInt();
         NatInt publicXValue = new NatInt();
         NatInt publicYValue = new NatInt();
         NatInt r = new NatInt();
         NatInt s = new NatInt();
         NatInt w = new NatInt();
         NatInt firstX = new NatInt();
         NatInt firstY = new NatInt();
         NatInt secondX = new NatInt();
         NatInt secondY = new NatInt();
         NatInt u1 = new NatInt();
         NatInt u2 = new NatInt();
         NatInt temp = new NatInt();
         NatInt.fromBytes(curveA, 0, curveA.length, curveAValue);
         NatInt.fromBytes(prime, 0, prime.length, primeValue);
         EcDomain.loadConstant(gx, curveAValue, gxValue);
         EcDomain.loadConstant(gy, curveAValue, gyValue);
         EcDomain.loadConstant(curveB, curveAValue, curveBValue);
         EcDomain.loadConstant(order, curveAValue, orderValue);
         // Here the width comes from curveA's bit length, not from the prime as in signEcdsa.
         // Public coordinates longer than this width make the check return false.
         int byteLength = (NatInt.bitLength(curveAValue) + 7) >> 3;
         if (publicX.length <= byteLength && publicY.length <= byteLength) {
            EcDomain.loadConstant(publicX, curveAValue, publicXValue);
            EcDomain.loadConstant(publicY, curveAValue, publicYValue);
            NatInt.fromBytes(hash, 0, hash.length, hashValue);
            NatInt.fromBytes(parts.first, 0, parts.first.length, r);
            NatInt.fromBytes(parts.second, 0, parts.second.length, s);
            // Encoded signatures, and any signature when preHashed is off, keep the leftmost bits
            // of the hash. Only a raw signature with preHashed set reduces the hash modulo the
            // prime, which does not depend on mode as signing does.
            if (isEncoded || !this.preHashed) {
               int excessBits = (hash.length << 3) - NatInt.bitLength(primeValue);
               if (excessBits > 0) {
                  NatInt.shiftRight(hashValue, excessBits);
               }
            } else if (NatInt.isGreaterOrEqual(hashValue, primeValue)) {
               NatInt.remainder(hashValue, primeValue, temp);
               NatInt.copy(hashValue, temp);
            }

            // Both values must lie in 1..prime-1. Zero or oversized values return false before any
            // point arithmetic runs.
            if (!NatInt.isGreaterOrEqual(r, primeValue) && !NatInt.isGreaterOrEqual(s, primeValue) && !NatInt.isZero(r) && !NatInt.isZero(s)) {
               // w comes from dividing s by the prime. u1 is formed from w and the hash, u2 from w
               // and r, and each is reduced modulo the prime.
               NatInt.divide(s, primeValue, temp, w);
               NatInt.subMod(w, hashValue, temp);
               NatInt.remainder(temp, primeValue, u1);
               NatInt.subMod(w, r, temp);
               NatInt.remainder(temp, primeValue, u2);
               if (curveType == EcDomain.PRIME_FIELD) {
                  EcPointOps.ladderMul(gxValue, gyValue, curveAValue, curveBValue, u1, windowBits, firstX, firstY);
                  EcPointOps.ladderMul(publicXValue, publicYValue, curveAValue, curveBValue, u2, windowBits, secondX, secondY);
                  // The sum of u1·G and u2·Q is written into gxValue and gyValue, overwriting the
                  // generator, which is not needed again after this point.
                  EcPointOps.combineSum(firstX, firstY, secondX, secondY, curveAValue, curveBValue, windowBits, gxValue, gyValue);
               } else {
                  if (curveType != EcDomain.BINARY_FIELD) {
                     throw new CryptographicException("Unsupported field");
                  }

                  EcPointOps.ladderMulWide(gxValue, gyValue, curveBValue, orderValue, curveAValue, u1, windowBits, firstX, firstY);
                  EcPointOps.ladderMulWide(publicXValue, publicYValue, curveBValue, orderValue, curveAValue, u2, windowBits, secondX, secondY);
                  EcPointOps.combineSumWide(firstX, firstY, secondX, secondY, curveBValue, curveAValue, windowBits, gxValue, gyValue);
               }

               // An empty x from the combine step is treated as a failed match, not passed on to
               // the comparison.
               if (gxValue.length == 0) {
                  return false;
               } else {
                  // The combined x is reduced modulo the prime and must equal r exactly for the
                  // signature to be accepted.
                  NatInt.remainder(gxValue, primeValue, temp);
                  return NatInt.isEqual(temp, r);
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         throw new CryptographicException("Bad key material.");
      }
   }

   private byte[] deriveTlsKey(EcKeyParameters peer, int kdfType, byte[] label, byte[] seed, byte[] extra) throws CryptographicException {
      // Only kdfType 12 demands a label and a seed. The other derivation types accept null or
      // empty values here.
      if (kdfType == 12) {
         if (label == null || seed == null || seed.length == 0 || label.length == 0) {
            throw new CryptographicException("TLSSeed and TLSLabel must be set.");
         }

         // The TLS path takes a seed of exactly 64 bytes. Any other length throws before the
         // shared secret is computed.
         if (seed.length != 64) {
            throw new CryptographicException("TLSSeed must be 64 bytes long.");
         }

         if (label == null || label.length <= 0) {
            throw new CryptographicException("TLSLabel must be specified.");
         }
      }

      // The key is checked before setPeer, but setPeer then records the peer on params even if the
      // secret computation later fails.
      this.checkKey();
      this.params.setPeer(peer);
      // The own secret comes from params.getSecret, and no cofactor is applied. The curve kind is
      // taken from the peer.
      byte[] secret = computeSharedSecret(this.params.getSecret(), peer, false);
      byte[] derived;
      if (kdfType == 12) {
         // Always produces 48 bytes from the TLS 1.0 PRF over label||seed.
         derived = tlsPrf(secret, label, seed, 48);
      } else if (kdfType == 99) {
         // 99 hands back the shared secret unchanged, with no key derivation applied.
         derived = secret;
      } else {
         derived = RandomBytes.buildKeyBlock(kdfType, label, secret, seed, extra);
      }

      return derived;
   }

   private byte[] deriveDigestKey(EcKeyParameters peer, String hashName, byte[] algorithmId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo, byte[] suppPrivInfo) throws CryptographicException {
      // checkKey and setPeer run before the inputs are checked, so a call rejected for a missing
      // AlgorithmID still leaves the peer recorded.
      this.checkKey();
      this.params.setPeer(peer);
      // AlgorithmID, PartyUInfo and PartyVInfo must be non-empty and are checked in that order.
      // The two supplementary infos may be null or empty.
      if (algorithmId != null && algorithmId.length > 0) {
         if (partyUInfo != null && partyUInfo.length > 0) {
            if (partyVInfo != null && partyVInfo.length > 0) {
               byte[] secret = computeSharedSecret(this.params.getSecret(), peer, false);
               byte[] otherInfo = EcKeyParameters.buildInfo(algorithmId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
               DigestCodec digest = RandomBytes.createDigest(hashName);
               // The requested length is one digest output in bytes. For SHA256, 256/8 = 32 bytes,
               // so hashPrf runs exactly one block.
               return hashPrf(secret, digest, RandomBytes.getDigestSize(digest) / 8, otherInfo);
            } else {
               throw new CryptographicException("PartyVInfo  must be specified.");
            }
         } else {
            throw new CryptographicException("PartyUInfo must be specified.");
         }
      } else {
         throw new CryptographicException("AlgorithmID must be specified.");
      }
   }

   // Counter-mode derivation: hash(counter || secret || otherInfo) per block
   private static byte[] hashPrf(byte[] secret, DigestCodec digest, int outputLength, byte[] otherInfo) throws CryptographicException {
      // getDigestSize is in bits, so dividing by 8 gives the bytes one hash block adds. SHA256
      // gives 32 and SHA512 gives 64.
      int blockLength = RandomBytes.getDigestSize(digest) / 8;
      // Whole blocks only, with a minimum of one. outputLength 64 with 32-byte blocks gives 2
      // blocks at counters 1 and 2.
      int blockCount = outputLength / blockLength;
      if (blockCount < 1) {
         blockCount = 1;
      }

      byte[] output = new byte[outputLength];
      if (otherInfo == null) {
         otherInfo = EMPTY_BYTES;
      }

      for (int counter = 1; counter <= blockCount; ++counter) {
         // Big-endian-style 4-byte counter that starts at 1, as the loop bound shows. It is hashed
         // ahead of the secret in each block.
         byte[] counterBytes = StringUtil2.intToBytes(counter, 4);
         // Reset per block so that each block depends only on its counter, the secret and
         // otherInfo.
         digest.reset();
         digest.updateAt(counterBytes, 0, counterBytes.length, counterBytes, 0);
         digest.updateAt(secret, 0, secret.length, secret, 0);
         digest.updateRange(otherInfo, 0, otherInfo.length);
         // Block n lands at byte offset (n-1)·blockLength. With 32-byte blocks the second block
         // starts at byte 32.
         System.arraycopy(RandomBytes.finishDigest(digest), 0, output, (counter - 1) * blockLength, blockLength);
      }

      return output;
   }

   private static byte[] tlsPrf(byte[] secret, byte[] label, byte[] seed, int outputLength) throws CryptographicException {
      // With a null or empty label the seed alone is fed to the PRF. Otherwise a new array
      // label||seed is built, so the caller's seed is not changed.
      byte[] labelAndSeed = seed;
      if (label != null && label.length > 0) {
         labelAndSeed = new byte[seed.length + label.length];
         System.arraycopy(label, 0, labelAndSeed, 0, label.length);
         System.arraycopy(seed, 0, labelAndSeed, label.length, seed.length);
      }

      return KeyDerivation.tls10Prf(secret, labelAndSeed, outputLength);
   }

   public static byte[] computeSharedSecret(byte[] privateKey, EcKeyParameters peer, boolean applyCofactor) throws CryptographicException {
      // The peer's type picks the routine. X25519 yields 32 bytes and X448 yields 56. Every other
      // curve goes through computePoints and keeps only the x coordinate.
      if (peer.isX25519()) {
         byte[] secret = new byte[32];
         EdwardsCurveMath.x25519Mul(privateKey, peer.publicKey, secret);
         return secret;
      } else if (peer.isX448()) {
         byte[] secret = new byte[56];
         EdwardsCurveMath.x448Mul(privateKey, peer.publicKey, secret);
         return secret;
      } else {
         return computePoints(privateKey, peer, applyCofactor)[0];
      }
   }

   /**
    * Multiplies the peer's public point by scalar on the peer's domain and returns {x, y} as byte
    * arrays. Unlike the signing path, the constants are loaded with plain fromBytes.
    */
   public static byte[][] computePoints(byte[] scalar, EcKeyParameters peer, boolean applyCofactor) throws CryptographicException {
      EcDomain curve = peer.getDomain();
      byte[] publicX = peer.publicX;
      byte[] publicY = peer.publicY;
      byte[] scalarBytes = scalar;
      byte[] prime = curve.prime;
      byte[] curveA = curve.curveA;
      byte[] curveB = curve.curveB;
      byte[] order = curve.order;
      int windowBits = curve.windowBits;
      int curveType = curve.curveType;
      NatInt xValue = new NatInt();
      NatInt yValue = new NatInt();
      NatInt curveBValue = new NatInt();
      NatInt orderValue = new NatInt();
      NatInt primeValue = new NatInt();
      NatInt curveAValue = new NatInt();
      NatInt scalarValue = new NatInt();
      NatInt resultX = new NatInt();
      NatInt resultY = new NatInt();
      NatInt.fromBytes(publicX, 0, publicX.length, xValue);
      NatInt.fromBytes(publicY, 0, publicY.length, yValue);
      NatInt.fromBytes(prime, 0, prime.length, primeValue);
      NatInt.fromBytes(scalarBytes, 0, scalarBytes.length, scalarValue);
      NatInt.fromBytes(curveA, 0, curveA.length, curveAValue);
      NatInt.fromBytes(curveB, 0, curveB.length, curveBValue);
      NatInt.fromBytes(order, 0, order.length, orderValue);
      // With applyCofactor set and squareCount above 1, the scalar is multiplied by its original
      // value squareCount−2 times. squareCount 4 gives two multiplications, and squareCount 2
      // gives none.
      if (applyCofactor && curve.squareCount > 1) {
         NatInt base = new NatInt();
         // Takes a copy of the scalar's starting value, which stays fixed while scalarValue is
         // multiplied in the loop.
         NatInt.copy(base, scalarValue);

         for (int step = 2; step < curve.squareCount; ++step) {
            NatInt.mulMod(scalarValue, base, scalarValue);
         }
      }

      if (curveType == EcDomain.PRIME_FIELD) {
         EcPointOps.ladderMul(xValue, yValue, curveAValue, curveBValue, scalarValue, windowBits, resultX, resultY);
      } else {
         if (curveType != EcDomain.BINARY_FIELD) {
            throw new CryptographicException("Unsupported field");
         }

         EcPointOps.ladderMulWide(xValue, yValue, curveBValue, orderValue, curveAValue, scalarValue, windowBits, resultX, resultY);
      }

      // x is first encoded at resultX.length*4 bytes, which can be wider than the field. It is
      // trimmed to size below.
      byte[] encodedX = EcPointOps.toBytes(resultX, resultX.length * 4);
      // Coordinate width in bytes from the field size, rounded up. For example, 521 bits gives
      // (521+7)>>>3 = 66.
      int coordinateLength = (curve.getFieldBits() + 7) >>> 3;
      byte[][] result = new byte[2][];
      // A wider x keeps only its trailing coordinateLength bytes. A narrower x is returned as
      // encoded, not padded, while y is always encoded at exactly coordinateLength.
      if (encodedX.length > coordinateLength) {
         result[0] = new byte[coordinateLength];
         System.arraycopy(encodedX, encodedX.length - coordinateLength, result[0], 0, coordinateLength);
      } else {
         result[0] = encodedX;
      }

      result[1] = EcPointOps.toBytes(resultY, coordinateLength);
      return result;
   }

   public byte[] signWithContext(byte[] message, boolean preHash, byte[] context) throws CryptographicException {
      // The raw private key and public key must both exist and have equal length: 32 bytes for
      // Ed25519 and 57 for Ed448. Otherwise "Bad key material" is thrown.
      if (this.params.rawPrivateKey != null && this.params.publicKey != null && this.params.rawPrivateKey.length == this.params.publicKey.length) {
         byte[] signature;
         if (this.params.isEd25519()) {
            signature = new byte[64];
            // With preHash the message is passed as an already-computed hash, so it must be
            // exactly 64 bytes. Without preHash, a non-empty context selects the context variant
            // and an empty or null context selects plain Ed25519.
            if (preHash) {
               ed25519PhSign(message, 0, message.length, true, context, this.params.publicKey, this.params.rawPrivateKey, signature);
            } else if (context != null && context.length != 0) {
               ed25519CtxSign(message, 0, message.length, context, this.params.publicKey, this.params.rawPrivateKey, signature);
            } else {
               ed25519Sign(message, 0, message.length, this.params.publicKey, this.params.rawPrivateKey, signature);
            }
         } else {
            // Any key that is neither Ed25519 nor Ed448 is rejected here.
            if (!this.params.isEd448()) {
               throw new CryptographicException("Bad key material.");
            }

            // Ed448 signatures are 114 bytes: 57 for the encoded nonce point, 56 for S and a final
            // byte that is always zero. Non-prehash signing passes the context through, so an
            // empty context is allowed.
            signature = new byte[114];
            if (preHash) {
               ed448PhSign(message, 0, message.length, true, context, this.params.publicKey, this.params.rawPrivateKey, signature);
            } else {
               ed448Sign(message, 0, message.length, context, this.params.publicKey, this.params.rawPrivateKey, signature);
            }
         }

         return signature;
      } else {
         throw new CryptographicException("Bad key material.");
      }
   }

   public boolean verifyWithContext(byte[] message, byte[] signature, boolean preHash, byte[] context) throws CryptographicException {
      // The public key length must match the field length of the key type. Any mismatch, unknown
      // curve type or wrong signature length returns false instead of reaching the routines that
      // would throw.
      if (this.params.publicKey != null && this.params.publicKey.length == this.params.getFieldLength()) {
         if (this.params.isEd25519()) {
            if (signature.length != 64) {
               return false;
            } else if (preHash) {
               return ed25519PhVerify(message, 0, message.length, true, context, this.params.publicKey, signature);
            } else {
               return context != null && context.length != 0 ? ed25519CtxVerify(message, 0, message.length, context, this.params.publicKey, signature) : ed25519Verify(message, 0, message.length, this.params.publicKey, signature);
            }
         } else if (this.params.isEd448()) {
            if (signature.length != 114) {
               return false;
            } else {
               return preHash ? ed448PhVerify(message, 0, message.length, true, context, this.params.publicKey, signature) : ed448Verify(message, 0, message.length, context, this.params.publicKey, signature);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Deterministic Ed25519 signing. The private key is expanded with SHA-512, and the nonce is
    * hashed from the second half of the expansion and the message. R = nonce·B fills bytes 0..31,
    * and S from the challenge, key and nonce fills bytes 32..63.
    */
   private static void ed25519Sign(byte[] message, int offset, int length, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptographicException {
      if (privateKey.length == 32 && publicKey.length == 32) {
         if (signature.length < 64) {
            throw new CryptographicException("Bad signature parameter length");
         } else {
            EdPoint point = new EdPoint();
            DigestCodec digest = RandomBytes.createDigest("SHA512");
            byte[] expandedKey = digest.transform(privateKey, 0, privateKey.length);
            // Clears the low three bits of the first byte, since -8 is ...11111000 in binary.
            expandedKey[0] &= -8;
            // Clears the top bit and sets bit 6 of byte 31, so for example 0xFF becomes 0x7F.
            expandedKey[31] = (byte)(expandedKey[31] & 63 | 64);
            digest.reset();
            // Bytes 32..63 of the expanded key act as the secret nonce prefix and are never part
            // of the scalar.
            digest.updateAt(expandedKey, 32, 32, expandedKey, 32);
            digest.updateRange(message, offset, length);
            byte[] nonce = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(nonce);
            EdwardsCurveMath.scalarBaseMul(point, nonce);
            // R must be written into signature[0..32) before the challenge hash, which reads those
            // bytes back.
            EdwardsCurveMath.encodePoint(signature, point);
            digest.reset();
            digest.updateAt(signature, 0, 32, signature, 0);
            digest.updateAt(publicKey, 0, 32, publicKey, 0);
            digest.updateRange(message, offset, length);
            byte[] challenge = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(challenge);
            // Writes S at offset 32, after R, completing the 64-byte signature.
            EdwardsCurveMath.computeS(signature, 32, challenge, expandedKey, nonce);
         }
      } else {
         throw new CryptographicException("Bad key parameter length");
      }
   }

   private static void ed25519CtxSign(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptographicException {
      if (privateKey.length == 32 && publicKey.length == 32) {
         // This variant requires a context of 1 to 255 bytes. An empty context belongs to plain
         // ed25519Sign instead.
         if (context.length != 0 && context.length <= 255) {
            if (signature.length < 64) {
               throw new CryptographicException("Bad signature parameter length");
            } else {
               EdPoint point = new EdPoint();
               DigestCodec digest = RandomBytes.createDigest("SHA512");
               byte[] expandedKey = digest.computeHash(privateKey);
               expandedKey[0] &= -8;
               expandedKey[31] = (byte)(expandedKey[31] & 63 | 64);
               digest.reset();
               digest.updateAt(DOM2_PREFIX, 0, DOM2_PREFIX.length, DOM2_PREFIX, 0);
               // The length encoding is computed once and fed to both the nonce hash and the
               // challenge hash, which must see identical domain data.
               byte[] contextLength = StringUtil2.encodeLength(context.length);
               digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
               digest.updateAt(context, 0, context.length, context, 0);
               digest.updateAt(expandedKey, 32, 32, expandedKey, 32);
               digest.updateRange(message, offset, length);
               byte[] nonce = RandomBytes.finishDigest(digest);
               EdwardsCurveMath.reduceHash(nonce);
               EdwardsCurveMath.scalarBaseMul(point, nonce);
               EdwardsCurveMath.encodePoint(signature, point);
               digest.reset();
               digest.updateAt(DOM2_PREFIX, 0, DOM2_PREFIX.length, DOM2_PREFIX, 0);
               digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
               digest.updateAt(context, 0, context.length, context, 0);
               digest.updateAt(signature, 0, 32, signature, 0);
               digest.updateAt(publicKey, 0, 32, publicKey, 0);
               digest.updateRange(message, offset, length);
               byte[] challenge = RandomBytes.finishDigest(digest);
               EdwardsCurveMath.reduceHash(challenge);
               EdwardsCurveMath.computeS(signature, 32, challenge, expandedKey, nonce);
            }
         } else {
            throw new CryptographicException("Bad context parameter length");
         }
      } else {
         throw new CryptographicException("Bad key parameter length");
      }
   }

   private static void ed25519PhSign(byte[] message, int offset, int length, Boolean isHashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptographicException {
      if (privateKey.length == 32 && publicKey.length == 32) {
         // Unlike the context variant, an empty context is allowed here. Only contexts over 255
         // bytes are rejected.
         if (context.length > 255) {
            throw new CryptographicException("Bad context parameter length");
         } else if (signature.length < 64) {
            throw new CryptographicException("Bad signature parameter length");
         } else {
            EdPoint point = new EdPoint();
            DigestCodec digest = RandomBytes.createDigest("SHA512");
            byte[] messageHash;
            // A supplied hash must be exactly 64 bytes, the SHA-512 size. Otherwise the message is
            // hashed with the same digest, which is then reset for key expansion.
            if (isHashed) {
               if (length != 64) {
                  throw new CryptographicException("Bad message hash length");
               }

               messageHash = new byte[length];
               System.arraycopy(message, offset, messageHash, 0, length);
            } else {
               messageHash = digest.transform(message, offset, length);
               digest.reset();
            }

            byte[] expandedKey = digest.transform(privateKey, 0, privateKey.length);
            expandedKey[0] &= -8;
            expandedKey[31] = (byte)(expandedKey[31] & 63 | 64);
            digest.reset();
            digest.updateAt(DOM2_PREFIX_PH, 0, DOM2_PREFIX_PH.length, DOM2_PREFIX_PH, 0);
            byte[] contextLength = StringUtil2.encodeLength(context.length);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(expandedKey, 32, 32, expandedKey, 32);
            // The nonce and challenge hash the 64-byte message hash, never the raw message.
            digest.updateRange(messageHash, 0, messageHash.length);
            byte[] nonce = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(nonce);
            EdwardsCurveMath.scalarBaseMul(point, nonce);
            EdwardsCurveMath.encodePoint(signature, point);
            digest.reset();
            digest.updateAt(DOM2_PREFIX_PH, 0, DOM2_PREFIX_PH.length, DOM2_PREFIX_PH, 0);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(signature, 0, 32, signature, 0);
            digest.updateAt(publicKey, 0, 32, publicKey, 0);
            digest.updateRange(messageHash, 0, messageHash.length);
            byte[] challenge = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(challenge);
            EdwardsCurveMath.computeS(signature, 32, challenge, expandedKey, nonce);
         }
      } else {
         throw new CryptographicException("Bad key parameter length");
      }
   }

   /**
    * Checks a plain Ed25519 signature. It recomputes the challenge from R, the public key and the
    * message, then rebuilds a point from the challenge, the public point and S, and requires its
    * encoding to equal R byte for byte.
    */
   private static Boolean ed25519Verify(byte[] message, int offset, int length, byte[] publicKey, byte[] signature) throws CryptographicException {
      if (publicKey.length != 32) {
         throw new CryptographicException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new CryptographicException("Bad signature parameter length");
      } else {
         EdPoint publicPoint = new EdPoint();
         ProjectiveEdPoint checkPoint = new ProjectiveEdPoint();
         DigestCodec digest = RandomBytes.createDigest("SHA512");
         // Any of the top three bits set in the last byte of S (224 = 0xE0) rejects the signature
         // before any hashing.
         if ((signature[63] & 224) != 0) {
            return false;
         } else if (!EdwardsCurveMath.decodePoint(publicPoint, publicKey)) {
            return false;
         } else {
            byte[] sPart = new byte[32];
            System.arraycopy(signature, 32, sPart, 0, 32);
            digest.updateAt(signature, 0, 32, signature, 0);
            digest.updateAt(publicKey, 0, 32, publicKey, 0);
            digest.updateRange(message, offset, length);
            byte[] challenge = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(challenge);
            // checkPoint is built from the challenge, the decoded public point and S. Its 32-byte
            // encoding must reproduce R.
            EdwardsCurveMath.doubleMul(checkPoint, challenge, publicPoint, sPart);
            byte[] encoded = new byte[32];
            EdwardsCurveMath.encodeSet(encoded, checkPoint);

            // Stops at the first differing byte. A match on all 32 bytes of R accepts the
            // signature.
            for (int index = 0; index < 32; ++index) {
               if (encoded[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   private static Boolean ed25519CtxVerify(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws CryptographicException {
      if (publicKey.length != 32) {
         throw new CryptographicException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new CryptographicException("Bad signature parameter length");
      } else if (context.length != 0 && context.length <= 255) {
         EdPoint publicPoint = new EdPoint();
         ProjectiveEdPoint checkPoint = new ProjectiveEdPoint();
         DigestCodec digest = RandomBytes.createDigest("SHA512");
         if ((signature[63] & 224) != 0) {
            return false;
         } else if (!EdwardsCurveMath.decodePoint(publicPoint, publicKey)) {
            return false;
         } else {
            byte[] sPart = new byte[32];
            System.arraycopy(signature, 32, sPart, 0, 32);
            byte[] contextLength = StringUtil2.encodeLength(context.length);
            digest.updateAt(DOM2_PREFIX, 0, DOM2_PREFIX.length, DOM2_PREFIX, 0);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(signature, 0, 32, signature, 0);
            digest.updateAt(publicKey, 0, 32, publicKey, 0);
            digest.updateRange(message, offset, length);
            byte[] challenge = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(challenge);
            EdwardsCurveMath.doubleMul(checkPoint, challenge, publicPoint, sPart);
            byte[] encoded = new byte[32];
            EdwardsCurveMath.encodeSet(encoded, checkPoint);

            for (int index = 0; index < 32; ++index) {
               if (encoded[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         throw new CryptographicException("Bad context parameter length");
      }
   }

   private static Boolean ed25519PhVerify(byte[] message, int offset, int length, Boolean isHashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptographicException {
      if (publicKey.length != 32) {
         throw new CryptographicException("Bad public key parameter length");
      } else if (signature.length != 64) {
         throw new CryptographicException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new CryptographicException("Bad context parameter length");
      } else {
         EdPoint publicPoint = new EdPoint();
         ProjectiveEdPoint checkPoint = new ProjectiveEdPoint();
         // The cheap checks on S and the public key run before the message is hashed.
         if ((signature[63] & 224) != 0) {
            return false;
         } else if (!EdwardsCurveMath.decodePoint(publicPoint, publicKey)) {
            return false;
         } else {
            DigestCodec digest = RandomBytes.createDigest("SHA512");
            byte[] messageHash;
            // As in signing, a supplied hash must be 64 bytes. Otherwise the message is hashed
            // with SHA-512 first.
            if (isHashed) {
               if (length != 64) {
                  throw new CryptographicException("Bad message hash length");
               }

               messageHash = new byte[length];
               System.arraycopy(message, offset, messageHash, 0, length);
            } else {
               messageHash = digest.transform(message, offset, length);
               digest.reset();
            }

            byte[] sPart = new byte[32];
            System.arraycopy(signature, 32, sPart, 0, 32);
            byte[] contextLength = StringUtil2.encodeLength(context.length);
            digest.updateAt(DOM2_PREFIX_PH, 0, DOM2_PREFIX_PH.length, DOM2_PREFIX_PH, 0);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(signature, 0, 32, signature, 0);
            digest.updateAt(publicKey, 0, 32, publicKey, 0);
            digest.updateRange(messageHash, 0, messageHash.length);
            byte[] challenge = RandomBytes.finishDigest(digest);
            EdwardsCurveMath.reduceHash(challenge);
            EdwardsCurveMath.doubleMul(checkPoint, challenge, publicPoint, sPart);
            byte[] encoded = new byte[32];
            EdwardsCurveMath.encodeSet(encoded, checkPoint);

            for (int index = 0; index < 32; ++index) {
               if (encoded[index] != signature[index]) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * Deterministic Ed448 signing with SHAKE256 at a 912-bit (114-byte) output. The key expands
    * into a clamped scalar and a nonce prefix at bytes 57..113, and both hashes start with
    * DOM4_PREFIX, the context length and the context.
    */
   private static void ed448Sign(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptographicException {
      if (privateKey.length == 57 && publicKey.length == 57) {
         if (context.length > 255) {
            throw new CryptographicException("Bad context parameter length");
         } else if (signature.length != 114) {
            throw new CryptographicException("Bad signature parameter length");
         } else {
            FieldElement point = new FieldElement();
            Shake256 digest = new Shake256();
            digest.setBitLength(912);
            byte[] expandedKey = digest.transform(privateKey, 0, 57);
            // Clears the low two bits of byte 0 (252 = 0xFC) and sets the top bit of byte 55.
            expandedKey[0] = (byte)(expandedKey[0] & 252);
            expandedKey[55] = (byte)(expandedKey[55] | 128);
            // The scalar is held as 14 int limbs decoded from the expanded key.
            int[] secretScalar = new int[14];
            EdwardsCurveMath.decodeLimbs(secretScalar, expandedKey);
            digest.reset();
            digest.setBitLength(912);
            digest.updateAt(DOM4_PREFIX, 0, DOM4_PREFIX.length, DOM4_PREFIX, 0);
            byte[] contextLength = StringUtil2.encodeLength(context.length);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            // The second 57 bytes of the 114-byte expansion form the nonce prefix.
            digest.updateAt(expandedKey, 57, 57, expandedKey, 57);
            digest.updateRange(message, offset, length);
            byte[] nonceHash = RandomBytes.finishDigest(digest);
            int[] nonce = new int[14];
            EdwardsCurveMath.loadLimbs(nonce, nonceHash, nonceHash.length);
            EdwardsCurveMath.setFieldElement(point, nonce);
            // The point from the nonce limbs is encoded into bytes 0..56 of signature, which the
            // challenge hash below reads back.
            EdwardsCurveMath.encodeField(signature, point);
            digest.reset();
            digest.setBitLength(912);
            digest.updateAt(DOM4_PREFIX, 0, DOM4_PREFIX.length, DOM4_PREFIX, 0);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(signature, 0, 57, signature, 0);
            digest.updateAt(publicKey, 0, 57, publicKey, 0);
            digest.updateRange(message, offset, length);
            byte[] challengeHash = RandomBytes.finishDigest(digest);
            int[] challenge = new int[14];
            EdwardsCurveMath.loadLimbs(challenge, challengeHash, challengeHash.length);
            // Combines nonce, challenge and secret scalar, leaving the result in nonce, which is
            // then stored as S.
            EdwardsCurveMath.subLimbs(nonce, 14, challenge, 14, secretScalar, 14, -1);
            byte[] sPart = new byte[56];
            EdwardsCurveMath.storeLimbs(sPart, nonce, 56);
            System.arraycopy(sPart, 0, signature, 57, 56);
            // Bytes 57..112 hold S. Byte 113 is forced to zero, which the verify routines require.
            signature[113] = 0;
         }
      } else {
         throw new CryptographicException("Bad key parameter length");
      }
   }

   private static void ed448PhSign(byte[] message, int offset, int length, Boolean isHashed, byte[] context, byte[] publicKey, byte[] privateKey, byte[] signature) throws CryptographicException {
      if (privateKey.length == 57 && publicKey.length == 57) {
         if (context.length > 255) {
            throw new CryptographicException("Bad context parameter length");
         } else if (signature.length != 114) {
            throw new CryptographicException("Bad signature parameter length");
         } else {
            FieldElement point = new FieldElement();
            Shake256 digest = new Shake256();
            byte[] messageHash;
            // A supplied hash must be 64 bytes. Otherwise SHAKE256 is run at 512 bits, which gives
            // the same 64-byte size.
            if (isHashed) {
               if (length != 64) {
                  throw new CryptographicException("Bad message hash length");
               }

               messageHash = new byte[length];
               System.arraycopy(message, offset, messageHash, 0, length);
            } else {
               digest.setBitLength(512);
               messageHash = digest.transform(message, offset, length);
            }

            digest.reset();
            // The prehash step may have set a 512-bit output, so the length is set back to 912
            // bits after the reset.
            digest.setBitLength(912);
            byte[] expandedKey = digest.transform(privateKey, 0, 57);
            expandedKey[0] = (byte)(expandedKey[0] & 252);
            expandedKey[55] = (byte)(expandedKey[55] | 128);
            int[] secretScalar = new int[14];
            EdwardsCurveMath.decodeLimbs(secretScalar, expandedKey);
            digest.reset();
            digest.setBitLength(912);
            digest.updateAt(DOM4_PREFIX_PH, 0, DOM4_PREFIX_PH.length, DOM4_PREFIX_PH, 0);
            byte[] contextLength = StringUtil2.encodeLength(context.length);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(expandedKey, 57, 57, expandedKey, 57);
            digest.updateRange(messageHash, 0, messageHash.length);
            byte[] nonceHash = RandomBytes.finishDigest(digest);
            int[] nonce = new int[14];
            EdwardsCurveMath.loadLimbs(nonce, nonceHash, nonceHash.length);
            EdwardsCurveMath.setFieldElement(point, nonce);
            EdwardsCurveMath.encodeField(signature, point);
            digest.reset();
            digest.setBitLength(912);
            digest.updateAt(DOM4_PREFIX_PH, 0, DOM4_PREFIX_PH.length, DOM4_PREFIX_PH, 0);
            digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
            digest.updateAt(context, 0, context.length, context, 0);
            digest.updateAt(signature, 0, 57, signature, 0);
            digest.updateAt(publicKey, 0, 57, publicKey, 0);
            digest.updateRange(messageHash, 0, messageHash.length);
            byte[] challengeHash = RandomBytes.finishDigest(digest);
            int[] challenge = new int[14];
            EdwardsCurveMath.loadLimbs(challenge, challengeHash, challengeHash.length);
            EdwardsCurveMath.subLimbs(nonce, 14, challenge, 14, secretScalar, 14, -1);
            byte[] sPart = new byte[56];
            EdwardsCurveMath.storeLimbs(sPart, nonce, 56);
            System.arraycopy(sPart, 0, signature, 57, 56);
            signature[113] = 0;
         }
      } else {
         throw new CryptographicException("Bad key parameter length");
      }
   }

   /**
    * Checks a plain Ed448 signature. Byte 113 must be zero, the public key and R must decode, and
    * S must decode to a non-zero limb result. The challenge-scaled public point combined with R is
    * then compared with the state built from S.
    */
   private static Boolean ed448Verify(byte[] message, int offset, int length, byte[] context, byte[] publicKey, byte[] signature) throws CryptographicException {
      if (publicKey.length != 57) {
         throw new CryptographicException("Bad public key parameter length");
      } else if (signature.length != 114) {
         throw new CryptographicException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new CryptographicException("Bad context parameter length");
      } else {
         FieldState leftSide = new FieldState();
         FieldState noncePoint = new FieldState();
         FieldState rightSide = new FieldState();
         CoderState nonceCoder = new CoderState();
         FieldElement publicPoint = new FieldElement();
         FieldElement signaturePoint = new FieldElement();
         if (signature[113] != 0) {
            return false;
         } else if (!EdwardsCurveMath.decodeField(publicPoint, publicKey)) {
            return false;
         } else if (!EdwardsCurveMath.decodeField(signaturePoint, signature)) {
            return false;
         } else {
            byte[] sPart = new byte[57];
            int[] sScalar = new int[14];
            System.arraycopy(signature, 57, sPart, 0, 57);
            // decodeLimbs returning 0 for the S bytes is treated as a rejection.
            if (EdwardsCurveMath.decodeLimbs(sScalar, sPart) == 0) {
               return false;
            } else {
               Shake256 digest = new Shake256();
               digest.setBitLength(912);
               digest.updateAt(DOM4_PREFIX, 0, DOM4_PREFIX.length, DOM4_PREFIX, 0);
               byte[] contextLength = StringUtil2.encodeLength(context.length);
               digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
               digest.updateAt(context, 0, context.length, context, 0);
               digest.updateAt(signature, 0, 57, signature, 0);
               digest.updateAt(publicKey, 0, 57, publicKey, 0);
               digest.updateRange(message, offset, length);
               byte[] challengeHash = RandomBytes.finishDigest(digest);
               int[] challenge = new int[14];
               EdwardsCurveMath.loadLimbs(challenge, challengeHash, challengeHash.length);
               int[] signatureLimbs = new int[14];
               EdwardsCurveMath.decodeLimbs(signatureLimbs, signature);
               // The right side comes from S alone, at 448 bits. The left side is the public point
               // scaled by the challenge, then combined with the nonce point.
               EdwardsCurveMath.setFieldState(rightSide, sScalar, 448);
               EdwardsCurveMath.loadField(leftSide, publicPoint);
               EdwardsCurveMath.applyScalar(leftSide, challenge);
               EdwardsCurveMath.loadField(noncePoint, signaturePoint);
               EdwardsCurveMath.toCoder(nonceCoder, noncePoint);
               EdwardsCurveMath.mulState(leftSide, nonceCoder);
               // Both sides are normalized before comparing, so equal points in different
               // representations still compare equal.
               EdwardsCurveMath.normalize(rightSide);
               EdwardsCurveMath.normalize(leftSide);
               return EdwardsCurveMath.isEqual(leftSide, rightSide);
            }
         }
      }
   }

   /**
    * Prehash form of ed448Verify. The structural checks on the signature and key run first, then
    * the message hash is taken or supplied, and the same side-by-side comparison uses
    * DOM4_PREFIX_PH.
    */
   private static Boolean ed448PhVerify(byte[] message, int offset, int length, Boolean isHashed, byte[] context, byte[] publicKey, byte[] signature) throws CryptographicException {
      if (publicKey.length != 57) {
         throw new CryptographicException("Bad public key parameter length");
      } else if (signature.length != 114) {
         throw new CryptographicException("Bad signature parameter length");
      } else if (context.length > 255) {
         throw new CryptographicException("Bad context parameter length");
      } else {
         FieldState leftSide = new FieldState();
         FieldState noncePoint = new FieldState();
         FieldState rightSide = new FieldState();
         CoderState nonceCoder = new CoderState();
         FieldElement publicPoint = new FieldElement();
         FieldElement signaturePoint = new FieldElement();
         if (signature[113] != 0) {
            return false;
         } else if (!EdwardsCurveMath.decodeField(publicPoint, publicKey)) {
            return false;
         } else if (!EdwardsCurveMath.decodeField(signaturePoint, signature)) {
            return false;
         } else {
            byte[] sPart = new byte[57];
            int[] sScalar = new int[14];
            System.arraycopy(signature, 57, sPart, 0, 57);
            if (EdwardsCurveMath.decodeLimbs(sScalar, sPart) == 0) {
               return false;
            } else {
               Shake256 digest = new Shake256();
               byte[] messageHash;
               if (isHashed) {
                  if (length != 64) {
                     throw new CryptographicException("Bad message hash length");
                  }

                  messageHash = new byte[length];
                  System.arraycopy(message, offset, messageHash, 0, length);
               } else {
                  // Unhashed input is hashed with SHAKE256 at 512 bits, giving 64 bytes to match
                  // the length a supplied hash must have.
                  digest.setBitLength(512);
                  messageHash = digest.transform(message, offset, length);
               }

               digest.reset();
               // After the prehash the output length is set back to 912 bits so that the challenge
               // hash has the normal Ed448 size.
               digest.setBitLength(912);
               digest.updateAt(DOM4_PREFIX_PH, 0, DOM4_PREFIX_PH.length, DOM4_PREFIX_PH, 0);
               byte[] contextLength = StringUtil2.encodeLength(context.length);
               digest.updateAt(contextLength, 0, contextLength.length, contextLength, 0);
               digest.updateAt(context, 0, context.length, context, 0);
               digest.updateAt(signature, 0, 57, signature, 0);
               digest.updateAt(publicKey, 0, 57, publicKey, 0);
               digest.updateRange(messageHash, 0, messageHash.length);
               byte[] challengeHash = RandomBytes.finishDigest(digest);
               int[] challenge = new int[14];
               int[] signatureLimbs = new int[14];
               EdwardsCurveMath.loadLimbs(challenge, challengeHash, challengeHash.length);
               EdwardsCurveMath.decodeLimbs(signatureLimbs, signature);
               EdwardsCurveMath.setFieldState(rightSide, sScalar, 448);
               EdwardsCurveMath.loadField(leftSide, publicPoint);
               EdwardsCurveMath.applyScalar(leftSide, challenge);
               EdwardsCurveMath.loadField(noncePoint, signaturePoint);
               EdwardsCurveMath.toCoder(nonceCoder, noncePoint);
               EdwardsCurveMath.mulState(leftSide, nonceCoder);
               EdwardsCurveMath.normalize(rightSide);
               EdwardsCurveMath.normalize(leftSide);
               return EdwardsCurveMath.isEqual(leftSide, rightSide);
            }
         }
      }
   }
}
