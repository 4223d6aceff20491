/*
 * Script function that tests whether a path lies inside a base directory after resolving both to
 * canonical form. It returns caller-chosen text for each outcome.
 */
package SelveVik;

import java.io.File;

public class PathUnderFunction extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String s, String as[]) throws CodedException2
	{
		boolean ret = false;
		// Without a base path argument it fails with an error naming the class.
		if (as.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "You must set one parameter.");
		File forCheck = new File(s);
		File basePath = new File(as[0]);
		try
		{
			String checkPath = forCheck.getCanonicalPath();
			String baseCanonical = basePath.getCanonicalPath();
			// Compare whole path segments so "/a/bc" is not taken as lying under "/a/b"
			String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
			ret = checkPath.equals(baseCanonical) || checkPath.startsWith(basePrefix);
		} catch (Exception e)
		{
			// Any error while resolving either path counts as not lying under the base.
			ret = false;
		}
		// Optional second and third arguments replace the returned "true" and "false".
		String value1 = "true";
		String value2 = "false";
		if (as != null && as.length > 1)
			value1 = as[1];
		if (as != null && as.length > 2)
			value2 = as[2];
		return ret ? value1 : value2;
	}
}
