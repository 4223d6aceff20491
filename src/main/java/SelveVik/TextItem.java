package SelveVik;

/**
 * A named piece of text, such as a header field: its name and value are its label and text.
 */
public abstract class TextItem
{
	public abstract String getLabel();

	public abstract String getText();

	public String getName()
	{
		return getLabel();
	}

	public String getValue()
	{
		return getText();
	}
}
