package SelveVik;

/**
 * Binds a Route to the listener base with no behaviour of its own.
 */
class ObjectBinding extends ListenerBase<Request, Object, StunRequestParams> implements Versioned 
{
	public ObjectBinding(final Route route) {
		super(route);
	}
}
