package SelveVik;

import java.io.File;
import java.util.Date;

/**
 * Returns the last-modified time of a file, formatted with "s".
 * 
 */
public class LastModifiedFunction extends BaseFunction3 implements
		StringArrayFunction {
	/**
	 * An empty name gives "". A missing file reports 0 from lastModified, so it formats as the
	 * epoch.
	 */
	@Override
	public String evaluate(String name, String[] parameter)
			throws CodedException2 {

		if (StringUtil.isEmpty(name)) {
			return "";
		}

		File file = new File(name);

		long lastModified = file.lastModified();

		DateTime dt = new DateTime(new Date(lastModified));

		return dt.format("s");
	}
}
