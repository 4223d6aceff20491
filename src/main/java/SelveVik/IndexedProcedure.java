/*
 * Holds a procedure TableSource together with an int index in final fields.
 */
package SelveVik;

class IndexedProcedure {
	public final TableSource procedure;
	public final int index;
	
	IndexedProcedure(int index, TableSource procedure) {
		this.index = index;
		this.procedure = procedure;
	}
	
}
