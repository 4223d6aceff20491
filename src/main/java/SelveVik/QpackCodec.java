/*
 * Encodes and decodes HTTP/3 header lists with QPACK, using a static table plus separate dynamic
 * tables for what this side sends (encoderTable) and what the peer sends (decoderTable).
 * encodeHeaders turns a flat name/value Vector into a field-section prefix followed by field
 * lines, writing any table inserts to a separate instruction buffer. decodeHeaders reverses this
 * and may write a section acknowledgement. processEncoderInstructions applies the peer's inserts
 * to decoderTable, which must happen before field sections that reference those entries are
 * decoded. setLimits supplies the capacities that both directions read.
 */
package SelveVik;

import java.util.Vector;

class QpackCodec {

    // Connection of Quic to use this Qpack
    private Http3Connection connection;

    // huffman encoding
    private boolean useHuffman;

    // Hpack Tables : static, encoder-side-dynamic, decoder-side-dynamic
    private HpackTable staticTable;
    /**
     * Holds the entries this side has inserted, which its outgoing field lines may reference.
     */
    private HpackTable encoderTable;
    private HpackTable decoderTable;

    // local limits apply to decoding, remote limits to encoding
    private long maxTableCapacity;
    private long maxBlockedStreams;
    /**
     * The remote capacity sizes the encoded insert count in encodeHeaders, while the local
     * capacity drives its reconstruction in decodeHeaders and the check in
     * processEncoderInstructions.
     */
    private long remoteMaxTableCapacity;
    private long remoteMaxBlockedStreams;

    public QpackCodec(Http3Connection connection) {
        this.connection = connection;
        this.useHuffman = false;
        this.staticTable = new HpackTable(false);
        this.encoderTable = new HpackTable(true);
        this.decoderTable = new HpackTable(true);
        // With every limit at 0 until setLimits runs, the decoder rejects any nonzero encoded
        // insert count and skips the capacity check.
        this.maxTableCapacity = 0;
        this.maxBlockedStreams = 0;
        this.remoteMaxTableCapacity = 0;
        this.remoteMaxBlockedStreams = 0;
    }

