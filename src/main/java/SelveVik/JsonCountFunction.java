package SelveVik;

import java.util.Vector;

/**
 * Retrieves a count of elements in a specified JSON formatted column.
 */
public class JsonCountFunction extends SqlFunction {
	
	public JsonCountFunction() {
		super("JSON_COUNT", 4, 1, 2);
	}
	
	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		
		JsonParser info = null;
		
		checkArgCount(args);
		
		String[] strArgs = new String[args.length]; 

		for(int i = 0; i < args.length; i++) {

			Object arg = args[i];

			if(i == 0) {
				// A JsonParser in the first argument switches to path matching over the parsed
				// document; its strArgs slot stays null.
				if(arg instanceof JsonParser) {
					info = (JsonParser)arg;
					continue;
				}
			}

			String textArg = calendar.asString(arg, "");
			strArgs[i] = textArg;
		}
		
		if(info != null) {
			
			// As for JSON text, at least 2 parameters are needed.
			if(strArgs.length < 2) {
				return null;
			}
			String path = normalizePath(strArgs[1]);

			// Default is to return null value.
			try {
				// Any error during matching is logged and turns the result into null rather than
				// being rethrown.
				return countMatches(info, path);
			}
			catch(Exception e) {
				
				// Log exception.
				ConnectionView meta = context.getBindings();
				if (meta != null) {
					ConnectionLogger log = meta.getConnectionLogger();
					if (log != null) {
						log.logMessage(
								3, 
								Messages.FUNC_ERRMSG, 
								"{0}: {1}", 
								"JSON_COUNT", 
								CodedException.messageOf(e));
					}
				}
			}
			
			return null;
		}
		
		// At least 2 parameters are needed.
		if(strArgs.length < 2) {
			return null;
		}
		
		if(strArgs[0] == null) {
			return null;
		}
		
		Vector values = JsonSumFunction.collectValues(strArgs);

		int value = 0;
		// Counts only non-null collected values.
		for(Object val : values) {
			if(val != null) {
				++value;
			}
		}
		
		return value;
	}
	
	public static String normalizePath(String path) throws Exception {
		
		// Add prefix to path if needed.
		if(!path.startsWith("$") && !path.startsWith("/json")) {
			
			StringBuilder normalPath = null;
			
			// A path containing a slash is treated as a /json path, otherwise
			// as a simple path with just member accessors.
			boolean expandSegments = path.indexOf('/') >= 0;
			
			if(expandSegments == true) {
				
				normalPath = new StringBuilder("/json");
				if(path.charAt(0) != '/') {
					normalPath.append('/');
				}
			}
			else {
				normalPath = new StringBuilder("$");
				if(path.charAt(0) != '.') {
					
					normalPath.append(".");
				}
			}
			
			normalPath.append(path);
			
			path = normalPath.toString();
		}
		
		return path;
	}
	
	final public static String INDEX_PATTERN = "[x]";

	static int countMatches(JsonParser info, String path) throws Exception {
		int result = 0;
		// Each "[x]" is expanded into every index up to the count at the prefix, recursing for
		// later wildcards; the result is the number of concrete paths that exist.
		if(!path.contains(INDEX_PATTERN)) {
			if(info.containsPath(path)) {
				result = 1;
			}
		}
		else {
			int len = path.length();
			int idx = path.indexOf(INDEX_PATTERN);
			String preIdx = path.substring(0, idx);
			String postIdx = path.substring(idx + INDEX_PATTERN.length(), len);
			// Sets the base path so getCount returns the element count at the prefix; recursion
			// then changes the base path again.
			info.setBasePath(preIdx);

			int count = info.getCount();
			for(int i = 0; i < count; ++i) {
				
				StringBuilder newPath = new StringBuilder();
				newPath.append(preIdx);
				newPath.append("[");
				newPath.append(i);
				newPath.append("]");
				newPath.append(postIdx);
				
				result += countMatches(info, newPath.toString());
			}
		}
		
		return result;
	}
}
