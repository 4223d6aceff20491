package SelveVik;

/**
 * Plain holder for one token's text and position; the fields carry no checks.
 */
public final class TokenInfo {

	public String text;
	public int start;
	public int end;
	public int line;
	public int column;
	public int length;
	public boolean quoted;
}
