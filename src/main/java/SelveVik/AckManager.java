/*
 * Records received packet numbers in a LongRangeSet, decides when an acknowledgment is due and
 * builds AckFrame objects from the recorded ranges. onPacket drops numbers below ignoreBelow and
 * tracks the largest number with its receive time. For packets whose hasAckFrame is true it calls
 * maybeQueueAck, which either queues an ack at once or sets ackAlarm. generateAck turns the ranges
 * into start/end pairs, trims them to what countFittingRanges allows, stores the frame in
 * lastAckFrame and resets the queue, alarm and counter state. isGap and hasNewGap compare against
 * lastAckFrame, so both return false until the first frame exists.
 */
package SelveVik;

import java.util.Vector;

class AckManager {
	LongRangeSet ranges = new LongRangeSet();
	long ackDelayMs = 0;
	int ackThreshold = 3;

	long largestPacketNum = 0;
	long largestRecvTime = 0; // ms

	/**
	 * Packet numbers below this are skipped by onPacket and treated as no gap by isGap.
	 */
	long ignoreBelow = 0;

	boolean ackEliciting = false;
	boolean ackQueued = false;
	int receivedSinceAck = 0;

	long ackAlarm = 0;
	AckFrame lastAckFrame = null;

	private ReceiveManager logger = null;

	public AckManager(ReceiveManager recvManager) {
		logger = recvManager;
	}

	public void onPacket(QuicPacket packet) {
		long pktNum = packet.getPacketNumber();
		if (pktNum < ignoreBelow)
			return;

		// Compared with the last sent frame: with a largest acked of 10 and a frame that does not
		// contain 7, an arriving packet 7 is a gap.
		boolean isGap = isGap(pktNum);
		// Uses >= so a repeated largest number still refreshes largestRecvTime.
		if (pktNum >= largestPacketNum) {
			largestPacketNum = pktNum;
			largestRecvTime = System.currentTimeMillis();
		}

		// ackEliciting turns true only when add returns true and the packet carries an ack frame;
		// while it is false, generateAck returns null.
		boolean added = ranges.add(pktNum);
		boolean hasAck = packet.hasAckFrame();
		if (added && hasAck) {
			ackEliciting = true;
		}

		if (hasAck) {
			// Passes the receive time of the largest number, not this packet's arrival, so the
			// alarm counts from that time.
			maybeQueueAck(largestRecvTime, isGap);
		}
	}

	public void onAcked(long[] acked)
	{
		// The returned Vector is read as flat pairs, element i the start and element i + 1 the
		// end, and is used only for the log line.
		Vector l = ranges.excludeRanges(acked);
		if (logger .session.isPacketLogEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Acked Packets: ");
			for (int i = 0; i < l.size(); i += 2) {
				builder.append("[" + l.get(i) + ", " + l.get(i + 1) + "]");
			}

			logAckState(builder.toString());
		}
	}

	private void maybeQueueAck(long timeMs, boolean isGap) {
		// Before any frame has been generated, every eliciting packet queues an ack immediately;
		// the log line is written only when the queue flag first turns on.
		if (lastAckFrame == null) {
			if (!ackQueued) {
				logger.log("Queueing ACK because the first packet should be acknowledged.");
			}

			ackQueued = true;
			return;
		}

		// Once queued, the counter stops growing until generateAck resets it.
		if (ackQueued)
			return;

		receivedSinceAck++;
		if (isGap)
			ackQueued = true;

		// After a frame has been sent, the first eliciting packet makes the counter 1 and sets the
		// alarm to timeMs + ackDelayMs, so with ackDelayMs 0 it is due at once; the second packet
		// makes it 2 and queues the ack.
		if (receivedSinceAck >= 2) {
			logger.log("Queueing ACK because we have " + receivedSinceAck + " received after the last ACK");
			ackQueued = true;
		} else if (ackAlarm == 0) {
			ackAlarm = timeMs + ackDelayMs;
			logger.log("Set ACK Alarm to " + ackAlarm);
		}

		if (hasNewGap())
			ackQueued = true;

		// A queued ack clears the alarm, so a later timer call takes the queued path and not the
		// expired-alarm path.
		if (ackQueued) {
			ackAlarm = 0;
		}
	}

