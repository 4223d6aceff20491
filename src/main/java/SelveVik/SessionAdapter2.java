/*
 * Script session that owns an XmlScanner for its provider context and keeps the manager only when
 * it is a MarkerInterface. initialize resets the scanner and turns on DOM building and full input,
 * and a close change flips the scanner's closed state before the base class handles it.
 */
package SelveVik;

@SuppressWarnings("MethodMayBeStatic")
public class SessionAdapter2 extends ScriptSession {
	private XmlScanner sessionHandle = null;
	private MarkerInterface sessionState = null;

	public SessionAdapter2(Object manager, Object providerContext) {
		super(providerContext);
		if (manager instanceof MarkerInterface) {
			this.sessionState = (MarkerInterface) manager;
		}

		this.sessionHandle = new XmlScanner(null, providerContext);
	}

	@Override
	public void onCloseChanged(boolean closed) {
		if (this.sessionHandle != null) {
			this.sessionHandle.toggleClosed();
		}

		super.onCloseChanged(closed);
	}

	public void initialize() throws ProviderException {
		this.configure();
	}

	private void configure() throws ProviderException {
		this.sessionHandle.resetParser();
		this.sessionHandle.setBuildDom(true);
		this.sessionHandle.setFullInput(true);
	}
}
