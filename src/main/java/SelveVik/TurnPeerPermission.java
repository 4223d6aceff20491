package SelveVik;

/**
 * Holds a session token together with its expiry time and persistence flag.
 **/

public class TurnPeerPermission extends SessionTokenBase {
    private String value;
    private long expiry;
    private boolean persistent;

    public String getValue() {
        return value;
    }

    public void setValue(String id) {
        value = id;
    }

    public int getSecondsRemaining() {
        // seconds until expiry, plus a 300 second grace period
        return (int) (expiry + 300 - System.currentTimeMillis() / 1000);
    }

    public void setExpiry(long e) {
        expiry = e;
    }

    // A permission lives 300 seconds from its creation (RFC 5766 section 8), so the creation time is the expiry base.
    public void setCreatedAt(long e) {
        setExpiry(e);
    }

    @Override
    public int getRemainingTime() {
        return getSecondsRemaining();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean p) {
        persistent = p;
    }
}
