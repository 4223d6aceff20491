package SelveVik;

/**
 * Represents an element that provides chain methods for options.
 */
interface FluentOptionBuilder extends ElementList2
{
	/**
	 * Uses the specified flag to enable the option.
	 */
	public FluentOptionBuilder withEnabled(boolean flag);
}
