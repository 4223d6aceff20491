package SelveVik;

/**
 * Adds no members of its own.
 */
public interface TradacomsEdiWriterListener extends EdiWriterListener {



}
