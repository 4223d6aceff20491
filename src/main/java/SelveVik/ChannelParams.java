/*
 * SSH channel that also carries a name, a type and a value, each with a length stored separately;
 * no method here derives a length from its string or checks that the two agree. Name and type can
 * only be set here, while value and its length can also be read back.
 */
package SelveVik;

public class ChannelParams extends SshChannel {
    private String m_name = "";
    private int m_nameLength = 0;
    private String m_type = "";
    private int m_typeLength = 0;
    private String m_value = "";
    private int m_valueLength = 0;

    ChannelParams(SshTransport transport, String SshType, String term) {
        super(transport, SshType, term);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every clone call fails with error 702, so no copy of a channel is ever returned.
        throw new ProviderException(702, "Clone is not supported by SSHRTChannel.");
    }

    public void setName(String a_Name) {
        this.m_name = a_Name;
    }

    public void setNameLength(int a_NameLen) {
        this.m_nameLength = a_NameLen;
    }

    public void setType(String a_Type) {
        this.m_type = a_Type;
    }

    public void setTypeLength(int a_TypeLen) {
        this.m_typeLength = a_TypeLen;
    }

    public String getValue() {
        return this.m_value;
    }

    public void setValue(String a_Value) {
        this.m_value = a_Value;
    }

    public int getValueLength() {
        return this.m_valueLength;
    }

    public void setValueLength(int a_ValueLen) {
        this.m_valueLength = a_ValueLen;
    }
}
