package SelveVik;

/**
 * One validation event kept in the result tree: its code, text, segment position and tag, element
 * and loop ids, severity and the element, component and character positions.
 */
class SourceItem {
	public int elementType;
	public String lexeme;
	public int position;
	public String sourceCode;
	public String diagnostic;
	public String context;
	public String dialect;
	public int charDataType;
	public int characterSet;
	public int priority;
}
