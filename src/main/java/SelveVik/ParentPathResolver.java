/*
 * Returns the parent directory of a path, or an empty string for an empty path.
 */
package SelveVik;

public class ParentPathResolver extends BaseFunction3 implements StringArrayFunction {

	@Override
	public String evaluate(String dir,String[] parms) throws CodedException2 {
		if(StringUtil.isEmpty(dir)) return "";
		try {
			return StringUtil.getParentDirectory(dir);
		}
		catch(Exception ex) {
			// When the library call throws, the path is cut at the last '/' or '\': "a/b\c" gives
			// "a/b". A name with no separator is returned whole, and "." or ".." become empty.
			String parentDir = null;
			int backSlash = dir.lastIndexOf("\\");
			int forwardSlash = dir.lastIndexOf("/");
			int lastSlash = Math.max(backSlash,forwardSlash);
			if(lastSlash >= 0) parentDir = dir.substring(0,lastSlash);
			else parentDir = dir;
			if(parentDir.equals("..") || parentDir.equals(".")) parentDir = "";
			return parentDir;
		}
	}
}
