package SelveVik;

/**
 * Marker interface adding nothing to SmtpClientListener.
 */
public interface RowSource3 extends SmtpClientListener {
}
