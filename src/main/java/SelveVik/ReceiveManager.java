/*
 * Routes received packets to one of three AckManager instances chosen by packet.getDataLength().
 * After every packet, it reports that receiver's largest packet number to the session's TLS
 * object. fetch, acknowledge and minPending work on the same three receivers.
 */
package SelveVik;

class ReceiveManager {

    private AckManager[] receivers = new AckManager[3];

    QuicConnection session = null;

    public ReceiveManager(QuicConnection caller) {
        session = caller;
        receivers[0] = new AckManager(this);
        receivers[1] = new AckManager(this);
        receivers[2] = new AckManager(this);
    }


    public void receive(QuicPacket packet) {
        // Values outside 0 to 2 are dropped silently. fetch and acknowledge make no such check, so
        // their index must be 0, 1 or 2.
        if (packet.getDataLength() < 0 || packet.getDataLength() >= receivers.length) {
            return;
        }
        receivers[packet.getDataLength()].onPacket(packet);
        session.getTls().updateSpace(packet.getDataLength(), false,
                receivers[packet.getDataLength()].largestPacketNum);
    }

    public AckFrame fetch(int category, boolean immediate) {
        return receivers[category].generateAck(immediate);
    }

    /** Earliest positive ack alarm of all receivers, or 0 if none is set. */
    public long minPending() {
        long vx = receivers[0].ackAlarm;
        long vy = receivers[1].ackAlarm;
        long vz = receivers[2].ackAlarm;
        long nxt = Long.MAX_VALUE;
        if (vx > 0 && vx < nxt) {
            nxt = vx;
        }
        if (vy > 0 && vy < nxt) {
            nxt = vy;
        }
        if (vz > 0 && vz < nxt) {
            nxt = vz;
        }
        // For example, alarms of 0, 500 and 300 give 300, and all zeros give 0.
        return nxt == Long.MAX_VALUE ? 0 : nxt;
    }

    public void acknowledge(int space, AckFrame frame) {
        receivers[space].onAcked(frame.ackRanges);
    }

    public void log(String st) {
        session.logDebug("[Receive Manager] " + st);
    }

}
