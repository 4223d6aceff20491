package SelveVik;

/**
 * Marker interface that adds nothing to ClientEventListener, the events of the SFTP client.
 */
public abstract interface ExtendedHandler
  extends ClientEventListener
{}
