/*
 * Drives one loss detection deadline across three packet number spaces, each handled by its own
 * PacketLossDetector, with index 2 for application packets. Acknowledgement and send events reach
 * the per-space detectors and then call updateLossTimer. That method sets lossDeadline from the
 * earliest time-threshold loss, or else from a probe timeout that doubles with ptoCount. When the
 * deadline fires, the caller invokes onLossDetectionTimeout, which either retransmits lost packets
 * or asks the connection for probes, then re-arms. ptoCount is shared state: it grows on each
 * probe timeout and returns to zero on a discarded space or an acknowledgement after the handshake
 * completes.
 */
package SelveVik;

import java.util.Vector;

class LossDetector 
{
	/**
	 * Indexed by packet number space 0, 1 and 2; callers pass the index straight in, so any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	private PacketLossDetector[] spaces = new PacketLossDetector[3];
	public long initialLossTime = 0;
	public long handshakeLossTime = 0; 
	public long appLossTime = 0;
	QuicConnection connection = null;
	RttEstimator    rttEstimator = null;
	/**
	 * Consecutive probe timeouts; each one doubles the probe duration in getPtoTimeAndSpace, e.g.
	 * a count of 2 multiplies it by 4.
	 */
	int ptoCount = 0;
	// Deadline of the loss detection timer
	long lossDeadline = 0;

	
	/**
	 * All three detectors get this instance as their owner; the estimator from
	 * connection.getConnectionIds() supplies the base probe duration.
	 */
	public LossDetector(final QuicConnection connection) {
		this.connection = connection;
		this.rttEstimator = this.connection.getConnectionIds();
		this.spaces[0] = new PacketLossDetector(this);
		this.spaces[1] = new PacketLossDetector(this);
		// Special for APP packet
		this.spaces[2] = new PacketLossDetector(this);
	}

	/**
	 * Skips packets without an ack frame or with a negative getDataLength(), then uses
	 * getDataLength() as the space index and records the packet there through onPacketSent; the
	 * timer is re-armed only when the packet also carries other frames.
	 */
	public void onPacketAcked(QuicPacket pkt) 
	{
		if (!pkt.hasAckFrame() || pkt.getDataLength() < 0) {
			return;
		}
		
		int pnspace = pkt.getDataLength();
		final PacketLossDetector pn = this.spaces[pnspace];
		pn.onPacketSent(pkt);
		if (pkt.hasOtherFrames()) {
			this.updateLossTimer();
		}
	}
	
	/**
	 * Hands the ACK frame to the space's onAckReceived; when that returns false nothing else
	 * changes. Otherwise the TLS layer learns the space's largestAcked, the backoff may reset, and
	 * the timer is re-armed.
	 */
	public void onPacketSent(final int space, final AckFrame af, final long now) 
	{
		final PacketLossDetector pn = this.spaces[space];
		if (!pn.onAckReceived(af, now)) {
			return;
		}
		
		this.connection.getTls().updateSpace(space, true, pn.largestAcked);
		// Reset the PTO backoff once the handshake is complete
		if (this.connection.isHandshakeComplete()) {
			this.ptoCount = 0;
		}
		
		this.updateLossTimer();
	}
	
	public CacheEntry getSpace(final int pnspace) {
		return this.spaces[pnspace].removeFirstAckEliciting();
	}
	
