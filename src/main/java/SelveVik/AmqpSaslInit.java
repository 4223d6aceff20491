package SelveVik;

/**
 * Described type with descriptor 65 and type code 192; fields go in child slots 0 to 2.
 */
class AmqpSaslInit extends AmqpValue {

    public AmqpSaslInit() {
        setDescriptor(ofULong(65L));
        setTypeCode(192);
    }
  
    public void unescapeJson(String channelName) {
      // Slot 0 holds the channel name as a symbol, whatever the method name says.
      setChild(ofSymbol(channelName), 0);
    }

    public void bytesToFloat(byte[] bytes) {
      setChild(ofBinary(bytes), 1);
    }
  
    public void writeName(String filter) {
      setChild(ofString(filter), 2);
    }
}
