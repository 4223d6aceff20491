package SelveVik;

class HandlerFactory {
	static RelationExpander createHandler(int datatype) {
		switch (datatype) {
			case 91:
			case 92:
			case 93:
				return new DateRangeSplitter();
			default:
				return new NullRowProvider();
		}
	}
}
