/*
 * Holds a name, a parameter map, a title and a flag; the constructor sets the name and map and
 * starts the title as an empty string.
 */
package SelveVik;

import java.util.HashMap;

class ParamRecord
{
	private String title;
	private boolean flag;
	private String name;
	private HashMap<String, String> params;

	public String getName()
	{
		// A null name reads back as an empty string.
		return (name == null ? "" : name);
	}
	
	public HashMap<String, String> getParams()
	{
		return params;
	}	

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isFlag()
	{
		return flag;
	}

	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}

	public ParamRecord(String name, HashMap<String, String> params)
	{
		this.name = name;
		// Keeps the caller's map itself, so changes made through getParams or by the caller are
		// shared.
		this.params = params;
		this.title = "";
	}
}
