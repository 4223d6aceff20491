package SelveVik;

public class OsDetector {

	public OsDetector() {
	}
	
	public static String detectOsFamily() {
		String name = StringUtil.getSystemProperty("os.name", null);
		// A missing or empty os.name gives "" rather than null.
		if(name == null || name.length() == 0) return "";
		name = name.toLowerCase();
		
		// Matching is by substring and in this order, so any name containing "win" counts as
		// Windows first.
		if(name.indexOf("win") > -1) return "Windows";
		if(name.indexOf("mac") > -1) return "Mac";
		if(name.indexOf("linux") > -1 ||
				name.indexOf("solaris") > -1 ||
		   		name.indexOf("bsd") > -1) return "Unix";
		
		//If we don't recognize it, give it an empty string.
		return "";
	}
}
