/*
 * Sums numbers pulled from JSON along one of two routes. When the first argument is a JsonParser,
 * sumValues walks a normalized path. Its failures are logged through the connection logger where
 * there is one, and the call returns null. Otherwise collectValues turns the text and path into
 * queries over a parsed DOM, and the returned strings are parsed and added up. Any failure inside
 * collectValues is rethrown as a function exception.
 */
package SelveVik;

import java.util.Vector;

/**
 * JSON_SUM takes either a JsonParser with a path, or JSON text with an optional path, and sums the
 * numeric values found.
 */
public class JsonSumFunction extends SqlFunction
{
	public JsonSumFunction()
	{
		super("JSON_SUM", 8, 1, 2); //$NON-NLS-1$
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] values) throws Exception
	{
		
		int i = 0;
		JsonParser writer = null;

		checkArgCount(values);

		String[] data = new String[values.length];
		for (i = 0; i < values.length; i++)
		{
			Object value = values[i];
			// Only the first argument may be a JsonParser; in that case data[0] stays null.
			if ((i == 0) && (value instanceof JsonParser))
				writer = (JsonParser) value;
			else
				data[i] = calendar.asString(value, (String) null);
		}

		if (writer != null)
		{
			// Without a second argument the parser route uses "$[x]" before normalizing.
			String path = JsonCountFunction.normalizePath(data.length > 1 ? data[1] : "$[x]");
			double sum = 0;
			try
			{
				sum = sumValues(writer, path);
			}
			catch (Exception e)
			{
				//Report error via logging interface
				ConnectionView bindings = context.getBindings();
				// Errors from the JsonParser path are logged where possible and give null instead of
				// being thrown.
				if (bindings == null)
					return null;
				ConnectionLogger options = bindings.getConnectionLogger();
				if (options == null)
					return null;
				options.logMessage(
					3, Messages.FUNC_ERRMSG, "{0}: {1}", "JSON_SUM", CodedException.messageOf(e));
				return null;
			}
			return Double.valueOf(sum);
		}

		Vector<String> results = collectValues(data);

		double sum = 0;
		// totalValue stays null until a non-null value is summed, so an empty or all-null result
		// returns null rather than 0.
		Double totalValue = null;
		for (String o : results)
		{
			if (o == null)
				continue;
			String str = o;
			try
			{
				// An exception from parsing becomes a "not a numeric" function error naming the
				// offending string.
				sum = sum + StringUtil.parseDouble(str, 0.0);
			}
			catch (Exception e)
			{
				throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format( //$NON-NLS-1$
					"The value {0} is not a numeric.", new Object[] { str }), new Object[0]);
			}
			totalValue = Double.valueOf(sum);
		}
		return totalValue;
	}

	/**
	 * Builds a DOM from parameters[0] and returns the value at the chosen indexes, with null where
	 * an element has no node under the suffix. Empty input gives an empty vector.
	 */
	public static Vector<String> collectValues(String[] parameters) throws CodedException2
	{
		try
		{
			
			String input = parameters[0];
			if (StringUtil.isEmpty(input))
			{
				
				return new Vector<String>();
			}

			String jsPath = ""; //$NON-NLS-1$
			if (parameters.length >= 2)
				jsPath = parameters[1];

			// paths not starting with "/" use zero-based indexes
			boolean isUnix = false;
			// The choice is made before "$" is stripped, so "$..." paths count as zero-based.
			if (!jsPath.startsWith("/")) //$NON-NLS-1$
				isUnix = true;

			if (jsPath.startsWith("$")) //$NON-NLS-1$
				jsPath = jsPath.substring(1);

			StringBuffer xPath = new StringBuffer();
			StringBuffer xPath2 = new StringBuffer();
			String innerPath = ""; //$NON-NLS-1$
			xPath.append("/json/"); //$NON-NLS-1$
			// Only the first bracket pair is used. Text before it, with dots turned to slashes,
			// extends the base query, and text after it becomes a suffix for each element.
			// Example: "items[x].price" gives "/json/items/", the suffix "/price" and the inner
			// text "x". Without brackets the base query stays "/json/" and every child is taken.
			int iStart = jsPath.indexOf("["); //$NON-NLS-1$
			int iEnd = jsPath.indexOf("]"); //$NON-NLS-1$
			if ((iStart != -1) && (iEnd != -1))
			{
				String fixedPath = jsPath.substring(0, iStart).replace('.', '/');
				xPath.append(fixedPath);
				if (!fixedPath.endsWith("/") && (fixedPath.length() > 0)) //$NON-NLS-1$
					xPath.append("/"); //$NON-NLS-1$
				String endPath = jsPath.substring(iEnd + 1).replace('.', '/');
				if (!endPath.startsWith("/") && (endPath.length() > 0)) //$NON-NLS-1$
					xPath2.append("/"); //$NON-NLS-1$
				xPath2.append(endPath);
				innerPath = jsPath.substring(iStart + 1, iEnd);
			}

			boolean all = false;
			boolean bRange = false;
			int from = -1;
			int to = -1;
			try
			{
				if (innerPath.length() > 0)
				{
					// For a range "a..b", an unparsable bound becomes -1, and to == -1 leaves the
					// range open at the top. The inner text "x" selects every element, and any
					// other text selects a single index.
					int index = innerPath.indexOf(".."); //$NON-NLS-1$
					if (index > -1)
					{
						bRange = true;
						from = StringUtil.parseInt(innerPath.substring(0, index), -1);
						to = StringUtil.parseInt(innerPath.substring(index + 2), -1);
					}
					else if (innerPath.equalsIgnoreCase("x")) //$NON-NLS-1$
					{
						all = true;
					}
					else
					{
						from = StringUtil.parseInt(innerPath, -1);
					}
				}
				else
				{
					all = true;
				}
			}
			catch (Exception ipe)
			{
				throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format( //$NON-NLS-1$
					"Invalid path :{0}, {1}.", new Object[] { jsPath, CodedException.messageOf(ipe) }), new Object[0]); //$NON-NLS-1$
			}

			JsonCore reader = new JsonCore(null, new Object());
			reader.setBuildDom(true);
			reader.setInput(input);
			reader.setZeroBased(isUnix);
			int indexTotal = 0;
			Vector<String> values = new Vector<String>();
			PathNode3 node = reader.select((xPath.toString()));
			if (node != null)
			{
				indexTotal = node.getChildCount();
				for (int i = 0; i < indexTotal; i++)
				{
					// The loop counter is shifted to the path's own indexing. Example: for a
					// one-based path, "[2]" matches i = 1.
					int jsonIndex = isUnix ? i : (i + 1);
					boolean add = false;
					if (bRange)
					{
						if ((jsonIndex >= from) && ((jsonIndex <= to) || (to == -1)))
							add = true;
					}
					else if (all)
					{
						add = true;
					}
					else if (jsonIndex == from)
					{
						add = true;
					}
					if (add)
					{
						String value = null;
						PathNode3 n = reader.select((xPath.toString() + "[" + jsonIndex + "]" + xPath2.toString())); //$NON-NLS-1$ //$NON-NLS-2$
						if (n != null)
							value = n.getValue();
						values.add(value);
					}
				}
			}
			return values;
		}
		catch (Exception e)
		{
			throw SqlFunctionMessages.newException("Function", CodedException.messageOf(e), new Object[0]); //$NON-NLS-1$
		}
	}

	/**
	 * Without "[x]", returns the parsed text at path, or 0.0 when the path is absent. Otherwise it
	 * splits at the first "[x]", counts the segments under the prefix and recurses on
	 * prefix[i]suffix for i from 0. Any further "[x]" in the suffix is expanded the same way.
	 */
	static double sumValues(JsonParser writer, String path) throws Exception
	{
		if (path.contains("[x]") == false)
		{
			double total = 0;
			if (writer.hasXPath(path) == false)
				return 0.0;
			writer.setXPath(path);
			total = StringUtil.parseDouble(writer.getText(), 0.0);
			return total;
		}

		double total = 0;
		int len = path.length();
		int iAll = path.indexOf("[x]");
		String prefix = path.substring(0, iAll);
		String suffix = path.substring(iAll + "[x]".length(), len);

		writer.setXPath(prefix);
		int count = writer.getSegmentCount();
		for (int i = 0; i < count; i++)
		{
			StringBuilder innerPath = new StringBuilder();
			innerPath.append(prefix);
			innerPath.append("[");
			innerPath.append(i);
			innerPath.append("]");
			innerPath.append(suffix);
			total += sumValues(writer, innerPath.toString());
		}
		return total;
	}
}
