package SelveVik;

/**
 * Holds the measurements of one delivery-rate sample.
 */
class RateSample
{
    public boolean appLimited;
    public double interval;
    public long priorDelivered;
    public long delivered;
    public double deliveryRate;
    public double sendRate;
    public double sendElapsed;
    public double ackElapsed;
    public long inFlight;

    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        // Only some fields are printed, and no closing bracket is appended.
        buff.append("[").append("is_app_limited=" + appLimited).append("\tinterval=" + interval).append("\tprior_delivered=" + priorDelivered).append("\tdelivered=" + delivered).append("\tdelivery_rate=").append(deliveryRate).append("\tsend_elapsed=" + sendElapsed).append("\tack_elapsed=" + ackElapsed);
        return buff.toString();
    }
}
