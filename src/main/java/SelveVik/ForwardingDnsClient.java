/*
 * Wraps a DnsClient and acts as its progress callback. Each callback is relayed to an optional
 * ProtocolEventListener under a different method name with the same arguments, and callbacks are
 * dropped when no listener is set. The constructor configures the engine, and getValueByName reads
 * its configuration.
 */
package SelveVik;

public class ForwardingDnsClient implements ProgressCallback
{
    private DnsClient engine = null;
    private ProtocolEventListener listener = null;

    public ForwardingDnsClient()
    {
        this(null);
    }

    public ForwardingDnsClient(
        final ProtocolEventListener listener)
    {
        this(listener, null);
    }

    public ForwardingDnsClient(
        final ProtocolEventListener listener,
        Object context)
    {
        this.listener = listener;
        try
        {
            // Without an explicit context, the wrapper itself is handed to the engine as context.
            if (context == null)
            {
                context = this;
            }
            this.engine = new DnsClient(this, context);
            // initializing is true while onStatus, setMode and setTimeout run and is set back to
            // false after them; a ProviderException from these calls is swallowed.
            this.engine.initializing = true;
            this.engine.onStatus(false);
            this.engine.setMode(0);
            this.engine.setTimeout(60);
        }
        catch (ProviderException e) {}
        this.engine.initializing = false;
    }

    public String getValueByName(
        final String s)
    {
        try {
            return engine.getConfigValueByName(s);
        }
        catch (ProviderException e)
        {
            // The checked ProviderException is rethrown inside ErrorCodeException, which needs no
            // throws clause here.
            throw new ErrorCodeException(e);
        }
    }

	@Override
	public void onStatus(int level, String message) {
        if (listener != null)
        {
            listener.onCode(level, message);
        }		
	}

	@Override
	public void onNotice(int level, String name, String message) {
        if (listener != null)
        {
            listener.onTriple(level, name, message);
        }		
	}

	@Override
	public void onRecord(int level, String message, int row, String key, boolean retry) {
        if (listener != null)
        {
            listener.onStatusDetail(level, message, row, key, retry);
        }		
	}

	@Override
	public void onBlock(String message, int level, byte[] packet, String source, String qualifier, String tag, boolean[] flags) {
        if (listener != null)
        {
            listener.onPayload(message, level, packet, source, qualifier, tag, flags);
        }
	}

	@Override
	public void onMessage(String message, int level, String detail) {
        if (listener != null)
        {
            listener.onNamedCode(message, level, detail);
        }		
	}
    
}
