package SelveVik;

/**
 * Has no members beyond those of EdiWriterListener.
 */
public interface SubscribeSpec extends EdiWriterListener
{
}
