package SelveVik;

import java.nio.charset.Charset;

/**
 * Defines the character set used or preferred by an entity.
 */
public interface CharsetSpec {
    /**
     * Return the charset to be used.
     */
    Charset getCharset();

    /**
     * True if this encoding is defined as binary.
     */
    boolean isBinary();
}