    // Encoding
    public void encodeHeaders(
            Vector headers,                 // headers to send
            BinaryPacketBuffer encoderInstructions, // Change of Qpack table
            BinaryPacketBuffer header               // Encoded header to send
            ) {

        BinaryPacketBuffer instructions = new BinaryPacketBuffer();
        BinaryPacketBuffer field = new BinaryPacketBuffer();
        BinaryPacketBuffer preamble = new BinaryPacketBuffer();

        // The entry count taken before this section's field lines is passed as the base when
        // choosing between normal and post-base dynamic forms.
        long requireInsertCount = encoderTable.getEntryCount();

        // Tracks the largest dynamic index referenced, where 0 selects the all-zero prefix below.
        long prefix = 0;

        // headers alternates name and value, so an odd-length Vector fails on the final get(i +
        // 1).
        for (int i = 0; i < headers.size(); i += 2) {

            String name = ((String) headers.get(i)).toLowerCase(); // Header might get Upper case.
            String value = (String) headers.get(i + 1);

            int index = -1;
            int nameIndex = -1, sNameIndex = -1, dNameIndex = -1;
            int dIndex = -1;

            // Find entries within both tables
            index = staticTable.indexOf(name, value);
            // An exact static match is used first and needs no dynamic-table state.
            if (index >= 0) {
                encodeIndexField(field, true, index, -1);
            } else {
                // The search order is an exact dynamic match, then a static name match, and only
                // if that fails a dynamic name match.
                dIndex = encoderTable.indexOf(name, value);

                if (dIndex < 0) {
                    sNameIndex = staticTable.indexOfName(name);
                    if (sNameIndex < 0) {
                        dNameIndex = encoderTable.indexOfName(name);
                    }

                    // Insert into the dynamic table if indexable
                    if (isIndexable(name, value) && encoderTable.contains(name, value)) {
                        // The insert instruction goes to the instruction buffer rather than the
                        // field section, and the index returned by add becomes dIndex.
                        encodeHeaderField(
                                instructions,  /* instruction buffer */
                                sNameIndex, dNameIndex,
                                name, value, useHuffman);
                        dIndex = encoderTable.add(name, value);
                    }
                }

                // add to output
                if (dIndex >= 0) {
                    if (dIndex > prefix) prefix = dIndex;
                    // A dynamic reference uses requireInsertCount as its base, so an index at or
                    // above it is sent in post-base form.
                    encodeIndexField(field, false, dIndex, requireInsertCount);
                } else {
                    if (dNameIndex >= 0) {
                        encodeNameRefField(field, false, dNameIndex, requireInsertCount, value, useHuffman);
                        if (dNameIndex > prefix) prefix = dNameIndex;
                    } else if (sNameIndex >= 0) {
                        // A static name reference passes -1 as the base because the static flag
                        // alone selects the normal form.
                        encodeNameRefField(field, true, sNameIndex, -1, value, useHuffman);
                    } else {
                        // With no table match, both name and value are sent as literals.
                        encodeLiteralField(field, name, value, useHuffman);
                    }
                }
            }
        }

        // Construct field sections
        if (prefix == 0) {
            // Two zero bytes, meaning Required Insert Count 0 and Delta Base 0 with the sign bit
            // clear.
            encodeInteger(preamble, 0, 0, 8);
            encodeInteger(preamble, 0, 0, 7);
        } else {
            // Example: remote capacity 4096 gives 128 entries and a divisor of 256, so prefix 10
            // encodes 10 / 256 + 1 = 1.
            encodeInteger(
                    preamble,
                    0,
                    (prefix / (2 * (this.remoteMaxTableCapacity / 32))) + 1,
                    8);
            // Sign clear carries requireInsertCount - prefix, and sign 0x80 carries prefix -
            // requireInsertCount - 1; count 5 with prefix 3 gives 2, while count 2 with prefix 3
            // gives the sign and 0.
            if (requireInsertCount >= prefix) {
                encodeInteger(preamble, 0, (requireInsertCount - prefix), 7);
            } else {
                encodeInteger(preamble, 0x80, (prefix - requireInsertCount - 1), 7);
            }
        }

        // Instructions go to their own stream buffer, and the header buffer receives the preamble
        // before the field lines in that order.
        encoderInstructions.write(instructions.toByteArray());
        header.write(preamble.toByteArray());
        header.write(field.toByteArray());

    }


