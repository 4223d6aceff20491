/*
 * Computes an HMAC through javax.crypto.Mac. The constructor looks up the algorithm, optionally
 * with a named provider, and setBytes supplies the key. The first update initialises the Mac with
 * that key, and finish returns the tag. The initialized flag links these steps: the key may change
 * only while the flag is false, and finish clears it so a new key can be set before the next
 * message.
 */
package SelveVik;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class HmacDigest extends KeyedDigest {
  	private String algorithm;
  	
  	private boolean initialized;
  	
  	private Mac mac = null;
  	
  	private Key key = null;
  	
  	/**
  	 * An empty provider means the default provider lookup in initialize.
  	 */
  	private String provider = "";
  	
  	public HmacDigest(String algorithm, String provider) throws ProtocolException {
    	this.algorithm = algorithm;
    
    	this.initialized = false;
    	
    	if (!StringUtil.isEmpty(provider)) {
      		this.provider = provider;
    	}
    	
    	// The bit length comes from the suffix of the algorithm name in any case, e.g. "...sha256"
    	// or "HMACSHA256" gives 256. An empty or unknown name gives -1.
    	this.count = hashBitLength(algorithm == null ? null : algorithm.toLowerCase());
    
    	initialize();
  	}

  	@Override
  	public void setBytes(byte[] bytes) throws ProtocolException {
    		// A new key set mid-message would not reach the Mac, which was already initialised
    		// with the previous key.
    		if (this.initialized) {
      			throw new ProtocolException("Cannot set key once hashing has begun.");
    		}
    		this.key = new SecretKeySpec(bytes, this.algorithm);
  	}

  	public void initialize() throws ProtocolException {
    		try {
      			if (this.provider.length() == 0) {
        			this.mac = Mac.getInstance(this.algorithm);
     			} else {
        			this.mac = Mac.getInstance(this.algorithm, this.provider);
      			} 
    		} catch (Exception e) {
      			// Lookup failures, such as an unknown algorithm or provider, surface as
      			// ProtocolException carrying the original message.
      			throw new ProtocolException(e.getMessage());
    		} 
    		this.initialized = false;
  	}
  	
  	public void reset() {
    		// Resets the Mac's running state but leaves the initialized flag as it is, so the next
    		// update does not run init again.
    		this.mac.reset();
  	}
  	
  	@Override
  	protected void update(byte[] data, int offset, int size) throws ProtocolException {
    		// The key is bound at the first update, so setBytes can be called any time after
    		// construction and before data arrives.
    		if (!this.initialized) {
      			this.initialized = true;
      			try {
        			this.mac.init(this.key);
      			} catch (Exception e) {
        			throw new ProtocolException(e.getMessage());
      			} 
    		} 
    	this.mac.update(data, offset, size);
  	}
  
  	@Override
  	protected byte[] finish() throws ProtocolException {
    		// Cleared before doFinal so that a different key may be set for the next message.
    		this.initialized = false;
    		return this.mac.doFinal();
  	}
  
  	private static int hashBitLength(String algID) {
    	if (StringUtil.isEmpty(algID)) {
			return -1;
		} else if (algID.endsWith("sha1")) {
			return 160;
		} else if (algID.endsWith("sha256")) {
			return 256;
		} else if (algID.endsWith("sha224")) {
			return 224;
		} else if (algID.endsWith("sha384")) {
			return 384;
		} else if (algID.endsWith("sha512")) {
			return 512;
		} else if (algID.endsWith("md5")) {
		  return 128;
		} else {
			return -1;
		} 		
	  }
}
