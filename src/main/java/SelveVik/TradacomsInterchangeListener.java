package SelveVik;

/**
 * Marker type adding nothing to X12InterchangeListener.
 */
public interface TradacomsInterchangeListener extends X12InterchangeListener {

}
