/*
 * Builds encoded or decoded byte arrays and appends them to a TextBuffer. Most converters
 * configure their own AuthBuffer for a single conversion, so no state is shared between calls.
 * Each one sets either plain data or encoded data plus a format code. It then calls convert(1) and
 * reads the encoded data, or calls convert(2) and reads the plain data. The TextBuffer writers
 * swallow conversion errors and append whatever the buffer holds, while encodeBytes and
 * decodeBytes let those errors reach the caller. Encoding selector 0 skips AuthBuffer and returns
 * a copy of the range.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that move bytes between a TextBuffer and the AuthBuffer / ByteEncoding
 * converters, plus small lookups.
 */
public class CodecUtil {
    /**
     * Appends whatever CryptoFacade.randomBytes(value) returns; value is passed straight through
     * as that call's argument.
     */
    public static void writeEncodedInt(TextBuffer output, int value) {
        output.appendBytes(CryptoFacade.randomBytes(value));
    }

    /**
     * Throws code 501 naming the feature whenever the shared CryptoConfigBase.fipsCompliantApi
     * flag is set, and otherwise returns silently, so call it before starting the feature's work.
     */
    public static void requireNotFips(String feature) {
        if (CryptoConfigBase.fipsCompliantApi) {
            throw new ProviderException(501, feature + " is not supported in FIPS mode.");
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Codes outside 0 through 8 fall through to an empty result instead of throwing.
     */
    public static String hashAlgorithmName(int algorithm) {
        switch (algorithm) {
            case 0: {
                return "SHA1";
            }
            case 6: {
                return "MD2";
            }
            case 1: {
                return "SHA224";
            }
            case 2: {
                return "SHA256";
            }
            case 3: {
                return "SHA384";
            }
            case 4: {
                return "SHA512";
            }
            case 5: {
                return "RIPEMD160";
            }
            case 7: {
                return "MD5";
            }
            case 8: {
                return "MD5SHA1";
            }
        }
        return "";
    }

    public static void writeEncodedBytes(byte[] data, int length, TextBuffer output) {
        // Replaces the output's contents rather than appending, using the text form of the first
        // length bytes encoded with ByteEncoding format 8.
        output.assign(ByteEncoding.toText(ByteEncoding.encodeRange(8, data, 0, length)));
    }

    /**
     * ASCII-only test: any character outside a-z, A-Z and 0-9, such as an accented letter, returns
     * false.
     */
    public static boolean isAlphanumeric(char c) {
        if (c >= 'a' && c <= 'z') {
            return true;
        }
        if (c >= 'A' && c <= 'Z') {
            return true;
        }
        return c >= '0' && c <= '9';
    }

    public static void writeHexDecoded(String hex, TextBuffer output) {
        // Odd-length input is ignored and leaves the output unchanged; otherwise the string's
        // bytes are decoded with format 8 and appended.
        if (hex.length() % 2 != 0) {
            return;
        }
        output.appendBytes(ByteEncoding.decode(8, ByteEncoding.encodeString(hex)));
    }

    /**
     * Requires an even length and only 0-9, a-f or A-F: "0aF3" passes, "abc" fails on length, and
     * "0g" fails on the g.
     */
    public static boolean isHexString(String value) {
        if (value.length() % 2 != 0) {
            return false;
        }
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            char c = value.charAt(i);
            boolean valid = c >= 'a' && c <= 'f' ? true : c >= 'A' && c <= 'F' ? true : c >= '0' && c <= '9';
            if (valid) continue;
            return false;
        }
        return true;
    }

    public static void writeDeflated(byte[] data, int offset, int length, TextBuffer output) {
        AuthBuffer authBuffer = new AuthBuffer(null, new Object());
        // Validation and strict checking are switched off here, whereas decodeBytes turns strict
        // on.
        authBuffer.setValidate(false);
        authBuffer.setStrict(false);
        authBuffer.setEncodedData(data, offset, length);
        authBuffer.setFormat(14);
        try {
            // Mode 2 turns the encoded data set above into plain data, which is read back below.
            authBuffer.convert(2);
        }
        catch (ProviderException providerException) {
            // conversion errors are ignored; whatever was decoded is written
        }
        output.appendBytes(authBuffer.getPlainData());
    }

    /**
     * Converts the text with ByteEncoding.encodeString, then encodes all of its bytes with format
     * 14 and appends the result.
     */
    public static void writeEncodedString(String text, TextBuffer output) {
        byte[] data = ByteEncoding.encodeString(text);
        CodecUtil.writeEncodedWithFormat(data, 0, data.length, 14, output);
    }

    /**
     * Sets plain data and the caller's format, converts with mode 1 and appends the encoded bytes;
     * validate and strict keep the AuthBuffer defaults.
     */
    public static void writeEncodedWithFormat(byte[] data, int offset, int length, int format, TextBuffer output) {
        AuthBuffer authBuffer = new AuthBuffer(null, new Object());
        authBuffer.setPlainData(data, offset, length);
        authBuffer.setFormat(format);
        try {
            authBuffer.convert(1);
        }
        catch (ProviderException providerException) {
            // conversion errors are ignored; whatever was encoded is written
        }
        output.appendBytes(authBuffer.getEncodedData());
    }

    /**
     * Maps the public encoding selector to an AuthBuffer format code: 1 stays 1, 2 becomes 8, 3
     * becomes 14, and anything else gives -1 so callers can reject it.
     */
    private static int encodingFormatCode(int encoding) {
        if (encoding == 1) {
            return 1;
        }
        if (encoding == 2) {
            return 8;
        }
        if (encoding == 3) {
            return 14;
        }
        return -1;
    }

    /**
     * Selector 0 returns a copy of the range. Other selectors encode through AuthBuffer, and any
     * ProviderException from convert propagates; for example, encoding 2 uses format 8.
     */
    public static byte[] encodeBytes(int encoding, byte[] data, int offset, int length) {
        if (encoding == 0) {
            return ByteEncoding.copyRange(data, offset, length);
        }
        int format = CodecUtil.encodingFormatCode(encoding);
        if (format == -1) {
            throw new ProviderException(500, "Unsupported encoding format.");
        }
        AuthBuffer authBuffer = new AuthBuffer(null, new Object());
        authBuffer.setPlainData(data, offset, length);
        authBuffer.setFormat(format);
        authBuffer.convert(1);
        return authBuffer.getEncodedData();
    }

    public static byte[] decodeBytes(int encoding, byte[] data, int offset, int length) {
        if (encoding == 0) {
            return ByteEncoding.copyRange(data, offset, length);
        }
        int format = CodecUtil.encodingFormatCode(encoding);
        if (format == -1) {
            throw new ProviderException(500, "Unsupported encoding format.");
        }
        AuthBuffer authBuffer = new AuthBuffer(null, new Object());
        // Strict checking is enabled only on this decoding path; writeDeflated leaves it off.
        authBuffer.setStrict(true);
        authBuffer.setEncodedData(data, offset, length);
        authBuffer.setFormat(format);
        authBuffer.convert(2);
        return authBuffer.getPlainData();
    }

    /**
     * java.io.File.length gives 0 for a missing file, so 0 does not tell an empty file from an
     * absent one; use fileExists for that.
     */
    public static long fileLength(String path) {
        return new File(path).length();
    }

    public static void copyStreamInto(InputStream inputStream, TextBuffer output) throws ProviderException {
        // Uses a 256 KiB chunk buffer, which is reused for every read; the stream is not closed
        // here.
        byte[] buffer = new byte[262144];
        try {
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                // Passes the byte count so that only the filled part of the reused buffer is
                // written.
                output.write(buffer, read);
            }
        }
        catch (IOException iOException) {
            // Rewraps the IOException as code 104; bytes already written stay in the output.
            throw new ProviderException(104, "An I/O exception has occurred: " + ProviderException.describe(iOException));
        }
    }
}