	/**
	 * The outcomes are checked in a fixed order: pending time-threshold loss, then disarming, then
	 * the probe timer. The disarm test must precede getPtoTimeAndSpace, which throws when nothing
	 * is in flight after the handshake completes.
	 */
	public void updateLossTimer() 
	{
		long[] result = this.getEarliestLossTime();
		long timeout = result[0];
		if (timeout != 0) { // some space has a pending time-threshold loss, so set the timer to it
			this.lossDeadline = timeout;
			if (this.connection.isLossLogEnabled()) {
				this.logDebug("Update the LossDetectionTimer to " + this.lossDeadline + "(Time Threshold Loss Detection)");
			}
			return;
		}

		// Before the handshake completes the timer stays armed even with nothing in flight, so
		// onLossDetectionTimeout can still request a send.
		if (!this.hasAckElicitingInFlight() && this.connection.isHandshakeComplete()) {
			// Nothing in flight: disarm the timer
			this.lossDeadline = 0;
			return;
		}

		// Set probe timer
		result = this.getPtoTimeAndSpace();
		// When no space qualifies for a probe the timeout is zero, so the deadline ends up
		// disarmed.
		timeout = result[0];
		this.lossDeadline = timeout; 
		if (this.connection.isLossLogEnabled()) {
			this.logDebug("Update the LossDetectionTimer to " + this.lossDeadline + "(PTO count(" + this.ptoCount + "))");
		}
	}

	/**
	 * A time-threshold loss does not increase ptoCount; only the probe branches below count as a
	 * probe timeout.
	 */
	public void onLossDetectionTimeout() 
	{
		long[] result = this.getEarliestLossTime();
		long timeout = result[0];
		int space = (int) result[1];
		if (timeout != 0) {
			Vector piv = this.spaces[space].detectLostPackets();
			// A nonzero loss time was just reported for this space, so an empty result is treated
			// as an internal error.
			if (piv.size() == 0) {
				throw new ProtocolException("BUG: lossPackets.size() == 0");
			}
			this.connection.retransmitPackets(piv); // Lost by time threshold
			if (this.connection.isLossLogEnabled()) {
				this.logDebug("Packets lost detected, Reason: Time threshold exceed.");
			}
			this.updateLossTimer(); // Maybe timer still alive
			return;
		}

		// With nothing in flight a send is still requested before the handshake completes: space 1
		// when handshake or application keys exist, otherwise space 0; after completion this state
		// is an internal error.
		if (!this.hasAckElicitingInFlight()) {
			if (this.connection.isHandshakeComplete()) {
				throw new ProtocolException("BUG: peerCompletedAddressValidation");
			} else if (this.isPendingAddressValidation()) {
				this.connection.requestSend(1, false);
			} else {
				this.connection.requestSend(0, false);
			}
		} else {
			if (this.connection.isLossLogEnabled()) {
				this.logDebug("PTO timeout, Try to send one/two more packets");
			}
			
			// Send probe packet(s) in the PTO space
			result = this.getPtoTimeAndSpace();
			int pnspace = (int)result[1];
			this.connection.requestSend(pnspace, true);
		}
			
		// Incrementing before re-arming doubles the next duration, e.g. a base of 100 becomes 200,
		// then 400.
		this.ptoCount++;
		this.updateLossTimer();
	}

	/**
	 * Space 2 may not be discarded. Clearing lossTime and the sent-packet index keeps
	 * getEarliestLossTime and getPtoTimeAndSpace from choosing this space again; the removed
	 * packets are returned to the caller.
	 */
	public Vector discardSpace(final int space) {
		if (space == 2) {
			throw new ProtocolException("BUG: discard APP Packet Number Space");
		}
		PacketLossDetector pn = this.spaces[space];
		Vector piv = pn.sentPackets.toList();
		pn.sentPackets = new OrderedTreeIndex();
		pn.lastSendTime = 0;
		pn.lossTime = 0;
		this.ptoCount = 0;
		this.updateLossTimer(); // Update deadline for the remaining spaces
		return piv;
	}
	
