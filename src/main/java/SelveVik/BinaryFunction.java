package SelveVik;

public class BinaryFunction extends EdiTranslator {
	/**
	 * The 1 passed to setComponentType sets this function's component type.
	 */
	public BinaryFunction(Object value, Object level) {
		super(value, level);
		this.setComponentType(1);
	}
}
