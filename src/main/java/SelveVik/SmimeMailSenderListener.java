package SelveVik;

/**
 * Marker interface adding nothing to SmtpClientListener.
 */
public interface SmimeMailSenderListener extends SmtpClientListener {
}
