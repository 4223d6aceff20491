/*
 * A token's position, text and arguments; new instances start at -1 with empty values.
 */
package SelveVik;

class TokenInfo3 {
	public int position;
	public String text;
	public String[] arguments;

	TokenInfo3() {
		position = -1;
		text = "";
		arguments = new String[0];
	}
}
