package SelveVik;

/**
 * Task that forwards TURN messages and completion to its owning connection.
 */
class NotifyingTask extends TurnAllocation
{

    // Member variables

    private RudpConnection owner = null;


    // Constructors

    public NotifyingTask(RudpConnection owner, ResultHandler listener, Object token)
    {
        // Call the base constructor.
        super(listener, token);
        // Store the TURN owner.
        this.owner = owner;
    }


    // Methods

    public void notifyMessage(int messageClass, String message)
    {
        // Notify the owner of the message.
        owner.handleMessage(messageClass, message);
    }

    public void notifyDone()
    {
        // Notify the owner that the transaction is complete.
        owner.onTransactionDone();
    }

}
