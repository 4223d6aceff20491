/*
 * Decodes in steps: decode can be called again with more bytes, and the reader, state and disabled
 * fields carry progress between calls until done is set. Content bytes go to the flusher if one
 * was given, otherwise into this object's own content. writeTo emits an indefinite-length
 * constructed header when no content was collected.
 */
package SelveVik;

/**
 * Decodes BER octet string data, in primitive or constructed form.
 */
class Asn1StreamDecoder extends ByteArrayWriter {

    /**
     * When non-null, receives every decoded content chunk in place of appendContent.
     */
    ByteRangeWriter flusher = null;
    /**
     * 0 reads the first tag, 1 enters a [0] wrapper, 2 walks its children, 3 walks a constructed
     * octet string, and 4 handles an untagged octet string.
     */
    private int state = 0;
    /**
     * Set when decoding began at an octet string rather than a [0] wrapper, so closing the
     * constructed string in state 3 ends decoding instead of going back to state 2.
     */
    private boolean disabled = false;
    private AsnParser reader = null;

    public Asn1StreamDecoder() {
        super();
        expectedTag = 4;
    }

    public Asn1StreamDecoder(ByteRangeWriter flusher) {
        super();
        expectedTag = 4;
        this.flusher = flusher;
    }

    @Override
    public void writeTo(BerBuffer writer) throws ProviderException {

        // Example: with expectedTag 4, the tag number is 0x20 | 4 = 0x24, the constructed form of
        // an octet string, written with indefinite length.
        if (content.length == 0) {
            BerBuffer b = new BerBuffer();
            b.setDefiniteLength(false);
            b.setTagNo(0x20 | expectedTag);
            writer.append(b.buildResult());
        } else {
            super.writeTo(writer);
        }
    }

    @Override
    public int decode(byte[] b, int offset) throws ProviderException {
        // Once done, later calls consume nothing and return the offset as given.
        if (done) {
            return offset;
        }

        // The parser is kept between calls; setData points it at the next buffer, so its position
        // within the element tree carries over.
        if (reader == null) {
            reader = new AsnParser(b, offset);
        } else {
            reader.setData(b, offset);
        }

        int tag;
        byte[] buffer;

        while (reader.isComplete()) {
            switch (state) {
                case 0: // initial
                    tag = reader.getTag();
                    // 0xA0 is context tag [0] in constructed form. The octet-string test below
                    // matches both 0x04 and 0x24, and 0x80 is [0] in primitive form, whose content
                    // is taken whole.
                    if (tag == 0xA0) // constructed
                    {
                        state = 1;
                        break;
                    }
                    if ((tag & 0x0F) == 4) // octet string
                    {
                        state = 4;
                        disabled = true;
                        break;
                    }
                    if (tag == (0x80)) // primitive
                    {
                        buffer = reader.readContentBytes();
                        // A null buffer returns early with state untouched, so the next call
                        // resumes at this same step; the same holds in every state below.
                        if (buffer == null) {
                            return reader.getPosition();
                        }
                        if (flusher != null) {
                            flusher.writeBytes(buffer, 0, buffer.length);
                        } else {
                            appendContent(buffer, 0, buffer.length);
                        }
                        done = true;
                        return reader.getPosition();
                    }
                    // Any other first tag is rejected.
                    throw new ProviderException(446, "invalid Data");
                case 1: // expect sequence(of octet strings / constructed)
                    tag = reader.getTag();
                    reader.beginElement(tag);
                    state = 2;
                    break;
                case 2:
                    if (reader.hasMoreChildren()) {
                        tag = reader.getTag();
                        // A constructed child holds octet-string segments and is walked in state
                        // 3; a primitive child's content is passed on directly.
                        if ((tag & 0x20) == 0x20) // constructed
                        {
                            reader.beginElement(tag);
                            state = 3;
                            break;
                        }
                        buffer = reader.readContentBytes();
                        if (buffer == null) {
                            return reader.getPosition();
                        }
                        if (flusher != null) {
                            flusher.writeBytes(buffer, 0, buffer.length);
                        } else {
                            appendContent(buffer, 0, buffer.length);
                        }
                    } else {
                        reader.endElement();
                        done = true;
                        return reader.getPosition();
                    }
                    break;
                case 3:
                    if (reader.hasMoreChildren()) {
                        // Segments inside a constructed string must be primitive; a deeper
                        // constructed level is rejected.
                        if ((reader.getTag() & 0x20) == 0x20) // constructed
                        {
                            throw new ProviderException(446, "Failed to ASN.1 decode Data");
                        }
                        buffer = reader.readContentBytes();
                        if (buffer == null) {
                            return reader.getPosition();
                        }
                        if (flusher != null) {
                            flusher.writeBytes(buffer, 0, buffer.length);
                        } else {
                            appendContent(buffer, 0, buffer.length);
                        }
                    } else {
                        reader.endElement();
                        // Example: first tag 0x24 with two primitive segments goes through states
                        // 0, 4 and 3, delivers both segments and finishes here because disabled
                        // was set.
                        if (disabled) {
                            done = true;
                            return reader.getPosition();
                        }
                        state = 2;
                    }
                    break;
                case 4: // expect octet strings
                    tag = reader.getTag();
                    // if constructed
                    if ((tag & 0x20) == 0x20) {
                        // A constructed octet string is entered and its segments are read in state
                        // 3; a primitive one is delivered in one piece and ends decoding.
                        reader.beginElement(tag);
                        state = 3;
                        break;
                    }
                    buffer = reader.readContentBytes();
                    if (buffer == null) {
                        return reader.getPosition();
                    }
                    if (flusher != null) {
                        flusher.writeBytes(buffer, 0, buffer.length);
                    } else {
                        appendContent(buffer, 0, buffer.length);
                    }
                    done = true;
                    return reader.getPosition();
            }
        }

        return reader.getPosition();
    }
}
