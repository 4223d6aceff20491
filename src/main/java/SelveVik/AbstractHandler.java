package SelveVik;

/**
 * Subclasses receive namespace, name, text and attributes through invoke2.
 */
abstract class AbstractHandler extends CryptoConfigBase {

	public AbstractHandler(final Object parent) {
		super(parent);
	}

	public abstract void invoke2(final String ns, final String name,
			final String chars, final String[] attrs);
}
