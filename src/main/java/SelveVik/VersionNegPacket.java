/*
 * Carries a list of 32-bit version numbers after the base routing fields: parseHeader reads them,
 * parseTail writes them and toString lists them in hex. versions stays null until parseHeader sets
 * it, and both parseTail and toString read it.
 */
package SelveVik;

class VersionNegPacket extends RoutingPacket
{

    private long versions[] = null;


    public VersionNegPacket()
    {
    }


    public long[] getVersions()
    {
        return versions;
    }

    @Override
    public void parseTail(VarIntBuffer msg, TlsEngineSession sess)
    {
        super.writeFields(msg);

        for (int i = 0; i < versions.length; ++i)
        {
            msg.writeUnsignedInt(versions[i]);
        }

        encodedLength = msg.position();
    }

    @Override
    public void parseHeader(VarIntBuffer msg, TlsEngineSession sess)
    {
        super.readFields(msg);

        // Every whole 4-byte group left is one version: 10 remaining bytes give 2 versions and
        // leave 2 bytes unread.
        versions = new long[msg.remaining() / 4];
        for (int i = 0; i < versions.length; ++i)
        {
            // The mask keeps values with the top bit set positive in the long.
            versions[i] = msg.readInt() & 0xFFFFFFFFL;
        }

        encodedLength = msg.position();
    }

    @Override
    public String toString()
    {
        StringBuilder sbfr = new StringBuilder();
        sbfr.append("[VERSION_NEG] ");
        super.appendDescription(sbfr);

        sbfr.append(", ");
        sbfr.append("SupportedVers(");
        for (int i = 0; i < versions.length; ++i)
        {
            sbfr.append((i > 0) ? ", " : "");
            sbfr.append(StringUtil.toHex(versions[i], 4));
        }
        sbfr.append(")");

        return sbfr.toString();
    }

}
