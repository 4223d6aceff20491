package SelveVik;

/**
 * Base64Decoder converts Base64 encoded data back into byte arrays.
 * <p/>
 *
 */

class Base64Decoder {

    /**
     * Maps ASCII codes 0 to 127 to their 6-bit Base64 value. -1 marks bytes skipped during
     * decoding, and 99 marks the '=' padding.
     */
    private static final byte[] decodeTable = new byte[128];

    private static final int tableLength;

    static {
        // Bytes at or above this length, and negative bytes, are skipped by decode without a table
        // lookup.
        tableLength = decodeTable.length;
        int index = 0;

        //                NUL,SOH,STX,ETX,EOT,ENQ,ACK,BEL
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                 BS, HT, LF, VT, FF, CR, SO, SI
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                DLE,DC1,DC2,DC3,DC4,NAK,SYN,ETB
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                CAN, EM,SUB,ESC, FS, GS, RS, US
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                                , !, ", #, $, %, &, '
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                                (, ), *, +, ,, -, ., /
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = 62; /* + */
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = 63; /* / */
        //                                0, 1, 2, 3, 4, 5, 6, 7
        decodeTable[index++] = 52; /* 0 */
        decodeTable[index++] = 53; /* 1 */
        decodeTable[index++] = 54; /* 2 */
        decodeTable[index++] = 55; /* 3 */
        decodeTable[index++] = 56; /* 4 */
        decodeTable[index++] = 57; /* 5 */
        decodeTable[index++] = 58; /* 6 */
        decodeTable[index++] = 59; /* 7 */
        //                                8, 9, :, ;, <, =, >, ?
        decodeTable[index++] = 60; /* 8 */
        decodeTable[index++] = 61; /* 9 */
        decodeTable[index++] = -1; /* : */
        decodeTable[index++] = -1; /* ; */
        decodeTable[index++] = -1; /* < */
        // 99 lies outside 0 to 63, so decode can tell padding apart from a real symbol.
        decodeTable[index++] = 99; /* = */  // Use special NULL value
        decodeTable[index++] = -1; /* > */
        decodeTable[index++] = -1; /* ? */
        //                                @, A, B, C, D, E, F, G
        decodeTable[index++] = -1;
        decodeTable[index++] = 0;  /* A */
        decodeTable[index++] = 1;  /* B */
        decodeTable[index++] = 2;  /* C */
        decodeTable[index++] = 3;  /* D */
        decodeTable[index++] = 4;  /* E */
        decodeTable[index++] = 5;  /* F */
        decodeTable[index++] = 6;  /* G */
        //                                H, I, J, K, L, M, N, O
        decodeTable[index++] = 7;  /* H */
        decodeTable[index++] = 8;  /* I */
        decodeTable[index++] = 9;  /* J */
        decodeTable[index++] = 10; /* K */
        decodeTable[index++] = 11; /* L */
        decodeTable[index++] = 12; /* M */
        decodeTable[index++] = 13; /* N */
        decodeTable[index++] = 14; /* O */
        //                                P, Q, R, S, T, U, V, W
        decodeTable[index++] = 15; /* P */
        decodeTable[index++] = 16; /* Q */
        decodeTable[index++] = 17; /* R */
        decodeTable[index++] = 18; /* S */
        decodeTable[index++] = 19; /* T */
        decodeTable[index++] = 20; /* U */
        decodeTable[index++] = 21; /* V */
        decodeTable[index++] = 22; /* W */
        //                                X, Y, Z, [, \, ], ^, _
        decodeTable[index++] = 23; /* X */
        decodeTable[index++] = 24; /* Y */
        decodeTable[index++] = 25; /* Z */
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        decodeTable[index++] = -1;
        //                                 `, a, b, c, d, e, f, g
        decodeTable[index++] = -1;
        decodeTable[index++] = 26; /* a */
        decodeTable[index++] = 27; /* b */
        decodeTable[index++] = 28; /* c */
        decodeTable[index++] = 29; /* d */
        decodeTable[index++] = 30; /* e */
        decodeTable[index++] = 31; /* f */
        decodeTable[index++] = 32; /* g */
        //                                h, i, j, k, l, m, n, o
        decodeTable[index++] = 33; /* h */
        decodeTable[index++] = 34; /* i */
        decodeTable[index++] = 35; /* j */
        decodeTable[index++] = 36; /* k */
        decodeTable[index++] = 37; /* l */
        decodeTable[index++] = 38; /* m */
        decodeTable[index++] = 39; /* n */
        decodeTable[index++] = 40; /* o */
        //                                p, q, r, s, t, u, v, w
        decodeTable[index++] = 41; /* p */
        decodeTable[index++] = 42; /* q */
        decodeTable[index++] = 43; /* r */
        decodeTable[index++] = 44; /* s */
        decodeTable[index++] = 45; /* t */
        decodeTable[index++] = 46; /* u */
        decodeTable[index++] = 47; /* v */
        decodeTable[index++] = 48; /* w */
        //                                x, y, z, {, |, }, ~,
        decodeTable[index++] = 49; /* x */
        decodeTable[index++] = 50; /* y */
        decodeTable[index++] = 51; /* z */
    }

