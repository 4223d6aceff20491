package SelveVik;

import java.util.Vector;

/**
 * Holds a list of entries together with a timestamp and a message.
 */
class QueryResult {
    /**
     * Rows stay null until assigned. Timestamp defaults to 0 and message to "".
     */
    public Vector<CertificateEntry> rows = null;

    public long timestamp = 0;

    public String message = "";
}
