/*
 * Builds an AmqpValue preset with a fixed ulong descriptor and type code.
 */
package SelveVik;

class AmqpHeader extends AmqpValue
{
   public AmqpHeader()
   {
      setDescriptor(this.ofULong(0x70L));
      setTypeCode(192);
   }
}
