/*
 * Pairs a string value with an enabled flag; the no-argument form holds an empty string and false,
 * and clone builds a new entry from both fields.
 */
package SelveVik;

public class OptionEntry
{
	private String value = "";
	private boolean enabled = false;
	
	public OptionEntry()
	{
		
	}
	
	public OptionEntry(final String value, final boolean enabled)
	{
		this.value = value;
		this.enabled = enabled;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	/** {@inheritDoc} */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new OptionEntry(this.value, this.enabled);
	}
}
