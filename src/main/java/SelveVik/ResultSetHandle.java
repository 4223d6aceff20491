package SelveVik;

/**
 * Adds page fetching to ResultCursor6.
 */
public interface ResultSetHandle extends ResultCursor6 {

	ResultCursor getCurrentPage() throws CodedException2;

}
