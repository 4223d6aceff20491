package SelveVik;

/**
 * Default concrete subclass of {@link HttpNameValuePair}.
 */
public class DefaultNameValuePair extends HttpNameValuePair {

}
