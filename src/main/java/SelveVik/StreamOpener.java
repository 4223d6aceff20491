package SelveVik;

import java.io.InputStream;

/**
 * Opens an input stream for a column value when it is needed.
 */
public interface StreamOpener {
    /**
     * Called when the stream is needed, not in advance; may throw.
     */
    public InputStream openStream(DatabaseMetaDataImpl context, ColumnDescriptor coleType,
                                  ResultRow row) throws Exception;
}
