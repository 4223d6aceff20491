package SelveVik;

/**
 * Adapts a FileTransferSession to ResultReporter (TransferListener and the flags event) through ListenerBase.
 */
class FileTransferDigitalOceanEventForwarder extends ListenerBase<Request, Object, S3MultipartPart> implements ResultReporter
{
    public FileTransferDigitalOceanEventForwarder(FileTransferSession task)
    {
        super(task);
    } 
    
}
