package SelveVik;

import java.util.zip.Inflater;

/**
 * Wrapper around a raw (headerless) deflate Inflater.
 */
class ZipInflater {

    /**
     * Used to optimize remaining input checks. If non-zero, inflator has
     * already been called since last setInput and remaining count is valid.
     */
    private int lastRead = 0;

    /** Underlying inflator instance */
    private Inflater inflater = new Inflater(true);

    /**
     * Default constructor.
     */
    public ZipInflater() {
    }

    /**
     * Sets input for this inflater.
     *
     * @param input the input buffer
     * @param off   the offset
     * @param len   the length
     */
    public void setInput(byte[] input, int off, int len) {
        inflater.setInput(input, off, len);
    }

    /**
     * Decompressed data to buffer
     *
     * @param buffer the destination buffer
     * @param off    the offset
     * @param len    the length
     * @return the data size decompressed
     */
    public int inflate(byte[] buffer, int off, int len) {
        // lastRead is reset to 0 before inflating. If inflate throws, it stays 0, so
        // getRemainingInput reports no input.
        try {
            lastRead = 0;
            lastRead = inflater.inflate(buffer, off, len);
            return lastRead;
        } catch (java.util.zip.DataFormatException ex) {
            // Corrupt compressed data is reported as the other decoder reports it
            throw new ProtocolException(ex, 101, "Error decoding compressed data.");
        }
    }

    /**
     * Returns the input bytes not yet consumed by the inflater, or 0 when
     * inflation has finished or the last inflate call produced no data.
     *
     * @return the remaining bytes in the inflater
     */
    public int getRemainingInput() {
        // Reports 0 once the stream has finished or the last inflate gave no output, so callers
        // stop feeding input.
        return (inflater.finished() || lastRead == 0) ? 0 :
                inflater.getRemaining();
    }
}
