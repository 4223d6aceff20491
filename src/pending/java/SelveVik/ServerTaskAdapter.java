package SelveVik;

/**
 * Adapts a FileTransferSession to TransferListener through ListenerBase.
 */
class ServerTaskAdapter extends ListenerBase<Request, Object, StunRequestParams> implements TransferListener
{
    public ServerTaskAdapter(FileTransferSession task)
    {
        super(task);
    } 
    
}
