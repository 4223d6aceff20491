package SelveVik;

import java.util.ArrayList;

/**
 * A message collector returns the collected messages en-masse for processing.
 */
public class MessageCollector implements ThrowingAction
{
    private ArrayList<String> messages = new ArrayList<>();

    /**
     * Returns all messages in an array and resets the collection.
     */
    public String[] drain()
    {
        // The array is copied before the list is cleared, so the caller keeps the messages
        // returned.
        String[] result = messages.toArray( new String[ messages.size() ] );
        messages.clear();
        return result;
    }

    /**
     * Implements ThrowingAction to reset the collection
     */
    @Override
    public void execute() throws Exception
    {
        // Discards collected messages without returning them.
        messages.clear();
    }
}
