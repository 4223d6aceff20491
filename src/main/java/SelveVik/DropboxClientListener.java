package SelveVik;

/**
 * Listener interface for archive events.
 */
public interface DropboxClientListener extends ComponentBaseListener
{
    /**
     * Reports an event with a status array the listener may change.
     */ 
    void onCell(int eventId, int resultCode, boolean[] acceptAndFlags);
}
