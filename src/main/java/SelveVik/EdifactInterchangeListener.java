package SelveVik;

/**
 * Query context interface; adds no members to X12InterchangeListener.
 *
 * @see X12InterchangeListener
 */
public interface EdifactInterchangeListener extends X12InterchangeListener {
    
}
