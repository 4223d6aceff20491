package SelveVik;

/**********************************************************************************
 * PairValue.
 **********************************************************************************/

public class PairValue extends CloneableBase
{
	// -f-- Primary string property.
	private TextBuffer primary;

	/**
	 * Return primary property. 
	 */
	
	public String getPrimary()
	{
		return primary.getText();
	}
	
	/**
	 * Set primary property.
	 */
	
	public void setPrimary(String PPrimary)
	{
		primary.setText(PPrimary);
	}
	
	// -f-- Secondary string property.
	private TextBuffer secondary;
	
	/**
	 * Return secondary property. 
	 */
	
	public String getSecondary()
	{
		return secondary.getText();
	}
	
	/**
	 * Set secondary property.
	 */
	
	public void setSecondary(String PSecondary)
	{
		secondary.setText(PSecondary);
	}
	
	// -f-- Level int property.
	private int level;
	
	/**
	 * Return level property. 
	 */
	
	public int getLevel()
	{
		return level;
	}
	
	/**
	 * Set level property.
	 */
	
	public void setLevel(int PLevel)
	{
		level = PLevel;
	}
	
	/**
	 * Create PairValue.
	 */
	
	public PairValue()
	{
		super();
		primary = new TextBuffer();
		secondary = new TextBuffer();
		// A new pair starts at level 2 with both text properties empty buffers, never null.
		level = 2;
	}
	
	/**
	 * Clone.
	 */
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The clone gets its own primary and secondary buffers, so setting one pair leaves the other.
		PairValue LCopy = (PairValue) super.clone();
		LCopy.primary = new TextBuffer().append(primary);
		LCopy.secondary = new TextBuffer().append(secondary);
		return LCopy;
	}
	
	/**
	 * Equals.
	 */
	
	@Override
	public boolean equals(Object PObj)
	{
		if (PObj instanceof PairValue)
		{
			PairValue LOther = (PairValue) PObj;
			// Equality compares both text values and the level, but hashCode stays the inherited
			// one, so equal pairs may hash differently.
			return LOther.primary.valueEquals(primary.getValue()) && LOther.secondary.valueEquals(secondary.getValue()) &&
					LOther.level == level;
		}
		else return super.equals(PObj);
	}
	
	/**
	 * Hashcode.
	 */	
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
}
