/*
 * Callback for a row given with its value, or for a row deletion.
 */
package SelveVik;

interface RowHandler {
	void onRow(int row, String value);
	void onDelete(int row);
}
