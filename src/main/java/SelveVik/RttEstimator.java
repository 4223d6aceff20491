package SelveVik;

/**
 * QUIC RTT estimation.
 *
 * <p>Maintains smoothed RTT, RTT variance, and minimum RTT values used for
 * computing the Probe Timeout (PTO). Smoothing uses an exponentially
 * weighted moving average.</p>
 *
 * <p>Values in milliseconds: smoothedRtt defaults to 333 (INITIAL_RTT),
 * and rttVar defaults to 166 (half of INITIAL_RTT)</p>
 */
class RttEstimator {

    /**
     * Starts at Integer.MAX_VALUE so the first sample always becomes min_rtt.
     */
    private int minRtt = 0x7fffffff;        // min_rtt
    private int smoothedRtt = 0;            // smoothed_rtt (EWMA (Exponentially Weighted Moving Average))
    private int rttVar;              // rttvar (RttVar = (3 * RttVar + abs(SsRtt - RTT)) / 4)
    private int latestRtt; // latest_rtt = newRTT
    private long startTime = 0;   // time of the first sample; 0 means none yet

    /**
     * Updates RTT estimates with a new measurement.
     *
     * <p>Subtracts the ack delay from the sample when the sample exceeds
     * min_rtt plus the ack delay. Updates min_rtt if the new sample is smaller.
     * Uses EWMA weight of 7/8 for smoothed RTT.</p>
     *
     * @param currentRtt  the raw RTT measurement in milliseconds
     * @param ackDelay    the ACK delay from the peer's ACK frame in milliseconds
     */
    public void updateRtt(int currentRtt, int ackDelay) {
        if(this.startTime == 0) {
            // Wall-clock time of the first sample, not of the connection.
            this.startTime = System.currentTimeMillis();
        }
        this.latestRtt = currentRtt;
        if( currentRtt < minRtt)
            this.minRtt = currentRtt;

        // A smoothedRtt of 0 means no sample yet; a 0 ms sample keeps it 0, so the next sample is
        // again treated as the first.
        if(smoothedRtt == 0){
            // The ack delay is not applied to the first sample.
            smoothedRtt = currentRtt;
            rttVar = currentRtt / 2;
        } else {
            int latestRttX = currentRtt;
            // The ack delay is subtracted only if the result stays above min_rtt. With min 100 and
            // delay 10, a sample of 120 becomes 110, while 105 stays 105.
            if(minRtt + ackDelay < latestRttX)
                latestRttX = currentRtt - ackDelay;

            // RttVar = 3/4*RttVar + 1/4*|SsRtt-newRTT|
            int absRtt = Math.abs(smoothedRtt - latestRttX);
            // Integer division truncates. After a first sample of 100 (var 50), an adjusted 110
            // gives var (150+10)/4 = 40 and smoothed (700+110)/8 = 101.
            rttVar = (3 * rttVar + absRtt) / 4;

            // Exponentially weighted moving average
            smoothedRtt = (7 * smoothedRtt + latestRttX) / 8;
        }
    }

    /**
     * Calculates the Probe Timeout (PTO) in milliseconds.
     *
     * <p>Formula: PTO = smoothed_rtt + max(4 * rttvar, granularity(1)) + max_ack_delay</p>
     *
     * @param maxAckDelay  the maximum ACK delay from the peer in milliseconds
     * @return the PTO value in milliseconds
     */
    public long getPto(long maxAckDelay) {
        // PTO = smoothed_rtt + max(4 * rttvar, timer granularity(1 ms)) + max_ack_delay
        return getSmoothedRtt() + Math.max(4 * getRttVar(), 1) + maxAckDelay;
    }

    public int getSmoothedRtt() {
        // Before any sample the defaults give a PTO of 333 + 4*166 = 997 ms plus max_ack_delay.
        if(smoothedRtt == 0)
            return 333; // INITIAL_RTT
        return smoothedRtt;
    }

    public int getRttVar() {
        if(smoothedRtt == 0)
            return 166;
        return rttVar;
    }

    public int getLatestRtt() {
        return latestRtt;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {

        // Prints the raw fields, so before a sample min_rtt shows 2147483647 and smoothed_rtt 0.
        return "[RTT]: min_rtt("+this.minRtt+"), smoothed_rtt("+this.smoothedRtt+"), rttvar("+this.rttVar+"), latest_rtt("+this.latestRtt+")" ;
    }
}
