package SelveVik;

/**
 * A failed network exchange (disconnect, timeout, reset, interrupt) as the offline test
 * validator raises it in place of the real transport.
 */
public class NetworkException extends FunctionException {
    public NetworkException(String message) {
        super("", message);
    }
}
