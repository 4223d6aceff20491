package SelveVik;

/**
 * Receives the results of an MX lookup (DnsMxLookup): one call per mail exchange found, or one
 * with the response code when the server answered with an error.
 */
public interface DnsMxListener
{
    public void onMxResult(int queryId, String domain, String exchange, int preference, int ttl, int responseCode, String status, boolean authoritative);

    public void onError(int code, String message);
}
