/*
 * Accepts only regular files in the given directory whose name NameUtil.equalsIgnoreCase reports
 * as matching the pattern, which defaults to "*".
 */
package SelveVik;

import java.io.FilenameFilter;

class WildcardFileFilter implements FilenameFilter
{
	private String pattern = "*";

	public WildcardFileFilter()
	{
		super();
	}

	public WildcardFileFilter(String pattern)
	{
		super();
		this.pattern = pattern;
	}

	@Override
	public boolean accept(java.io.File xdir, String name)
	{
		java.io.File xfile = new java.io.File(xdir.getAbsolutePath(), name);
		return (xfile.isFile() && NameUtil.equalsIgnoreCase(name, pattern));
	}
	
}
