package SelveVik;

import java.util.Locale;

/**
 * Collects text built from java.util.Formatter patterns, one appendFormat call at a time (the
 * directory listing lines of the FTP server).
 */
class FormattedBuffer {

    private final StringBuilder text = new StringBuilder();

    /** Appends the pattern filled with args; the root locale keeps the output independent of the host. */
    FormattedBuffer appendFormat(String pattern, Object... args) {
        this.text.append(String.format(Locale.ROOT, pattern, args));
        return this;
    }

    /**
     * A hex dump: 16 bytes a line as offset, hex bytes and their printable ASCII ("." for others).
     */
    FormattedBuffer appendHexDump(byte[] data) {
        for (int line = 0; line < data.length; line += 16) {
            this.text.append(String.format(Locale.ROOT, "%08X  ", line));
            StringBuilder ascii = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    int b = data[i] & 0xFF;
                    this.text.append(String.format(Locale.ROOT, "%02X ", b));
                    ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    this.text.append("   ");
                }
            }
            this.text.append(' ').append(ascii).append("\r\n");
        }
        return this;
    }

    String getText() {
        return this.text.toString();
    }
}
