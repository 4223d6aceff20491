package SelveVik;

/**
 * An error of a STUN or TURN transaction: an error response of the server (its code, e.g. 401 or
 * 437) or a failure of the client (codes from 2000).
 */
public class StunException extends ProviderException
{
  public StunException(int errorCode, String message)
  {
    super(errorCode, message);
  }

  public StunException(String message)
  {
    super(message);
  }
}
