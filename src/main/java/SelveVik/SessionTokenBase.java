package SelveVik;

/**
 * What a TURN permission (TurnPeerPermission) and a channel binding (SessionToken) share: the peer host
 * and whether the allocation keeps it refreshed.
 **/

public abstract class SessionTokenBase {
    private String host = "";
    private boolean autoRefresh = true;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /** Seconds left before the server drops it. */
    public abstract int getRemainingTime();
}
