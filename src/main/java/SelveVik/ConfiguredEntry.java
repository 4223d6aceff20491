package SelveVik;

/**
 * An X12Interchange that always uses standard 3, set once in the constructor.
 */
public class ConfiguredEntry extends X12Interchange
{
	public ConfiguredEntry(Object sender, Object owner)
	{
		super(sender, owner);
		setStandard(3);
	}
}
