/*
 * Base for a named, described option that can be applied to or tested against a Privilege; clone
 * returns the subclass's copy instead of using Object.clone.
 */
package SelveVik;

abstract class Option
{
	protected final String name;
	protected final String description;
	
	protected Option(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	
	public String getName() { return name; }
	public String getDescription() { return description; }
	
	public abstract void setPriority(int priority);	
	public abstract void apply(Privilege device);
	public abstract boolean accepts(Privilege device) throws Exception;
	public abstract Option copy();
	
	public Object clone() throws CloneNotSupportedException
	{
		return this.copy();
	}
}
