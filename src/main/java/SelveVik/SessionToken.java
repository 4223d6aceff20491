package SelveVik;

/**
 * A TURN channel binding (RFC 5766 section 11): the channel number, the peer it is bound to and
 * when it was bound. A binding lasts 10 minutes unless refreshed.
 **/

public class SessionToken extends SessionTokenBase {
    private String channelId = "";
    private int port;
    private long boundAt;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBoundAt(long seconds) {
        boundAt = seconds;
    }

    @Override
    public int getRemainingTime() {
        return (int) (boundAt + 600 - System.currentTimeMillis() / 1000);
    }
}