    // Decoding
    public void decodeHeaders(
            byte[] buffer,                 // encoded field section
            Vector headers,                // decoded header data list.
            long streamId,              // streamId to send ACK.
            BinaryPacketBuffer decoderInstructions  // Change of Qpack table
            ) {

        // Wraps the section so the decode helpers advance its position as they read.
        BinaryPacketBuffer data = new BinaryPacketBuffer(buffer);

        long requireInsertCount, encodedInsertCount;
        long totalNumberOfInserts;
        long index, base, prefix;
        long maxentries, fullRange;
        byte signFlag;
        byte flag;
        boolean addtable = false;

        byte bits;
        requireInsertCount = 0;

        encodedInsertCount = QpackCodec.decodeInteger(data, 8);
        // Peeks at the delta-base byte without advancing, so the sign bit is taken before
        // decodeInteger masks it off.
        bits = data.getByte(data.position());

        signFlag = (byte) ((bits & 0x80) >> 7);
        prefix = 0;
        prefix = QpackCodec.decodeInteger(data, 7);

        // Each entry is counted as 32 bytes, so capacity 4096 gives 128 max entries and a full
        // range of 256.
        maxentries = this.maxTableCapacity / 32;
        fullRange = maxentries << 1;

        // Calculate RequireInsertCount
        if (encodedInsertCount == 0) {
            requireInsertCount = 0;
        } else {
            // An encoded count above fullRange is rejected, and with local capacity 0 any nonzero
            // count fails here.
            if (encodedInsertCount > fullRange) {
                throw new ProviderException(512,
                        "Failed to parse RequiredInsertCount");
            }

            // Rebuilds the full count from its wrapped form; with 128 max entries, 10 prior
            // inserts and encoded 11, the total is 138, 138 / 256 = 0, and 0 + 11 - 1 = 10.
            totalNumberOfInserts = this.decoderTable.insertCount + maxentries;
            requireInsertCount = totalNumberOfInserts / fullRange;
            requireInsertCount = (requireInsertCount * fullRange) + encodedInsertCount - 1;

            // A count beyond what could exist is moved back one fullRange, and if it is not above
            // fullRange the section is rejected.
            if (requireInsertCount > totalNumberOfInserts) {
                if (requireInsertCount <= fullRange) {
                    throw new ProviderException(512,
                            "Failed to parse RequiredInsertCount");
                }
                requireInsertCount -= fullRange;
            }

            // Zero is reserved for the unencoded case, so a nonzero encoding that rebuilds to 0 is
            // an error.
            if (requireInsertCount == 0) {
                throw new ProviderException(512,
                        "Failed to parse RequiredInsertCount");
            }
        }

        // Calculate BaseIndex
        if (signFlag == 0) {
            // Sign clear adds the delta, while sign set subtracts the delta and one more, so count
            // 10 with delta 2 gives base 12 or 7.
            base = requireInsertCount + prefix;
        } else {
            base = requireInsertCount - prefix;
            base = base - 1;
        }

        // Decoding Header
        while (data.remaining() > 0) {
            String name = "", value = "";
            byte staticOrNot;
            // Peeks at the line's first byte to pick its representation, and decodeInteger then
            // consumes it.
            flag = data.getByte(data.position());

            // Indexed header field
            if ((flag & 0x80) == 0x80) {
                // Bit 0x40 selects the static table, and the 6-bit value is looked up directly in
                // the chosen table.
                staticOrNot = (flag & 0x40) == 0x40 ? (byte) 1 : (byte) 0;
                index = QpackCodec.decodeInteger(data, 6);
                HeaderField hf = staticOrNot == 1 ? staticTable.getEntry(tableIndex(index)) : decoderTable.getEntry(tableIndex(index));
                name = hf.getName();
                value = hf.getValue();
                if (staticOrNot == 0) {
                    // addtable records that the section referenced the dynamic table, and it is
                    // checked after the loop.
                    addtable = true;
                }
            }
            //Indexed Field Line With Post-Base Index
            else if ((flag & 0xF0) == 0x10) {
                // Post-base form, where the 4-bit value is added to base before the lookup.
                index = QpackCodec.decodeInteger(data, 4);
                index += base;
                HeaderField hf = decoderTable.getEntry(tableIndex(index));
                name = hf.getName();
                value = hf.getValue();
                addtable = true;
            }
            // Literal Header Field With Name Reference
            else if ((flag & 0xC0) == 0x40) {
                // Bit 0x10 selects the static table for the name, and the value literal follows
                // with a 7-bit length prefix.
                staticOrNot = (flag & 0x10) == 0x10 ? (byte) 1 : (byte) 0;

                index = QpackCodec.decodeInteger(data, 4);
                name = staticOrNot == 1 ? staticTable.getEntry(tableIndex(index)).getName() : decoderTable.getEntry(tableIndex(index)).getName();

                value = decodeString(data, 7);

                if (staticOrNot == 0) {
                    addtable = true;
                }
            }
            // Literal Field Line With Post-Base Name Reference
            else if ((flag & 0xF0) == 0x00) {
                //this is post-base
                index = QpackCodec.decodeInteger(data, 3);
                // The 3-bit post-base name index is offset by base, in the same way as the indexed
                // post-base form.
                index += base;
                name = decoderTable.getEntry(tableIndex(index)).getName();
                value = decodeString(data, 7);
                addtable = true;
            }
            // Literal Header Field With Literal Name
            else if ((flag & 0xE0) == 0x20) {
                // The literal name has a 3-bit length prefix, so its Huffman bit is 0x08 of the
                // first byte.
                name = decodeString(data, 3);
                value = decodeString(data, 7);
            } else {
                // Any leading bit pattern not matched above stops decoding with an exception, and
                // lines already added stay in headers.
                throw new ProviderException(514, "Invalid field line representation: " + flag);
            }
            // Names and values are appended alternately, which is the layout encodeHeaders reads.
            headers.add(name);
            headers.add(value);

        } // End of while


        // An acknowledgement with flag 0x80 and the stream id in a 7-bit prefix is written only
        // when the count is nonzero and no line set addtable.
        if (!addtable && requireInsertCount > 0) {
            flag = (byte) 0x80;
            QpackCodec.encodeInteger(decoderInstructions, (int) flag, streamId, 7);
            connection.log(3,"[Decoder Instruction]: Section Acknowledgement","Info");
        }
    }

