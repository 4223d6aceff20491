package SelveVik;

/**
 * Adapts a FileTransferSession to RequestListener through ListenerBase.
 */
class ServerTaskAdapter extends ListenerBase<Request, Object, StunRequestParams> implements RequestListener
{
    public ServerTaskAdapter(FileTransferSession task)
    {
        super(task);
    } 
    
}
