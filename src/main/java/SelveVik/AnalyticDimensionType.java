/*
 * Wraps the one-value Kind enum behind a private constructor and exposes the single shared
 * analyticDimension instance.
 */
package SelveVik;

public class AnalyticDimensionType {
	private Kind type;

	public enum Kind {
		AnalyticDimension,
	}

	public static AnalyticDimensionType analyticDimension = new AnalyticDimensionType(Kind.AnalyticDimension);
	
	private AnalyticDimensionType(Kind type) {
		super();
		this.type = type;
	}
}
