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
		// The name must match the pattern ignoring case; "*" and "?" act as wildcards, as in
		// AngleBracketWildcardMatcher.matchPattern.
		return new File(parent.getAbsolutePath(), name).isDirectory() && AngleBracketWildcardMatcher.matchIgnoreCase(name, pattern);
	}
}
