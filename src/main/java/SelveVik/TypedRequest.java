package SelveVik;

public class TypedRequest extends EdiWriter {

	public TypedRequest(Object sink, Object settings) {
		super(sink, settings);
		// Only difference from EdiWriter: standard 3 is set at construction.
		this.setStandard(3);
	}

}
