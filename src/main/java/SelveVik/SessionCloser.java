package SelveVik;

public class SessionCloser implements Marker5 {
    private String sessionId;

    /**
     * Close the session.
     */
    public void close() {
        // After the first call the session id is cleared, so repeated calls do nothing.
        if (!StringUtil.isEmpty(sessionId)) {
            DefaultQueryContext ctx = new DefaultQueryContext();
            ctx.config("DetectThreadInterrupt=true");
            try {
                // The session is closed with a DELETE request on its id.
                ctx.setFormat(sessionId);
            } catch (ErrorCodeException ex) {
                // Only interruption is passed on; other close errors are dropped and the id is
                // still cleared.
                InterruptScope.rethrowInterrupted(ex);
            }
            sessionId = null;
        }
    }
}
