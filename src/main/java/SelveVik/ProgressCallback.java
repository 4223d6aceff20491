/*
 * Declares five notification callbacks for status codes, records, notices, blocks and messages; as
 * an interface it carries no behaviour, so each implementor decides how every event is handled.
 */
package SelveVik;

public interface ProgressCallback {
    public void onStatus(int code, String si);

    public void onRecord(final int offset, final String payload,
            final int type, final String severity, final boolean nested);

    public void onNotice(final int target, final String lineage,
            final String payload);

    public void onBlock(final String subsystem, final int level,
            final byte[] caption, final String scope, final String payload,
            final String detail, final boolean[] errata);

    public void onMessage(String title, int id_, String state);
}
