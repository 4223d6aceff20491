/*
 * Converts between text and values with pluggable converters. decode and decodeFallback parse text
 * with the main or the fallback converter, passing both stored parameters, and encode formats a
 * value back to text.
 */
package SelveVik;

class TextCodec {
    private final DatabaseValueConverter encoder;
    private final DatabaseValueConverter fallbackDecoder;
    private final DatabaseValueConverter decoder;
    private final int firstParam;
    private final int secondParam;

    public TextCodec(DatabaseValueConverter encoder, DatabaseValueConverter fallbackDecoder, DatabaseValueConverter decoder, int firstParam, int secondParam) {
        this.encoder = encoder;
        this.fallbackDecoder = fallbackDecoder;
        this.decoder = decoder;
        this.firstParam = firstParam;
        this.secondParam = secondParam;
    }

    public String encode(Object value) {
        return this.encoder.toText(value);
    }

    public Object decode(String text) throws CodedException2 {
        return this.decoder.convert((Object) text, this.firstParam, this.secondParam);
    }

    public String encodeText(String text) throws CodedException2 {
        // Decodes and then re-encodes, so the text comes back in the encoder's form; a decode
        // failure propagates as CodedException2.
        return this.encode(this.decode(text));
    }

    public Object decodeFallback(String text) throws CodedException2 {
        return this.fallbackDecoder.convert((Object) text, this.firstParam, this.secondParam);
    }

    /**
     * The same round trip, but parsed with the fallback converter.
     */
    public String reencodeFallback(String text) throws CodedException2 {
        return this.encode(this.decodeFallback(text));
    }
}
