/*
 * Abstracts a store that opens named sources for reading and destinations for writing, each with a
 * content type and a text flag, resolves names and reports lengths; every operation may fail with
 * IOException or CodedException2.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ResourceStore {
    public InputStream openInput(String source, String sourceContentType,
            boolean textual) throws IOException, CodedException2;

    public OutputStream openOutput(String destination,
            String destinationContentType, boolean textual)
            throws IOException, CodedException2;

    public String resolve(String name) throws IOException, CodedException2;

    public long getLength(String source) throws IOException, CodedException2;
}