    //
    // The buffer to be decoded
    //
    private byte[] buffer = new byte[4];

    //
    // The number of bytes in the buffer
    //
    private int bufferPos = 0;

    //
    // Create a decoder
    //
    public Base64Decoder() {
    }

    //
    // Decode the given data which is assumed to contain base64-encoded information plus possibly other bytes
    // which should be ignored
    //
    public byte[] decode(byte[] data, int offset, int length) {

        // The end index is exclusive; offset and length are not checked apart from normal array
        // access.
        int end = length + offset;

        ByteBuilder result = new ByteBuilder();

        int inputPos = offset;

        while (inputPos < end) {
            // Collects four valid symbols and skips every other byte, so line breaks and
            // whitespace inside the input are ignored.
            while ((bufferPos < 4) && (inputPos < end)) {
                if ((data[inputPos] >= 0) && (data[inputPos] < tableLength) && (decodeTable[data[inputPos]] >= 0)) {
                    buffer[bufferPos++] = decodeTable[data[inputPos]];
                }

                inputPos++;
            }

            // An incomplete last group is not emitted, and bufferPos is not reset. Its symbols
            // stay buffered and are completed by the next decode call, so one instance holds state
            // between calls.
            if (bufferPos < 4) break;

            // '=' only in the fourth slot gives 2 bytes, '=' in the third and fourth gives 1, and
            // no padding gives 3. For example "TWE=" is 19, 22, 4 and pad: (19<<2 | 22>>>4) = 0x4D
            // and (22<<4 | 4>>>2) & 0xFF = 0x61.
            switch (buffer[3] == 99 ? (buffer[2] == 99 ? 1 : 2) : 3) {
                case 1:
                    // The mask keeps only the low 8 bits, because the left shift leaves higher
                    // bits set.
                    result.appendByte((byte) (((buffer[0] << 2 | (buffer[1] >>> 4)) & 0xFF))); // 1 byte
                    break;
                case 2:
                    result.appendByte((byte) (((buffer[0] << 2 | (buffer[1] >>> 4)) & 0xFF))); // 1 byte
                    result.appendByte((byte) (((buffer[1] << 4 | (buffer[2] >>> 2)) & 0xFF))); // 1 byte
                    break;
                case 3:
                    result.appendByte((byte) (((buffer[0] << 2 | (buffer[1] >>> 4)) & 0xFF))); // 1 byte
                    result.appendByte((byte) (((buffer[1] << 4 | (buffer[2] >>> 2)) & 0xFF))); // 1 byte
                    result.appendByte((byte) (((buffer[2] << 6 | buffer[3]) & 0xFF))); // 1 byte
                    break;
            }

            // Clears the buffer so the next four symbols start a new group.
            bufferPos = 0;
        }

        return result.toBytes();
    }
}
