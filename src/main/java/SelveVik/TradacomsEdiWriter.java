package SelveVik;

public class TradacomsEdiWriter extends EdiWriter {

	public TradacomsEdiWriter(Object sink, Object settings) {
		super(sink, settings);
		// Only difference from EdiWriter: standard 3 is set at construction.
		this.setStandard(3);
	}

}
