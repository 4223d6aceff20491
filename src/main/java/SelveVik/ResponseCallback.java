/*
 * Callback interface for event, code, flag, name and payload values. Its boolean array arguments
 * can be written by the implementation, so results can flow back to the caller.
 */
package SelveVik;

/**
 * The interface to receive values from components.
 */
public interface ResponseCallback {
    public void onEvent(final String criterion, final int dueDate, final int maxIssues, final String dueDays, final boolean[] isOverdue);
    public void onCode(final int code);
    public void onStatusFlags(final int index, final boolean[] value);
    public void onNames(final String[] wildcards, final boolean[] matched);
    public void onPayload(final byte[] content, final String type, final long size, final int flags);
}