    /*
     * Called by connection or handler.
     */
    // Set limits
    public void setLimits(boolean local,long maxTableCapacity, long maxBlockedStreams) {
        // local sets the limits this side enforces when decoding, and otherwise the peer's limits
        // used for encoding are set.
        if ( local ) {
            this.maxTableCapacity = maxTableCapacity;
            this.maxBlockedStreams = maxBlockedStreams;
        } else {
            this.remoteMaxTableCapacity = maxTableCapacity;
            this.remoteMaxBlockedStreams = maxBlockedStreams;
        }
    }

    // Applies received encoder instructions to the decoder-side dynamic table
    // and writes the resulting decoder instructions.
    public void processEncoderInstructions(VarIntBuffer encoderInstructions, BinaryPacketBuffer decoderInstructions) {

        long index;            // Used for direction(s), duplicate
        long atcount;            // Used for atadd, valcount

        String name, value;
        // The growth in entry count over this batch becomes the Insert Count Increment.
        long beforeEntryCount = decoderTable.getEntryCount();

        while (encoderInstructions.remaining() > 0) {

            // Branches are chosen by distinct leading bits: 001 sets capacity, 1 inserts by name
            // reference, 01 inserts a literal name, and 000 duplicates.
            byte flag = encoderInstructions.getByte(encoderInstructions.position());
            // Set dynamic table capacity
            if ((flag & 0xE0) == 0x20) {
                atcount = decodeInteger(encoderInstructions, 5);
                // The check runs only when a local maximum is set, so capacity 0 skips it.
                if (atcount > this.maxTableCapacity && this.maxTableCapacity > 0) {
                    throw new ProviderException(513,
                            "Dynamic Table Capacity(" + atcount + ") exceeds the Max Table Capacity(" + this.maxTableCapacity +
                                    ")");
                }
                connection.log(3,"[Encoder Instruction]: Set Dynamic Table Capacity: "+decoderTable.getLimit()+" -> "+atcount,"Info");
                decoderTable.setLimit(atcount);
            }
            // Insert with name reference (atd=1 static or atd=0 dynamic)
            else if ((flag & 0x80) == 0x80) {

                // Bit 0x40 selects the static table as the source of the name.
                byte atd = (flag & 0x40) == 0x40 ? (byte) 1 : (byte) 0;
                index = QpackCodec.decodeInteger(encoderInstructions, 6);
                name = atd == 1 ? this.staticTable.getEntry(tableIndex(index)).getName() : decoderTable.getEntry(tableIndex(index)).getName();
                value = decodeString(encoderInstructions, 7);
                decoderTable.add(name, value);
                connection.log(3,"[Encoder Instruction]: Insert With Name Reference: "+name+":"+value,"Info");
            }
            // Insert with literal name
            else if ((flag & 0xC0) == 0x40) {

                // The literal name uses a 5-bit length prefix, which leaves bit 0x20 as its
                // Huffman flag.
                name = decodeString(encoderInstructions, 5);
                value = decodeString(encoderInstructions, 7);
                decoderTable.add(name, value);
                connection.log(3,"[Encoder Instruction]: Insert With Literal Name: "+name+":"+value,"Info");
            }
            // Duplicate
            else if ((flag & 0xE0) == 0x00) {
                index = QpackCodec.decodeInteger(encoderInstructions, 5);
                // Re-inserts an existing entry's name and value as a new entry.
                HeaderField ch = decoderTable.getEntry(tableIndex(index));
                decoderTable.add(ch.getName(), ch.getValue());
                connection.log(3,"[Encoder Instruction]: Duplicate: "+ch.getName()+":"+ch.getValue(),"Info");
            } else {
                // An unknown instruction aborts the batch, but entries added earlier in this call
                // stay in the table.
                throw new ProviderException(513, "Unknown Encoder instruction: " + flag);
            }
        }

        // Drops the bytes consumed by the loop before the buffer is rewound.
        encoderInstructions.removeBytes(0, encoderInstructions.position());

        // Start to send decoder instructions

        encoderInstructions.rewind();
        decoderInstructions.reset();

        atcount = 0;
        // Difference of entryCount
        if (decoderTable.getEntryCount() > beforeEntryCount) {
            // Example: 3 entries before and 5 after writes an increment of 2 with a 6-bit prefix
            // and no flag.
            atcount = (decoderTable.getEntryCount() - beforeEntryCount);
            QpackCodec.encodeInteger(decoderInstructions, 0, atcount, 6);
            connection.log(3,"[Decoder Instruction]: Insert Count Increment: "+atcount,"Info");
        }

    }

