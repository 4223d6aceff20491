/*
 * Secret key packet whose constructor sets packet tag 7.
 */
package SelveVik;

class SecretSubkeyPacket extends SecretKeyPacket
  {
    public SecretSubkeyPacket()
      {
        setTag(7);
      }
  }
