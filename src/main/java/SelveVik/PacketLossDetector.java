/*
 * Tracks sent QUIC packets until they are acknowledged or declared lost. onPacketSent records each
 * packet with its send time in sentPackets, keyed by packet number. onAckReceived collects the
 * packets an ACK covers and takes an RTT sample, then runs detectLostPackets, hands lost packets
 * to retransmission and reports the acked ones. In the entries, size holds the packet number,
 * position the send time in milliseconds and readOnly whether the packet is ack-eliciting.
 */
package SelveVik;

import java.util.Vector;

class PacketLossDetector {
    OrderedTreeIndex sentPackets = new OrderedTreeIndex();
    long largestAcked = -1, largestSent = -1;
    /**
     * lossTime is the earliest time an outstanding packet would pass the time threshold, or 0 when
     * there is none; lastSendTime is the send time of the latest cached ack-eliciting packet.
     */
    long lossTime = 0, lastSendTime = 0;
    private LossDetector connection = null;
    /**
     * Reused across calls: getAckedPackets and detectLostPackets clear and return these same
     * vectors, so a returned result is valid only until the next call.
     */
    private Vector ackedPackets = new Vector();
    private Vector lostPackets = new Vector();

    public PacketLossDetector(LossDetector c) {
        connection = c;
    }

    public void onPacketSent(QuicPacket p) {
        long packetNum = p.getPacketNumber();
        CacheEntry pie = new CacheEntry(p, System.currentTimeMillis());
        sentPackets.insert(packetNum, pie);
        if (packetNum > largestSent) largestSent = packetNum;
        if (pie.cached) {
            if (pie.readOnly) lastSendTime = pie.position;
            connection.connection.onPacketCached(pie);
        }
    }

    public boolean onAckReceived(AckFrame ack, long ackRecvTime) {
        long ackedPktNum = ack.getLargestAcked();
        if (ackedPktNum > largestAcked) largestAcked = ackedPktNum; // update ack num
        // find out newly acknowledged packets.
        Vector ackedPkts = getAckedPackets(ack);
        // With nothing newly acked, there is neither an RTT sample nor loss detection.
        if (ackedPkts.size() == 0) return false;
        CacheEntry pie = (CacheEntry) ackedPkts.get(ackedPkts.size() - 1);
        // An RTT sample needs the last collected entry to be the ACK's largest acknowledged
        // number. The sample is receive time minus that packet's send time, passed with an ack
        // delay that counts only for memory-backed entries and is capped at maxAckDelay, so 30 ms
        // decoded with a 25 ms cap passes 25.
        if (pie.size == (ack.getLargestAcked())) {
            if (hasAckEliciting(ackedPkts)) {
                int adjusted_ack_delay = 0;
                if (pie.isMemoryBacked()) {
                    adjusted_ack_delay = (int) Math.min(AckFrame.fromMillis(ack.ackDelay, connection.connection.getRemoteParams().ackDelayExponent),
                        connection.connection.getRemoteParams().maxAckDelay);
                }
                // Update RTT if the largest acknowledged is newly acked, and at least one newly acked is ack-eliciting.
                connection.rttEstimator.updateRtt((int) (ackRecvTime - pie.position), adjusted_ack_delay);
                if (connection.connection.isRttLogEnabled()) {
                    connection.connection.logDebug(connection.rttEstimator.toString());
                }
            }
        }

        // Detect lost packets.
        Vector lostPkts = detectLostPackets();

        // Loss detection runs after the RTT update, so its threshold uses the new sample; lost
        // packets go to retransmission before the acked ones are reported.
        if (lostPkts.size() > 0) connection.connection.retransmitPackets(lostPkts);
        connection.connection.onPacketsAcked(ackedPkts);

        logAckState("On receive ACK", ackedPkts, lostPkts);

        return ackedPkts.size() > 0;
    }

    /**
     * Walks from the lowest packet number, then removes and returns the first ack-eliciting entry,
     * or null when there is none.
     */
    public CacheEntry removeFirstAckEliciting() {
        LinkedQueue.Node node = sentPackets.getFirstNode();
        while (node != null) {
            CacheEntry pie = (CacheEntry) node.value;
            if (pie.readOnly) // check whether it is ack-eliciting.
            {
                sentPackets.getNodeValue(node);
                return pie;
            }
            node = node.next;
        }
        return null;
    }

