package SelveVik;

/**
 * Immutable pairing of a procedure name with an index.
 */
class IndexedProcedure {
	public final QueryNode2 procedure;
	public final int index;
	
	IndexedProcedure(int index, QueryNode2 procedure) {
		this.index = index;
		this.procedure = procedure;
	}
	
}
