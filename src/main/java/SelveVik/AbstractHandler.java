package SelveVik;

/**
 * Subclasses receive passphrase requests through onPassphraseRequest; the last argument is a
 * one-element array through which a new passphrase can be handed back.
 */
abstract class AbstractHandler extends CryptoConfigBase {

	public AbstractHandler(final Object parent) {
		super(parent);
	}

	public abstract void onPassphraseRequest(final String ns, final String name,
			final String chars, final String[] attrs);
}
