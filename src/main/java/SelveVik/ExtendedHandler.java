package SelveVik;

/**
 * Marker interface that adds nothing to TransferListener.
 */
public abstract interface ExtendedHandler
  extends TransferListener
{}
