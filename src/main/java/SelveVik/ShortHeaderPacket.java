/*
 * Handles a short-header packet protected with application keys. parseTail writes the flags byte
 * with the current key phase at bit 2, then the keyData bytes, then the sized payload under the
 * client keys. parseHeader reads the flags and 8 keyData bytes and removes header protection. It
 * then chooses server keys by the key phase and any update in progress, and decrypts the rest of
 * the datagram.
 */
package SelveVik;

class ShortHeaderPacket extends QuicPacket {
  	protected byte[] keyData = AbstractStore.EMPTY_BYTES;
  
  	public ShortHeaderPacket() {
    	this.flags = 64;
  	}
  	
  	@Override
  	public int getDataLength() {
    	return 2;
  	}
  	
  	public void setKeyData(byte[] keyData) {
    	this.keyData = keyData;
  	}
  
  	@Override
  	public void parseTail(VarIntBuffer data, TlsEngineSession tls) {
    	int startIndex = data.position();
    	
    	// The key phase goes into bit 2, so phase 1 turns 64 into 68.
    	this.flags = this.flags | tls.getKeyPhase() << 2;
    	data.writeByte(this.flags);
    
    	data.writeBytes(this.keyData);
    	
    	try {
      		tls.deriveAppSecrets();
    	} catch (Exception e) {}
    	
    	writeSizedPayload(data, startIndex, tls.getClientUpdatedKeys());
    	
    	// encodedLength holds the number of bytes handled, counted from startIndex.
    	this.encodedLength = data.position() - startIndex;
  	}
  	
  	@Override
  	public void parseHeader(VarIntBuffer data, TlsEngineSession tls) {
    	int startIndex = data.position();
    
    	this.flags = data.readByte() & 0xFF;
    	this.keyData = data.readBytes(8);
    
    	try {
      		tls.deriveAppSecrets();
    	} catch (Exception e) {
      		throw new ProviderException("Failed to compute app keys: " + ProviderException.describe(e));
    	}
    
    	QuicCryptoState crypto = tls.getServerUpdatedKeys();
    	// The packet number starts at this mark; the payload (packet number, ciphertext, tag) runs to
    	// the end of the datagram, as a short header has no length field.
    	int adIndex = data.mark();
    	try {
      		parseProtectedHeader(data, startIndex, crypto);
    
      		
      		// During an update, packets numbered below the one that started it still use the
      		// previous keys, until the deadline ends the update.
      		if (tls.isKeyUpdating()) {
        		if (System.currentTimeMillis() >= tls.getKeyUpdateDeadline()) {
          			tls.endKeyUpdate();
        		} else {
          			crypto = (this.packetNumber < tls.getKeyUpdatePktNum()) ? tls.getPreviousWriteKeys() : crypto;
        		} 
      		} else if ((this.flags & 0x4) >> 2 != tls.getKeyPhase()) {
        		tls.rotateKeys();
        		tls.startKeyUpdate(this.packetNumber, (this.flags & 0x4) >> 2);
        		crypto = tls.getServerUpdatedKeys();
      		} 
      		
      		// The length runs from the mark to the end of the buffer: with the mark at 20,
      		// position 23 and 50 bytes remaining, it is 53.
      		decryptPayload(data, startIndex, data.position() - adIndex + data.remaining(), crypto);
    	} catch (Exception e) {
      		throw new ProviderException(e);
    	} 
    
    	this.encodedLength = data.position() - startIndex;
  	}
  	
  	@Override
  	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("[APP        ] ");
    
    	sb.append("PkNum(" + this.packetNumber + ") ");
    	sb.append("KeyPhaseBit(" + ((this.flags & 0x4) >> 2) + ")");
    
    	appendFrames(sb);
    	return sb.toString();
  	}
}
