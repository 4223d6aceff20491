package SelveVik;

/**
 * Relays client events to the socket connection; every event is dropped when no listener is set.
 */
class ForwardingCallbacks extends RudpClientAdapter
{
    private SocketConnection listener = null;

    public ForwardingCallbacks(SocketConnection listener, Object endpoint, Object stream)
    {
        super(endpoint, stream);
        this.listener = listener;
    }

    public void onClosed(int code, String reason)
    {
        if (listener != null)
        {
            // The close code is handed to setLimit; the reason text is not passed on.
            listener.setLimit(code);
        }
    }

    public void onDataDelivered(byte[] data)
    {
        if (listener != null)
        {
            listener.onPayload(data);
        }
    }

    public void onFailure(int code, String message)
    {
        if (listener != null)
        {
            listener.closeWithError(code, message);
        }
    }
}
