/*
 * Callback interface for status, warning, header, request, response, body, chunk and row events.
 * It declares only method shapes, so the meaning of each argument comes from the code that calls
 * it. onChunk and onArray take a boolean array that the implementation can write into, which lets
 * a flag travel back to the caller.
 */
package SelveVik;

/**
 * Receives status, data and progress events.
 */
public interface OutputListener {

    void onStatus(final int severity, final String message);
    void onWarning(final int severity, final String message);
    void onCode(final int code);
    void onInfo(final int severity, final String message);

    void onHeader(final String permissions, final String url);
    void onTrailer(final String checksum, final String targetType);

    void onRequest(final String target, final String permissions, final String bytesProcessed, final String totalBytes);
    void onResponse(final String chunks, final String destination, final String totalCount, final String totalFailed, final String totalSkipped, final boolean isCompleted);

    void onBody(final String url, final String target, final String mimeType, final byte[] data);
    /**
     * done is an array, not a plain boolean, so that a value set by the implementation is visible
     * to the caller after the call returns.
     */
    void onChunk(final byte[] chunkData, final String headers, final String range, final String statusCode, final boolean[] done);

    void onText(final String line);
    void onCount(final int rows);
    void onArray(final String map, final String[] keys, final String recipient, final boolean[] done);
    void onBinary(final int action, final long maximum, final int source, final byte[] changedBytes);
}
