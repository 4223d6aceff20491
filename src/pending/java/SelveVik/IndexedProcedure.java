package SelveVik;

/**
 * Immutable pairing of a procedure name with an index.
 */
class IndexedProcedure {
	public final DomainName procedure;
	public final int index;
	
	IndexedProcedure(int index, DomainName procedure) {
		this.index = index;
		this.procedure = procedure;
	}
	
}
