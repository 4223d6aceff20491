package SelveVik;

class DefaultSetting extends BasePacket {
   /**
    * Tag 17 marks this packet type.
    */
   public DefaultSetting() {
      this.setTag(17);
   }
}
