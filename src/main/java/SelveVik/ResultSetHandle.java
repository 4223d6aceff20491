package SelveVik;

/**
 * Adds page fetching to ResultPageCursor.
 */
public interface ResultSetHandle extends ResultPageCursor {

	ResultCursor getCurrentPage() throws CodedException2;

}
