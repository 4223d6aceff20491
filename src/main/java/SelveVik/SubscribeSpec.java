package SelveVik;

/**
 * Has no members beyond those of ResultSink8.
 */
public interface SubscribeSpec extends ResultSink8
{
}
