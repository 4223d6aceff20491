package SelveVik;

public class X12ComponentTypeEdiTranslator extends EdiTranslator {
	/**
	 * The 1 passed to setComponentType sets this function's component type.
	 */
	public X12ComponentTypeEdiTranslator(Object value, Object level) {
		super(value, level);
		this.setComponentType(1);
	}
}
