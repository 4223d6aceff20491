package SelveVik;

/**
 * Default concrete subclass of {@link NameValuePair2}.
 */
public class DefaultNameValuePair extends NameValuePair2 {

}
