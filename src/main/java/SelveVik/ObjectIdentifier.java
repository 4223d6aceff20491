/*
 * Represents an ASN.1 object identifier, universal tag 6. writeTo hands the dotted oid string to
 * the buffer for encoding. onComplete runs once the content bytes have been read and decodes them
 * into that dotted string.
 */
package SelveVik;

class ObjectIdentifier extends Asn1Object
{
    String oid;

    public ObjectIdentifier()
    {
        expectedTag = 6;
    }

    @Override
    public void writeTo(BerBuffer buffer)
            throws ProviderException
    {
        buffer.writeOidTagged(oid, expectedTag);
    }

    @Override
    protected void onComplete()
    {
        int[] subIds = decodeSubIds();
        oid = toDottedString(subIds);
    }

    private int[] decodeSubIds()
            throws ProviderException
    {
        // Slot 0 is kept free for the first two arcs, so decoding starts at count 1 and can hold
        // at most 254 encoded subidentifiers.
        int maxLen = 255;
        int[] rawOID = new int[maxLen];
        int count = 1;

        if (length == 0)
            throw new ProviderException(446, "Error decoding.");

        int index = 0;
        // Each subidentifier is base-128 with the high bit as a continuation flag. For example,
        // octets 0x86 0x48 give (6 << 7) + 72 = 840.
        for (int i=length; i > 0; )
        {
            int subComponent = 0;

            do
            {
                int octet = content[index++] & 0xFF;

                // If any of the top seven bits are already set, the next shift by 7 would overflow
                // 32 bits, so decoding stops first.
                if ((subComponent & 0xFE000000) != 0)
                    throw new ProviderException(446, "Error decoding: subidentifier too loong.");

                subComponent <<= 7;

                subComponent = subComponent + (octet & ~0x80);

                i--;

                if ((octet & 0x80) == 0)
                    break;
            }
            while (true);

            if (count == maxLen)
                throw new ProviderException(446, "Error decoding: MaxObjID value ("+maxLen+") has been reached.");

            rawOID[count++] = subComponent;
        }

        int decodedOID[] = new int[count];

        System.arraycopy(rawOID, 0, decodedOID, 0, count);

        //the first two subcomponents are encoded into one,
        //so split them back into two subcomponents.
        int secondComponent  = decodedOID[1];

        // The first encoded value packs two arcs as 40·X + Y. For example, 42 splits into 1 and 2,
        // while a value of 80 or more means arc 2, so 85 becomes 2 and 5. The unsigned mask keeps
        // large values on this branch.
        if ((secondComponent & 0xFFFFFFFFL) >= 80)
        {
            decodedOID[0] = 2;
            decodedOID[1] = secondComponent - 80;
        }
        else
        {
            decodedOID[0] = secondComponent / 40;
            decodedOID[1] = secondComponent % 40;
        }

        return decodedOID;
    }

    private static String toDottedString(int[] subIds)
    {
      StringBuffer value = new StringBuffer();

      for (int i = 0; i < subIds.length; i++)
      {
        // Masking with 0xFFFFFFFFL prints each subidentifier as an unsigned number.
        value.append(0xFFFFFFFFL & subIds[i]);

        if (i < subIds.length - 1)
          value.append('.');
      }

      return value.toString();
    }
}
