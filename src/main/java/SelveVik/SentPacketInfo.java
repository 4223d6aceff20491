/*
 * Mutable holder of per-packet delivery values. getLength always returns 0, and toString prints
 * only first-sent time, sent time, rtt and delivered count.
 */
package SelveVik;

class SentPacketInfo
{
	public double inFlight = 0.0D;
	public double sentTime = 0.0D;
	public double deliveryRate = 0.0D;
	public long deliveredCount = 0L;
	public double firstSentTime = 0.0D;
	public boolean isAppLimited = false;
	public double rtt = 0.0D;

	public int getLength() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("first_sent_time=").append(firstSentTime).append(", sent_time=").append(sentTime).append(", p.rtt=").append(rtt).append(", p.delivered=").append(deliveredCount);

		return builder.toString();
	}
}
