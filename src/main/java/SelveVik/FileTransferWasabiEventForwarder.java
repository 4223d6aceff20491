package SelveVik;

/**
 * All behaviour comes from ListenerBase; this class only supplies the route.
 */
class FileTransferWasabiEventForwarder extends ListenerBase<Request, Object, S3MultipartPart> implements FileTransferWasabiClientListener
{

    public FileTransferWasabiEventForwarder(FileTransferSession route)
    {
        super(route);
    }

}