	/**
	 * Returns null when nothing needs acknowledging. A timer call with nothing queued is also
	 * suppressed unless the alarm is set and has passed.
	 */
	public AckFrame generateAck(boolean sendTimerAck) {
		if (!ackEliciting)
			return null;

		long timeMs = System.currentTimeMillis();
		if (sendTimerAck) {
			// A timer call returns null unless an ack is queued or the alarm is set and its time
			// has been reached.
			if (!ackQueued && (ackAlarm == 0 || ackAlarm > timeMs)) {
				return null;
			} else if (!ackQueued && ackAlarm != 0) {
				logger.log("Sending ACK because the ACK timer expired");
			}
		}

		AckFrame ack = new AckFrame();
		// Delay runs from the latest largest-number receipt to now and is scaled by
		// AckFrame.toMillis with ackThreshold; the scaled value also sets how many ranges fit.
		long delayMs = timeMs - largestRecvTime;
		long scale = AckFrame.toMillis(delayMs, ackThreshold);
		ack.ackDelay = (int) scale;
		ack.ackRanges = buildAckRanges(ack.ackDelay);
		// This frame becomes the reference that isGap and hasNewGap compare against.
		lastAckFrame = ack;

		ackAlarm = 0;
		ackQueued = false;
		ackEliciting = false;
		receivedSinceAck = 0;

		return ack;
	}

	private boolean isGap(long packetNum) {
		if (lastAckFrame == null)
			return false;
		else if (packetNum < ignoreBelow)
			return false;
		return packetNum < lastAckFrame.getLargestAcked() && !lastAckFrame.containsPacket(packetNum);
	}

	private boolean hasNewGap() {
		if (lastAckFrame == null)
			return false;

		LongRange tail = ranges.getTail();
		if (tail == null)
			return false;
		// With a last largest acked of 10, a one-number tail [13, 13] is a new gap; [11, 11] is
		// not, because it directly follows.
		return tail.start > lastAckFrame.getLargestAcked() + 1 && (tail.length() == 1);
	}

	private long[] buildAckRanges(long ratio) {
		if (ranges.isEmpty())
			return new long[0];

		Vector rangeList = ranges.toList();
		long[] result = new long[rangeList.size() * 2];
		int pos = 0;
		// Walks the list from its last entry to its first, writing each range as start then end.
		for (int i = rangeList.size() - 1; i >= 0; --i) {
			LongRange range = (LongRange) rangeList.get(i);
			result[pos++] = range.start;
			result[pos++] = range.end;
		}
		int expectedRange = AckFrame.countFittingRanges(result, ratio);
		// Keep only the ranges that fit into the frame; the rest are dropped from the set.
		if (expectedRange * 2 != result.length) {
			long[] newResult = new long[expectedRange * 2];
			// With 5 ranges of which 3 fit, the first 6 longs are kept and the other 4 are removed
			// from the set, so those ranges are not reported again; excluded[1] is the end of the
			// first dropped range.
			long[] excluded = new long[result.length - 2 * expectedRange];
			System.arraycopy(result, 0, newResult, 0, expectedRange * 2);
			System.arraycopy(result, expectedRange * 2, excluded, 0, result.length - expectedRange * 2);
			ranges.excludeRanges(excluded);
			logger.log("The number of Ack ranges are too large, drop the Ack ranges below " + excluded[1]);
			return newResult;
		}
		return result;
	}

	/**
	 * Builds the string only when packet logging is enabled, because it walks every range.
	 */
	private void logAckState(String header) {
		if (!logger.session.isPacketLogEnabled())
			return;

		StringBuilder builder = new StringBuilder();

		if (header.length() > 0) {
			builder.append(header + ", ");
		}

		builder.append("LargestPacketNum: " + largestPacketNum + ", ");
		builder.append("LargestPacketRecvTime: " + largestRecvTime + ", ");
		builder.append("Packet Num Ranges: ");
		Vector rangeList = ranges.toList();
		for (int i = 0; i < rangeList.size(); ++i) {
			LongRange range = (LongRange) rangeList.get(i);
			builder.append("[" + range.start + ", " + range.end + "]");
		}
		builder.append(",");
		logger.log(builder.toString());
	}
}
