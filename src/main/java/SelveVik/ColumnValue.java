package SelveVik;

/**
 * An open data source, known to its environment by id.
 */
interface ColumnValue extends SessionHandle {

	long getId();
}
