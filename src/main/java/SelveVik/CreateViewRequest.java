/*
 * Holds a label and value fixed at construction, plus an alias and enabled flag set afterwards;
 * alias stays null and enabled stays false until their setters run.
 */
package SelveVik;

class CreateViewRequest
{
	private String label = null;
	private String value = null;
	private String alias = null;
	private boolean enabled;

	public String getLabel()
	{
		return this.label;
	}

	public String getValue()
	{
		return this.value;
	}

	public String getAlias()
	{
		return this.alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean flag)
	{
		this.enabled = flag;
	}

	public CreateViewRequest(String label, String value)
	{
		this.label = label;
		this.value = value;
	}
}
