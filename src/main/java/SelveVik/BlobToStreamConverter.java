/*
 * Replaces a java.sql.Blob value with its binary stream; null and any other value are returned
 * unchanged.
 */
package SelveVik;

import java.sql.Blob;

class BlobToStreamConverter implements ValueTransformer {

    @Override
    public Object transform(Object value, CacheWriteOptions options)
            throws Exception {
        if (value == null)
            return null;

        try {
            if (value instanceof Blob) {
                value = ((Blob) value).getBinaryStream();
            }
        } catch (Exception ex) {
            // Passes on only the failure's message, not the exception itself.
            throw new CodedException2("Blob2BinaryStreamCast", ex.getMessage());
        }

        return value;
    }

}
