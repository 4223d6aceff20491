/*
 * Builds an AMQP described value (descriptor 65, type code 192) whose children 0, 1 and 2 hold the
 * mechanism symbol, initial response and hostname.
 */
package SelveVik;

class AmqpSaslInit extends AmqpValue {

    public AmqpSaslInit() {
        setDescriptor(ofULong(65L));
        setTypeCode(192);
    }
  
    public void setMechanism(String mechanism) {
      setChild(ofSymbol(mechanism), 0);
    }

    public void setInitialResponse(byte[] bytes) {
      setChild(ofBinary(bytes), 1);
    }
  
    public void setHostname(String hostname) {
      setChild(ofString(hostname), 2);
    }
}
