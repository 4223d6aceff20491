/*
 * Keeps an ordered list of attribute sets and converts it between three forms: an encoded element
 * (tag 48 unless another is passed), display text built by format, and text read back by parse.
 * Each row is an AttributeTypeAndValueSet whose items hold an oid, a text value and an encoded
 * value. The static helpers chain these steps: toBytes runs parse then writeTo, and formatBytes
 * runs readFrom then format.
 */
package SelveVik;

import java.util.Vector;

class AttributeList {
    /**
     * readFrom, parse, writeTo and format all keep row order, while equals ignores it. readFrom
     * and parse append to the rows already here rather than replacing them.
     */
    public Vector<AttributeTypeAndValueSet> rows;

    public AttributeList() {
        this.rows = new Vector<AttributeTypeAndValueSet>();
    }

    public void readFrom(final AsnParser packet) {
        this.readFrom(packet, 48);
    }

    public void readFrom(final AsnParser packet, final int usertag) {
        packet.beginElement(usertag);
        while (packet.hasMoreChildren()) {
            final AttributeTypeAndValueSet attr = new AttributeTypeAndValueSet();
            attr.readFrom(packet);
            this.rows.add(attr);
        }
        packet.endElement();
    }

    public void writeTo(final DerWriter packet) {
        this.writeTo(packet, 48);
    }

    public void writeTo(final DerWriter packet, final int usertag) {
        packet.beginElement(usertag);
        for (int i = 0; i < this.rows.size(); ++i) {
            final AttributeTypeAndValueSet attr = this.rows.get(i);
            attr.writeTo(packet);
        }
        packet.endElement();
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof AttributeList)) {
            return false;
        }
        final AttributeList other = (AttributeList) object;
        final int count = this.rows.size();
        if (other.rows.size() != count) {
            return false;
        }
        for (int i = 0; i < count; ++i) {
            final AttributeTypeAndValueSet item = this.rows.get(i);
            boolean found = false;
            for (int j = 0; j < count; ++j) {
                final AttributeTypeAndValueSet other_item = other.rows.get(j);
                if (item.equals(other_item)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return this.format(false, false);
    }

    /**
     * Each row becomes its items joined by single spaces as name=value. The name is what
     * AsnDecoder.getOidName gives for the oid, or the raw oid when that is null. An unnamed
     * attribute shows '#' plus its encoded value only when dumpUnknownAttributeValue is set. Rows
     * are joined with ', ', and insertAtHead puts each later row in front, so rows A then B give
     * 'A, B' normally and 'B, A' with insertAtHead.
     */
    public String format(final boolean dumpUnknownAttributeValue, final boolean insertAtHead) {
        String result = "";
        for (int i = 0; i < this.rows.size(); ++i) {
            final AttributeTypeAndValueSet rdn = this.rows.get(i);
            String entry = "";
            for (int j = 0; j < rdn.items.size(); ++j) {
                final AttributeTypeAndValue attr = rdn.items.get(j);
                String name = attr.oid;
                String value = "";
                boolean isKnown = false;
                if (AsnDecoder.getOidName(name) != null) {
                    name = AsnDecoder.getOidName(name);
                    isKnown = true;
                }
                if (isKnown || !dumpUnknownAttributeValue) {
                    value = attr.value;
                } else {
                    value = "#" + StringUtil.encodeValue(attr.encodedValue);
                }
                entry = entry + ((entry.length() > 0) ? " " : "") + name + "=" + value;
            }
            if (insertAtHead) {
                result = entry + ((result.length() > 0) ? ", " : "") + result;
            } else {
                result = result + ((result.length() > 0) ? ", " : "") + entry;
            }
        }
        return result;
    }

    /**
     * Walks the text one character at a time in two modes. In name mode spaces are dropped and '='
     * switches to value mode. In value mode every character is kept, including spaces and double
     * quotes, and a comma outside quotes ends the pair, which becomes its own one-item row. 'CN=
     * a, O="x,y"' gives CN=' a' and O='"x,y"', while text that ends in name mode, as in 'CN=a,OU',
     * adds no row for OU.
     */
    public void parse(final String value) {
        StringBuffer attrname = new StringBuffer();
        StringBuffer attrvalue = new StringBuffer();
        boolean in_attrname = true;
        boolean in_quote = false;
        boolean newrdn = false;
        for (int pos = 0; pos < value.length(); ++pos) {
            final char ch = value.charAt(pos);
            if (in_attrname) {
                if (ch == '=') {
                    in_attrname = false;
                } else if (ch != ' ') {
                    attrname.append(ch);
                }
            } else {
                if (in_quote) {
                    if (ch == '\"') {
                        in_quote = false;
                        attrvalue.append(ch);
                    } else {
                        attrvalue.append(ch);
                    }
                } else if (ch == '\"') {
                    in_quote = true;
                    attrvalue.append(ch);
                } else if (ch == ',') {
                    in_attrname = true;
                    newrdn = true;
                } else {
                    attrvalue.append(ch);
                }
                if (pos == value.length() - 1) {
                    newrdn = true;
                }
                if (!newrdn) {
                    continue;
                }
                newrdn = false;
                final AttributeTypeAndValueSet lml = new AttributeTypeAndValueSet();
                final AttributeTypeAndValue item = new AttributeTypeAndValue();
                item.oid = attrname.toString();
                item.value = attrvalue.toString();
                lml.items.add(item);
                this.rows.add(lml);
                attrname = new StringBuffer();
                attrvalue = new StringBuffer();
            }
        }
    }

    public static byte[] toBytes(final String value) {
        final AttributeList object = new AttributeList();
        object.parse(value);
        final DerWriter packet = new DerWriter();
        object.writeTo(packet, 48);
        return packet.toBytes();
    }

    public static String formatBytes(final byte[] data, final boolean showEncodedValues, final boolean newrdnsFirst) {
        final AttributeList object = new AttributeList();
        object.readFrom(new AsnParser(data));
        return object.format(showEncodedValues, newrdnsFirst);
    }

    /** Reads a Name (sequence of relative distinguished names) and gives its text form. */
    public static String readNameString(final AsnParser packet) {
        final AttributeList name = new AttributeList();
        name.readFrom(packet);
        return name.toString();
    }
}
