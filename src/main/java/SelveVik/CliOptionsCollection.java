package SelveVik;

import java.util.Vector;

public class CliOptionsCollection
{
	private Vector<CliOption> options = new Vector<CliOption>();

	/**
	 * Adds the provided option to this collection of options.
	 * @param option The <b>CliOption</b> to add to this collection of options.
	 * @return Returns a reference to this CliOptionsCollection, allowing chaining of add().
	 */
	public CliOptionsCollection add(CliOption option)
	{
		options.add(option);
		return this;
	}
	
	public Vector<CliOption> getOptions()
	{
		return options;
	}
	
	/**
	 * Returns true if this collection of options contains a <b>CliOption</b> with this switch
	 * name.
	 * @param switchName The name of the switch to look for in this collection of options. 
	 */
	public boolean contains(String switchName)
	{
		
		// Names are normalized before comparing, so stored switch names must already be in
		// normalized form to match.
		switchName = TextUtil.normalize(switchName);
		
		for (CliOption option : options)
			if (switchName.equals(option.getShortName()) || switchName.equals(option.getLongName()))
				return true;
		
		return false;
	}
	
	/**
	 * Returns the first option whose main or alternate switch name matches, or null when none
	 * does.
	 */
	public CliOption find(String switchName)
	{
		switchName = TextUtil.normalize(switchName);
		
		for (CliOption c : options)
			if (switchName.equals(c.getShortName()) || switchName.equals(c.getLongName()))
				return c;
		
		return null;
	}
}