	// Earliest loss time over all spaces, together with its space
	private long[] getEarliestLossTime() 
	{ 
		// Zero means no pending loss time; the smallest nonzero value wins and ties keep the lower
		// space. Example: loss times 0, 500, 300 give {300, 2}. All zero gives {0, 2}, and callers
		// test the time before using the space.
		int pnspace = 0;
		long minLossTime = this.spaces[0].lossTime; 
		PacketLossDetector pn = this.spaces[1]; 
		if (minLossTime == 0 || (pn.lossTime != 0 && pn.lossTime < minLossTime)) { 
			pnspace = 1;
			minLossTime = pn.lossTime;
		} 
		
		pn = this.spaces[2]; // APP
		if (minLossTime == 0 || (pn.lossTime != 0 && pn.lossTime < minLossTime)) { 
			pnspace = 2;
			minLossTime = pn.lossTime;
		} 
		return new long[]{minLossTime, pnspace};
	}
	
	// Probe timeout and the space it belongs to
	private long[] getPtoTimeAndSpace() 
	{ 
		final PacketLossDetector ins = this.spaces[0];
		final PacketLossDetector ehs = this.spaces[1];
		final PacketLossDetector app = this.spaces[2];
		
		// PTO duration with exponential backoff
		long duration = this.rttEstimator.getPto(0);
		// Example: a base of 100 with ptoCount 2 gives 100 * 4 = 400.
		duration *= (1 << this.ptoCount);
		
		// With nothing in flight the probe is timed from now, in space 1 when handshake or
		// application keys exist and space 0 otherwise, matching onLossDetectionTimeout.
		if (!this.hasAckElicitingInFlight()) {
			if (this.connection.isHandshakeComplete()) {
				throw new ProtocolException("BUG: peerCompletedAddressValidation");
			} else if (this.isPendingAddressValidation()) {
				return new long[]{System.currentTimeMillis() + duration, 1L};
			} else {
				return new long[]{System.currentTimeMillis() + duration, 0L};
			}
		}

		// Zero means no candidate yet; each space with unacked packets offers lastSendTime plus
		// duration, the earliest positive value wins, and ties go to the lower space. If none
		// qualifies the result is {0, 0}.
		long timeout = 0;
		int pnspace  = 0;
		if (ins.hasUnackedPackets()) {
			long pm = ins.lastSendTime + duration;
			if (timeout == 0 || (pm > 0 && pm < timeout)) {
				timeout = pm;
				pnspace = 0;
			}
		}
		if (ehs.hasUnackedPackets()) {
			long pm = ehs.lastSendTime + duration;
			if (timeout == 0 || (pm > 0 && pm < timeout)) {
				timeout = pm;
				pnspace = 1;
			}
		}
		// The application space joins only once isHandshakeDone() is true, adding the backed-off
		// maxAckDelay; e.g. lastSendTime 1000, duration 400, maxAckDelay 25, ptoCount 2 give 1000
		// + 400 + 100 = 1500.
		if (this.connection.isHandshakeDone() && app.hasUnackedPackets()) {
			long pm = app.lastSendTime + duration;
			// Backed-off remote max ack delay
			pm += this.connection.getRemoteParams().maxAckDelay * (1 << this.ptoCount);
			
			if (timeout == 0 || (pm > 0 && pm < timeout)) {
				timeout = pm;
				pnspace = 2;
			}
		}
		return new long[]{timeout, pnspace};
	}
	
	/**
	 * Holding a handshake or application key selects space 1 over space 0 for sends requested with
	 * nothing in flight.
	 */
	private boolean isPendingAddressValidation() {
		return (this.connection.getTls().getHandshakeKey() != null || this.connection.getTls().getApplicationKey() != null);
	}
	
	/**
	 * Any space with unacked packets counts; this gates disarming and the nothing-in-flight probe
	 * path.
	 */
	public boolean hasAckElicitingInFlight() { 
		return (this.spaces[0].hasUnackedPackets() || this.spaces[1].hasUnackedPackets() || this.spaces[2].hasUnackedPackets()); 
	}
	
	// Application space only
	public Vector takeAppPackets(long maxNQ) {
		// Only the application detector is touched; the other spaces keep their packets.
		return this.spaces[2].removePacketsContaining(maxNQ);
	}

	public void logDebug(String msg) {
		this.connection.logDebug("[Send Manager] " + msg);
	}	
}
