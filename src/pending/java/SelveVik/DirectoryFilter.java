package SelveVik;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A file filter which accepts only directories whose name matches a pattern.
 * The no-argument constructor uses the pattern "*".
 */
class DirectoryFilter implements FilenameFilter {
	private String pattern = "*";
	
	public DirectoryFilter() {
	}

	public DirectoryFilter(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(File parent, String name) {
		// The name must equal the pattern ignoring case. Whether "*" acts as a wildcard depends on
		// NameUtils.equalsIgnoreCase.
		return new File(parent.getAbsolutePath(), name).isDirectory() && NameUtils.equalsIgnoreCase(name, pattern);
	}
}
