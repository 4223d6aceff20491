/*
 * Sends DNS queries over HTTPS for a DnsClient. onData wraps each wire-format query according to
 * the client's DoH method: as a POST, as a GET with the query in the URL, or as a JSON GET by name
 * and type. It then passes the response body to queueChunk, which buffers it by host and port,
 * hands it to DnsClient.onResponse and closes the connection. Progress, text and content events go
 * to an optional ProgressCallback.
 */
package SelveVik;

import java.util.Hashtable;

class DnsQueryRequest extends HttpClient implements ChainCallback {
    private DnsClient handler = null;
    private ProgressCallback listener = null;
    /**
     * Response bytes keyed by "host:port"; replaced with an empty table whenever setFinished or
     * onEnd runs.
     */
    private Hashtable pendingMessages = new Hashtable();
    private boolean active = false;

    public DnsQueryRequest(Object callback, Object owner, DnsClient handler) {
        super(null, owner);
        this.handler = handler;
        if (callback instanceof ProgressCallback) {
            // Any other callback leaves listener null, and every event forwarder then does
            // nothing.
            this.listener = (ProgressCallback) callback;
        }
    }

    @Override
    public boolean isComplete() {
        return this.active;
    }

    @Override
    public void setFinished(boolean finished) {
        // Activating twice is refused; any other call takes the timeout from the client and
        // empties the pending table.
        if (isComplete() && finished) {
            throw new ProviderException(104, "Control is already Active.");
        }
        this.setTimeout(this.handler.getTimeout());
        this.active = finished;
        this.pendingMessages = new Hashtable();
    }

    @Override
    public void onData(byte[] data) throws ProviderException {
        // An empty query sends no request and reports nothing.
        if (data == null || data.length == 0) {
            return;
        }
        int length = data.length;
        // 0: POST wire format, 1: GET wire format, 2: GET JSON
        if (this.handler.getDohMethod() == 0) {
            setUrl(this.handler.getDohUrl());
            setPostData(data, 0, length);
            setContentType("application/dns-message");
            setAcceptHeader("application/dns-message");
            executeRequest(2, true);
        } else if (this.handler.getDohMethod() == 1) {
            // The query travels base64url-encoded in the dns parameter, with trailing '=' padding
            // trimmed off the URL.
            setUrl(StringUtil.trimEnd(this.handler.getDohUrl() + "?dns=" + StringUtil.encodeBase64Url(data), new char[]{'='}));
            setAcceptHeader("application/dns-message");
            executeRequest(1, true);
        } else if (this.handler.getDohMethod() == 2) {
            // The JSON form ignores data and asks by the client's domain and query type instead.
            setUrl(this.handler.getDohUrl() + "?name=" + this.handler.getDomain() + "&ct=application/dns-json&do=false&cd=1&type=" + this.handler.getQueryType());
            executeRequest(1, true);
        }
        queueChunk(getResponseBody(), getRemoteHost(), getRemotePort());
    }

    private void queueChunk(byte[] data, String host, int port) {
        String key = host + ":" + port;
        ByteBuilder response;
        if (!this.pendingMessages.containsKey(key)) {
            response = new ByteBuilder();
            HashtableUtil.put(this.pendingMessages, key, response);
        } else {
            response = (ByteBuilder) HashtableUtil.get(this.pendingMessages, key);
        }
        response.append(data);
        // The handler receives everything buffered for this peer, and the buffer is then cleared,
        // so each call delivers one whole response.
        this.handler.onResponse(response.toBytes(), host, port);
        try {
            // A failure to close is ignored so that the buffer is still cleared.
            closeConnection();
        } catch (ProviderException ex) {
        }
        response.clear();
    }

    @Override
    public void logMessage(int code, String message) {
        if (this.listener != null) {
            this.listener.onStatus(code, message);
        }
    }

    public void sendText(String text) {
        if (this.listener != null) {
            this.listener.onMessage(getRemoteHost(), getRemotePort(), text);
        }
    }

    @Override
    public void onContent(byte[] data, String name, String type, String encoding, boolean[] flags) {
        if (this.listener != null) {
            this.listener.onBlock(getRemoteHost(), getRemotePort(), data, name, type, encoding, flags);
        }
    }

    @Override
    public void onError() {
        doEvents();
    }

    @Override
    public void onEnd() {
        // Partial answers of earlier queries are dropped.
        this.pendingMessages = new Hashtable();
    }

    @Override
    public void onStart() {
        super.waitRemaining();
    }
}
