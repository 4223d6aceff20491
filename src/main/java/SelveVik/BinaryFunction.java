package SelveVik;

public class BinaryFunction extends EdiTranslator {
	/**
	 * The 1 passed to isSimulable sets this function's simulable state.
	 */
	public BinaryFunction(Object value, Object level) {
		super(value, level);
		this.isSimulable(1);
	}
}
