/*
 * A BasePacket that only sets its tag to 17 when constructed.
 */
package SelveVik;

class UserAttributePacket extends BasePacket {
   public UserAttributePacket() {
      this.setTag(17);
   }
}
