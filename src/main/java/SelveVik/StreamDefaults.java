package SelveVik;

/**
 * Secret-key packet fixed to tag 7 at construction.
 */
class StreamDefaults extends SecretKeyPacket
  {
    public StreamDefaults()
      {
        setTag(7);
      }
  }