    // Skip RecvEncoderInstruction
    public void skipInstructions(VarIntBuffer instructions) {
    }


    /*
     *    Utility : define indexable.
     */
    // No field is inserted into the dynamic table.
    private boolean isIndexable(String name, String value) {
        return false;
    }

    /*
     * Encoder instruction inserting a field into the dynamic table.
     * nindex, index : name index in the static and dynamic table, -1 if it does not exist
     */
    private void encodeHeaderField(
            BinaryPacketBuffer itst,
            int nindex, int index,   /* indexes in static, dynamic table */
            String name, String value, boolean useHuffman) {

        byte flag;
        byte[] round;

        // With neither index available, 0x40 is ORed into the name's first byte, whose length
        // prefix is 5 bits, and the value follows.
        if (nindex < 0 && index < 0) {
            // insert with literal name
            flag = 0x40;
            round = this.encodeString(name, 5, useHuffman);
            round[0] = (byte) (round[0] | flag);
            itst.write(round);
            round = this.encodeString(value, 7, useHuffman);
            itst.write(round);
        }
        // insert with name reference
        else {
            flag = (byte) 0x80;
            // 0x40 marks a static name, and the static index is used whenever it exists.
            if (nindex >= 0) {
                flag = (byte) (flag | 0x40);
            }
            QpackCodec.encodeInteger(itst, flag, nindex >= 0 ? nindex : index, 6);

            round = this.encodeString(value, 7, useHuffman);
            itst.write(round);
        }

    }


    /*
     * Indexed field line; dynamic entries at or after base use the post-base form.
     */
    private void encodeIndexField(
            BinaryPacketBuffer itst,
            boolean staticTable,
            int index,
            long base) {
        byte flag;

        // Static entries and dynamic entries below base use the 6-bit form, and others are sent
        // relative to base, so base 4 with index 6 writes 0x10 and the value 2.
        if (staticTable || index < base) {
            // encode indexed-header-field
            flag = (byte) 0x80;
            if (staticTable) {
                flag = (byte) (flag | 0x40);
            }
            QpackCodec.encodeInteger(itst, flag, index, 6);
        } else {
            // post-base index
            flag = (byte) 0x10;
            QpackCodec.encodeInteger(itst, flag, (index - base), 4);
        }
    }


    /*
     * Literal Header Field With Name Reference
     */
    private void encodeNameRefField(
            BinaryPacketBuffer itst,
            boolean staticTable,
            int index,
            long base, String value, boolean useHuffman) {
        byte flag;

        // Static names or names below base use 0x40 with 0x10 as the static bit, and others use
        // the 3-bit form relative to base.
        if (staticTable || index < base) {
            // name from table
            flag = (byte) 0x40;
            if (staticTable) {
                flag = (byte) (flag | 0x10);
            }
            QpackCodec.encodeInteger(itst, flag, index, 4);
        } else {
            // Literal Field Line With Post-Base Name Reference
            flag = (byte) 0x08;
            QpackCodec.encodeInteger(itst, flag, (index - base), 3);
        }
        byte[] round = this.encodeString(value, 7, useHuffman);
        itst.write(round);
    }


    /*
     * Literal Header Field With Literal Name
     */
    private void encodeLiteralField(
            BinaryPacketBuffer itst,
            String name, String value, boolean useHuffman) {
        byte[] round;

        // 0x20 marks a literal name, and the name's Huffman bit sits at 0x08 because its length
        // prefix is 3 bits.
        byte flag = (byte) 0x20;
        round = this.encodeString(name, 3, useHuffman);
        round[0] = (byte) (round[0] | flag);
        itst.write(round);
        round = this.encodeString(value, 7, useHuffman);
        itst.write(round);
    }

