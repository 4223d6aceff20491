package SelveVik;

class SessionHandler extends ListenerBase<Request, Object, StunRequestParams>
    implements ExtendedSource {

	/**
	 * Everything is handled by the base listener.
	 */
	public SessionHandler(FileTransferSession source) {
		super(source);
	}

}
