package SelveVik;

/**
 * Adds page fetching to ResultCursor6.
 */
public interface ResultSetHandle extends ResultCursor6 {

	PageResult fetchPage() throws CodedException2;

}