    public Vector getAckedPackets(AckFrame ack) {
        ackedPackets.clear();
        LinkedQueue.Node node = sentPackets.getFirstNode();
        if (node == null) return ackedPackets;
        CacheEntry pie = (CacheEntry) node.value;
        // ackRanges holds start/end pairs read from the last pair backward, while sent packets are
        // walked upward, so the last pair must be the lowest range. Example: ranges [5, 6, 1, 3]
        // with packets 1, 2, 4, 5 collect 1 and 2 from 1..3, skip 4 as below 5, then collect 5.
        for (int i = ack.ackRanges.length - 2; node != null && i >= 0;) {
            long rangeStart = ack.ackRanges[i];
            long rangeEnd = ack.ackRanges[i + 1];
            // optimized for ranges.
            if (pie.size <= rangeEnd && pie.size >= rangeStart) {
                LinkedQueue.Node startPkt = node;
                LinkedQueue.Node endPktNode = node;
                while (node != null && pie.size <= rangeEnd) {
                    ackedPackets.add(pie);
                    endPktNode = node;
                    node = node.next;
                    if (node != null) pie = (CacheEntry) node.value;
                }

                sentPackets.insertAfter(startPkt, endPktNode);
                i -= 2;
            } else if (pie.size > rangeEnd) {
                i -= 2;
            } else {
                // The pair index stays put here, so after skipping lower packets the same range is
                // tested again.
                while (node != null && pie.size < rangeStart) {
                    node = node.next;
                    if (node != null) pie = (CacheEntry) node.value;
                }
            }
        }
        return ackedPackets;
    }

    public Vector detectLostPackets() {
        lostPackets.clear();
        lossTime = 0;

        // The time threshold is the larger of the latest and smoothed RTT, and at least 1 ms.
        long lossDelay = Math.max(1L * Math.max(connection.rttEstimator.getLatestRtt(), connection.rttEstimator.getSmoothedRtt()), 1L);
        long lostSendTime = System.currentTimeMillis() - lossDelay;
        LinkedQueue.Node node = sentPackets.getFirstNode();
        while (node != null) {
            LinkedQueue.Node current = node;
            CacheEntry pie = (CacheEntry) current.value;
            // The next node is taken before current may be removed, so the walk continues past
            // removed entries.
            node = node.next;
            // in case local acked packet is ahead of peer one.
            if (pie.size > largestAcked) break;
            // Mark packet as lost, or set time when it should be marked.
            if ((pie.position <= lostSendTime || largestAcked >= pie.size + 3L)) {
                sentPackets.getNodeValue(current); // Remove the loss packet from the tree.
                lostPackets.add(pie);
                if (pie.position <= lostSendTime) {
                    if (connection.connection.isLossLogEnabled())
                        connection.logDebug("Packet lost detected: PktNum(" + pie.size + "), Reason: Time threshold exceed. SendTime(" + pie.position + "), LossTime(" + lostSendTime + ")");
                } else
                {
                    if (connection.connection.isLossLogEnabled())
                        connection.logDebug("Packet lost detected: PktNum(" + pie.size + "), Reason: Packet threshold exceed. CurrentAckedPacketNum(" + largestAcked + ")");
                }
            } else {
                // Packets not yet lost set lossTime to the earliest such send time plus the
                // threshold.
                if (lossTime == 0) lossTime = pie.position + lossDelay;
                else lossTime = Math.min(lossTime, (pie.position + lossDelay));
            }
        }
        return lostPackets;
    }

    public boolean hasUnackedPackets() {
        return sentPackets.getFirstNode() != null;
    }

    public Vector removePacketsContaining(long streamId) {
        Vector pkts = new Vector();
        LinkedQueue.Node node = sentPackets.getFirstNode();
        while (node != null) {
            LinkedQueue.Node current = node;
            node = node.next;
            CacheEntry pie = (CacheEntry) current.value;
            Vector frames = pie.getSource().getFrames();
            for (int i = 0; i < frames.size(); i++) {
                QuicFrame f = (QuicFrame) frames.get(i);
                if (f instanceof StreamFrame) {
                    // The break stops a packet with several frames of this stream from being added
                    // or removed twice.
                    if (((StreamFrame) f).streamId == streamId) {
                        pkts.add(pie);
                        sentPackets.getNodeValue(current);
                        break;
                    }
                }
            }
        }
        return pkts;
    }

    private boolean hasAckEliciting(Vector wallets) {
        for (int i = 0; i < wallets.size(); i++) {
            if (((CacheEntry) wallets.get(i)).readOnly) return true;
        }
        return false;
    }

    private void logAckState(String ackBy, Vector ackedWallets, Vector lossWallets) {
        if (!connection.connection.isLossLogEnabled()) return;

        String msg = ackBy + ", Acked Packets: [" + formatPacketNumbers(ackedWallets) + "]";
        msg += ", Loss Packets: [" + formatPacketNumbers(lossWallets) + "]";
        msg += ", UnAcked Packets: [" + formatPacketNumbers(sentPackets.toList()) + "]";
        connection.logDebug(msg);
    }

    private String formatPacketNumbers(Vector wallets) {
        // Null or empty lists print as EMPTY, and others as comma-separated packet numbers.
        if (wallets == null || wallets.size() == 0) {
            return "EMPTY";
        }

        String pns = "";
        for (int i = 0; i < wallets.size(); i++) {
            CacheEntry e = (CacheEntry) wallets.get(i);
            if (i > 0) {
                pns += ",";
            }
            pns += e.size + "";
        }
        return pns;
    }
}
