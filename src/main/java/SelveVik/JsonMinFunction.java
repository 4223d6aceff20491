/*
 * Computes the minimum, or with max set the maximum, of numeric values as a SQL function. If the
 * first argument is a JsonParser, the numbers come from the path in the second argument, searched
 * by the recursive findMinValue; otherwise the string forms of all arguments are expanded by
 * JsonSumFunction.collectValues and compared as doubles. The JSON branch logs a failure and
 * returns null, while the text branch throws on a non-numeric value.
 */
package SelveVik;

import java.util.Vector;

public class JsonMinFunction extends SqlFunction {
	private final boolean max;

	public JsonMinFunction() {
		this("JSON_MIN", false);
	}

	/**
	 * With max set the function gives the largest value instead (JSON_MAX).
	 */
	protected JsonMinFunction(String name, boolean max) {
		super(name, 8, 1, 2);
		this.max = max;
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		String path = null;
		JsonParser data = null;

		checkArgCount(args);

		String strColl[] = new String[args.length];

		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// Only position 0 may be a parsed document; its slot in strColl then stays null.
			if (i == 0 && arg instanceof JsonParser) {
				data = (JsonParser) arg;
				continue;
			}

			String ret = calendar.asString(arg, (String) null);
			strColl[i] = ret;
		}

		if (data != null) {
			// Without a path the members of the root are read, as for JSON text.
			path = JsonCountFunction.normalizePath(strColl.length > 1 ? strColl[1] : "$[x]");
			
			try {
				// Here a path with no numbers yields 0, while the text branch yields null when no
				// values are found.
				return readNumber(data, path, max);
			} catch (Exception e) {
				ConnectionView connection = context.getBindings();
				if (connection != null) {
					ConnectionLogger options = connection.getConnectionLogger();
					
					if (options != null) {
						options.logMessage(3, Messages.FUNC_ERRMSG
														, "{0}: {1}"
														, getName()
														, CodedException.messageOf(e)
													);
					}
				}
				
				return null;
			}
		}
		
		Double min = null;
		Vector<String> strList = JsonSumFunction.collectValues(strColl);
		for (String strVal : strList) {
			if (!StringUtil.isEmpty(strVal)) {
				try {
					double val = calendar.toDouble(strVal, 0d);
					// The first parsed value seeds the result; e.g. '3', '1', '2' gives 1, or 3
					// with max set.
					if (min == null)
						min = val;
					else if (max ? val > min : val < min)
						min = val;
				} catch (Exception e) {
					throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The value {0} is not a numeric.", new Object[]{strVal}), new Object[0]);
				}
			}
		}
		
		return min;
	}
	
	/**
	 * Reads the smallest number (the largest with max set) at the given path; a "[x]" in the path
	 * stands for every index of that array.
	 */
	static double readNumber(JsonParser source, String pattern, boolean max) throws Exception {
		Object val = findMinValue(source, pattern, max);
		if(val == null)
			return 0;
		
		return (Double)val;
	}
	
	private static Object findMinValue(JsonParser source, String pattern, boolean max) throws Exception {
		
		if(!pattern.contains("[x]")) {
			if(!source.hasPath(pattern))
				return (Double)null;
			
			source.selectPath(pattern);
			if(StringUtil.isDouble(source.getText()))
				return StringUtil.parseDouble(source.getText(), 0d);
			
			return (Double)null;
		}
		
		Object min = null;
		int length = pattern.length();
		// Only the first [x] is expanded here; later ones stay in the suffix for the recursive
		// call, e.g. '$.a[x].b' with three children tries '$.a[0].b' to '$.a[2].b'.
		int pos = pattern.indexOf("[x]");
		String prefix = pattern.substring(0, pos);
		String suffix = pattern.substring(pos + "[x]".length(), length);
		
		source.selectPath(prefix);
		// The child count is read before the loop because each recursive call moves the parser's
		// selection.
		int count = source.getChildCount();
		
		for(int i = 0; i < count; i++) {
			StringBuilder data = new StringBuilder();
			data.append(prefix);
			data.append("[");
			data.append(i);
			data.append("]");
			data.append(suffix);
			
			Object val = findMinValue(source, data.toString(), max);
			if(val != null) {
				if(min == null)
					min = val;
				else if(max ? (Double)val > (Double)min : (Double)val < (Double)min)
					min = val;
			}
		}
		
		return min;
	}
}
