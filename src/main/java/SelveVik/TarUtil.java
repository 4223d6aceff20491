package SelveVik;

/**
 * Helpers for the fixed-width fields of a tar header (POSIX ustar).
 */
final class TarUtil {

    private TarUtil() {
    }

    /**
     * Writes octal digits into a numeric field: right-aligned, padded with '0' on the left and
     * ended with NUL, so "644" in an 8-byte field gives "0000644\0". Digits that do not fit lose
     * their leading ones.
     */
    static void copyField(byte[] digits, byte[] field) {
        int width = field.length - 1;
        int n = Math.min(digits.length, width);
        for (int i = 0; i < width - n; i++) {
            field[i] = '0';
        }
        System.arraycopy(digits, digits.length - n, field, width - n, n);
        field[width] = 0;
    }
}
