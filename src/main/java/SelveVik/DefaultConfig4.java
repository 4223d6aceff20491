package SelveVik;

/**
 * Descriptor 0x70 and type code 192 set by the constructor.
 */
class DefaultConfig4 extends AmqpValue
{
   public DefaultConfig4()
   {
      setDescriptor(this.ofULong(0x70L));
      setTypeCode(192);
   }
}
