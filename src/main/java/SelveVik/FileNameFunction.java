package SelveVik;

import java.io.File;

/**
 * Returns the file name part of a path, or an empty string for empty values
 * and directories.
 */
public class FileNameFunction extends BaseFunction3 implements StringArrayFunction {

	@Override
	public String evaluate(String s, String[] args) throws CodedException2 {
		try {
			if(!StringUtil.isEmpty(s) && !StringUtil.isDirectory(s)) {
				String val = new File(s).getName();
				return val;
			} else {
				return "";
			}
		} catch (Exception e) {
			int pos = Math.max(s.lastIndexOf("\\"), s.lastIndexOf("/"));
			String ret = s;
			if (pos >= 0)
				ret = s.substring(pos + 1);
			// "." and ".." are not file names, so they also give "".
			if (ret.equals("..") || ret.equals("."))
				return "";
			return ret;
		}
	}
}
