package SelveVik;

/**
 * The byte and text encoding helpers (StringUtil) under the name the codec helpers use.
 */
class ByteEncoding extends StringUtil {
}
