/*
 * Builds and reads a packet on top of MqttPacket. The header constructor parses an incoming
 * packet: it reads the label and, when QoS is above 0, a packet id. The other constructor writes
 * the flags, label and id for sending, and keeps the body aside until toBytes appends it. Property
 * names and values are held as two parallel lists. Entries named "UserProperty" hold "key:value"
 * strings, which extractProperties splits and replaceUserProperties rewrites. getPayloadBody
 * re-reads the buffer and skips the label, id and properties to reach the body.
 */
package SelveVik;

/**
 * Packet carrying a topic label, a payload and user properties
 */
public class ConfigurableMessage extends MqttPacket
{
  private String label;
  /**
   * Set to 6 or 5 by the reading constructor, to -1 by the sending one, and changed later through
   * setPhase.
   */
  private int phase;
  private long timestamp;
  /**
   * Body written after the header and any properties; empty unless the sending constructor
   * supplies one.
   */
  private byte[] defaultPayload = CryptoConfigBase.EMPTY_BYTES;
  private boolean hasUserProperties = false;
  private StringList propertyNames = new StringList();
  private StringList propertyValues = new StringList();


  public ConfigurableMessage(byte[] header)
  {
     super(header);

     label = super.readString();

     if(getQos() > 0)
     {
       super.setPacketId(super.readUnsignedShort());
     }

     // QoS 2 starts at phase 6, while QoS 0 and 1 start at 5.
     phase = getQos() == 2 ? 6 : 5;
  }

  public ConfigurableMessage(boolean isDup, int qos, boolean retain, String label, int packetIdentifier, byte[] body)
  {
     super(3);

     // The dup flag is kept only for QoS 1 or 2; at QoS 0 isDup is dropped.
     boolean flags = qos != 0 && isDup;

     super.setDup(flags);
     super.setQos(qos);
     super.setRetain(retain);
     super.writeString(label);

     // The id is written only when QoS is above 0, which matches the reading constructor, which
     // reads it only then.
     if(qos > 0)
     {
        super.writeShort(packetIdentifier);
     }

     // The body is not written yet; toBytes writes it after any properties.
     defaultPayload = body;

     super.setPacketId(packetIdentifier);

     this.label = label;
     this.phase = -1;
  }


  public String getLabel()
  {
     return(label);
  }

  public int getPhase()
  {
     return(phase);
  }

  // duplicate flag
  public boolean isEnabled()
  {
     return(isDup());
  }

  public boolean isHidden()
  {
     return(isRetain());
  }

  public long getTimestamp()
  {
     return(timestamp);
  }

  public void extractProperties(StringList keys, StringList values)
  {
     keys.clear();
     values.clear();

     for(int i=0; i < propertyNames.size(); i++)
     {
       if(StringUtil2.equalsNullSafe(propertyNames.get(i),"UserProperty"))
       {
          // "a:b" gives key "a" and value "b"; a value without a colon gives an empty value, and
          // missing parts become "".
          String[] parts = split(propertyValues.get(i),":");
          keys.add( (parts.length > 0) ? parts[0] : "");
          values.add( (parts.length > 1) ? parts[1] : "");
       }
     }
  }

  // The user properties as name and value lists, under the name the client reads them with.
  public void getUserProperties(StringList keys, StringList values)
  {
     extractProperties(keys, values);
  }

  public byte[] getPayloadBody()
  {
     reserveHeader();
     // The body length is what is left after the rest is subtracted. Example: remaining length 20,
     // a 5-byte label and QoS 1 give 20 - 7 - 2 = 11, minus any property bytes.
     int contentLen = getRemainingLength();
     int topicLen = super.readUnsignedShort();

     super.readBytes(topicLen);
     contentLen -= (2 + topicLen);

     if(getQos() > 0)
     {
        super.readUnsignedShort();
        contentLen -= 2;
     }

     if(hasUserProperties)
     {
        // The start is taken before readRemainingLength, so the bytes of the property length
        // prefix are subtracted along with the properties.
        int previousStart = super.getBufferLength();
        super.readBytes(super.readRemainingLength());
        int propertyBytes = super.getBufferLength() - previousStart;
        contentLen -= propertyBytes;
     }

     byte[] slice = super.readBytes(contentLen);
     return(slice);
  }

  public void setPhase(int phase)
  {
     this.phase = phase;
     this.timestamp = System.currentTimeMillis();
  }

  public void setHasUserProperties(boolean hasProperties)
  {
     this.hasUserProperties = hasProperties;
  }

  public void setProperties(StringList properties, StringList property2)
  {
    this.propertyNames.clear();
    this.propertyValues.clear();

    if(properties == null || property2 == null)
    {
        return;
    }

    // property2 must be at least as long as properties; extra entries in property2 are ignored.
    for(int i = 0; i < properties.size(); i++)
    {
       propertyNames.add(properties.get(i));
       propertyValues.add(property2.get(i));
    }
  }

  public void replaceUserProperties(StringList properties, StringList property2)
  {
     // The loop runs backwards so that removing an entry does not shift entries that have not been
     // checked yet.
     for(int i = propertyNames.size() - 1; i >= 0; i--)
     {
       if(StringUtil2.equalsNullSafe(propertyNames.get(i),"UserProperty"))
       {
          propertyNames.removeAt(i);
          propertyValues.removeAt(i);
       }
     }

     for(int i = 0; i < properties.size(); i++)
     {
       // Each pair is stored in the "key:value" form that extractProperties splits again.
       propertyNames.add("UserProperty");
       propertyValues.add( properties.get(i) + ":" + property2.get(i));
     }
  }



  @Override
  public byte[] toBytes()
  {
     // The payload is added only while the remaining length is negative. Properties, when flagged,
     // go in before the body.
     if(getRemainingLength() < 0)
     {
        if(hasUserProperties)
        {
           BinaryPacketBuffer temp = new BinaryPacketBuffer();
           Mqtt5Client.writeProperties(temp, propertyNames, propertyValues);
           byte[] properties = temp.toByteArray();
           super.writePayload(properties);
        }

        super.writePayload(defaultPayload);
     }

     return super.toBytes();
  }

}
