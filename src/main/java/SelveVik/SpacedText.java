/*
 * Holds a label and a text built up by appending words with single-space separators; matchesLabel
 * compares labels ignoring case.
 */
package SelveVik;

public class SpacedText extends TextItem
{

	
	private String label = "";
	private String text = "";
	
	public SpacedText()
	{
		this("", "");
	}
	
	public SpacedText(String label, String text)
	{
		this.label = label;
		this.text = text;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setText(String value)
	{
		this.text = value;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void appendWord(String word)
	{
		if( text.length() > 0 )
		{
			text += " ";
		}
		text += word;
	}
	
	public void appendText(String text, boolean preserveExisting)
	{
		// With preserveExisting false the new text is joined with no space: "ab" then "c" gives
		// "abc".
		if( this.text.length() > 0 && preserveExisting )
		{
			this.text += " ";
		}
		this.text += text;
	}
	
	public boolean matchesLabel(String label)
	{
		return label.equalsIgnoreCase(this.label);
	}
}
