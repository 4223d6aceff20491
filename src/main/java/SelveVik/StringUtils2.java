package SelveVik;

/**
 * The EDI text helpers (TextUtil) under the name the EDI classes use.
 */
class StringUtils2 extends TextUtil {
}
