/*
 * A frame that holds an encoded header field section: the bytes are stored through storeData,
 * getEncoded returns them as they are, and toString prints their length and hex form.
 */
package SelveVik;

class Http3Headers extends Http3Frame {

  public Http3Headers() {
    this.sequence = 1L;
  }

  public byte[] getEncoded() {
    return data;
  }

  public void setEncoded(byte[] encoded) {
    storeData(encoded);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Gives text such as "[Http3.Headers] Length(3), EncodedFieldSection(...)" with the hex of the
    // bytes; data must be set first because its length is read.
    sb.append(new StringBuilder().append("[Http3.Headers] ").append(new StringBuilder().append("Length(").append(data.length).append("), ").toString()).append(new StringBuilder().append("EncodedFieldSection(").append(StringUtil.toHex(data)).append(")").toString()).toString());
    return sb.toString();
  }

}