    private byte[] encodeString(String string, int prefix, boolean useHuffman) {
        byte[] round;
        byte huffmanFlag;
        BinaryPacketBuffer buffer = new BinaryPacketBuffer();

        if (useHuffman) {
            round = HuffmanCodec.encode(string);
            // The Huffman flag is the bit just above the length prefix, for example 0x80 for
            // prefix 7.
            huffmanFlag = (byte) (1 << prefix);
            QpackCodec.encodeInteger(buffer, huffmanFlag, round.length, prefix);
            buffer.writeBytes(round, 0, round.length);
        } else {
            QpackCodec.encodeInteger(buffer, 0, string.length(), prefix);
            round = StringUtil.toBytes(string);
            buffer.write(round);
        }
        return buffer.toByteArray();
    }

    private String decodeString(BinaryPacketBuffer itst, int prefix) {
        byte flag;
        byte huffmanFlag;
        boolean huffman;
        long prefn;
        String string;

        flag = itst.getByte(itst.position());
        huffmanFlag = (byte) (1 << prefix);
        // Reads the Huffman bit from the peeked byte before decodeInteger consumes it.
        huffman = (flag & huffmanFlag) == 0 ? false : true;
        prefn = QpackCodec.decodeInteger(itst, prefix);
        // A length past the end of the buffer is rejected before any bytes are read.
        if (prefn < 0 || prefn > itst.remaining()) {
            throw new ProviderException(512, "Invalid string length: " + prefn);
        }
        byte[] round = itst.readBytes((int)prefn);
        if (huffman) {
            string = HuffmanCodec.decode(round);
        } else {
            string = StringUtil.fromBytes(round);
        }
        return string;
    }


    /**
     * prefix is the number of low bits free in the first byte, and flag is ORed in afterwards, so
     * flag must use only bits above the prefix.
     */
    private static void encodeInteger(BinaryPacketBuffer itst, int flag, long value, int prefix) {
        int cindex = itst.position();
        int flagMask = 1 << prefix;
        int nbits = flagMask - 1;

        // With prefix 5 (nbits 31), 10 fits in one byte, while 300 writes 31, then 269 % 128 + 128
        // = 141, then 269 / 128 = 2.
        if (value < nbits) {
            // the value fit within the prefix bits: we're done.
            itst.writeByte((byte) (value & 0xff));

        } else {
            // The value is too large to fit within the prefix: write it in octets
            itst.writeByte((byte) (nbits & 0xff));
            value -= nbits;

            while (value >= 128) {
                itst.writeByte((byte) ((value % 128) + 128 & 0xff));
                value = value / 128;
            }
            itst.writeByte((byte) (value & 0xff));
        }
        // Applies the flag bits to the first byte written by this call, located through the
        // position saved at the start.
        itst.setByte(cindex, (byte) (itst.getByte(cindex) | flag));
    }

    // Decodes a prefixed integer
    private static long decodeInteger(BinaryPacketBuffer itst, int prefix) {

        int flagMask = (1 << prefix);
        int nbits = flagMask - 1;
        // Masks off the flag bits, and a value below the all-ones prefix is complete in one byte.
        long v = itst.readByte() & 0xff & nbits;

        if (v < nbits) {
            return v;
        }

        long value = v;
        long pad;
        int next;
        int padIndex = 0;

        // Each continuation byte adds 7 bits, low groups first, while its top bit is set, so bytes
        // 31, 141, 2 with prefix 5 give 31 + 13 + 256 = 300; a tenth continuation byte or a
        // negative sum is rejected.
        do {
            if (padIndex > 56) {
                throw new ProviderException(512, "Integer value too large");
            }
            next = (itst.readByte() & 0xff);
            pad = ((long) (next & 0x7f)) << padIndex;
            value = value + pad;
            if (value < 0) {
                throw new ProviderException(512, "Integer value too large");
            }
            padIndex += 7;
        } while ((next & 0x80) == 0x80);
        return value;
    }

    private static int tableIndex(long index) {
        // Rejects negative values and values beyond int range so the cast cannot wrap.
        if (index < 0 || index > Integer.MAX_VALUE) {
            throw new ProviderException(512, "Invalid table index: " + index);
        }
        return (int) index;
    }

}
