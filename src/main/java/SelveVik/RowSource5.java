package SelveVik;

/**
 * Marker type adding nothing to X12InterchangeListener.
 */
public interface RowSource5 extends X12InterchangeListener {

}
