package SelveVik;

/**
 * All behaviour comes from ListenerBase; this class only supplies the route.
 */
class EngineBinder extends ListenerBase<Request, Object, StunRequestParams> implements ProtocolListener
{

    public EngineBinder(FileTransferSession route)
    {
        super(route);
    }

}
