package SelveVik;

/**
 * Adapts a FileTransferSession to ResultReporter (TransferListener and the flags event) through ListenerBase.
 */
class ServerTaskAdapter extends ListenerBase<Request, Object, StunRequestParams> implements ResultReporter
{
    public ServerTaskAdapter(FileTransferSession task)
    {
        super(task);
    } 
    
}
