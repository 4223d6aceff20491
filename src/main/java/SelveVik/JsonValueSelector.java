/*
 * Supplies a row cursor's column values from JSON text. parseState builds a lenient JsonCore over
 * a value and positions it at a column path. It reports whether that node has type 1 and whether
 * it has no children. readValue, columnTotal and nameAt then read from that parser. Before
 * parseState runs, or after onReset(true) drops the parser, matchesAt reports no match and lookup
 * returns null.
 */
package SelveVik;

class JsonValueSelector extends AbstractRowCursor
{
	private JsonCore parser;
	private boolean quoted;

	public JsonValueSelector(ResultRowCursor resultSet, int simultaneous, ColumnScope columnScope) throws Exception
	{
		super(resultSet, simultaneous, columnScope);
	}

	/**
	 * Drops the first and last characters. Null and empty strings are returned as they are.
	 */
	private String fetchValue(String value)
	{
		if ((value == null) || (value.length() == 0))
			return value;
		return value.substring(1, value.length() - 1);
	}

	@Override
	protected String normalizeKey(String key)
	{
		if (StringUtil.isEmpty(key))
			return "$"; //$NON-NLS-1$
		return key;
	}

	@Override
	protected void onReset(boolean sig) throws Exception
	{
		if (sig)
		{
			parser = null;
		}
	}

	@Override
	protected boolean matchesAt(String name, int index)
	{
		if (parser == null)
			return false;
		// formatKey receives index - 1, so index 1 maps to position 0.
		String key = formatKey(name, index - 1, quoted);
		return parser.trySetPath(key);
	}

	@Override
	protected String lookup(String name)
	{
		if (parser == null)
			return null;
		return super.lookup(name);
	}

	@Override
	protected String readValue(String key) throws Exception
	{
		// If the path cannot be set, a node with children gives null. A childless node goes on
		// only for the key "##value", in any case.
		if (!parser.trySetPath(key))
		{
			if (parser.getChildCount() > 0)
				return null;
			if (!StringUtil.equalsIgnoreCase("##value", key)) //$NON-NLS-1$
				return null; 
		}

		String value = null;
		// Any type other than 2, 3 or 4 yields null.
		switch (parser.getType())
		{
			case 2:
			{
				// strip the surrounding quotes
				value = fetchValue(parser.getValue());
				break;
			}
			case 3:
			case 4:
			{
				value = parser.getValue();
				break;
			}
			default:
				break;
		}

		return value;
	}

	@Override
	protected int columnTotal()
	{
		return parser.getChildCount();
	}

	@Override
	protected String nameAt(int i)
	{
		return parser.getChild(i).getName();
	}

	@Override
	protected boolean[] parseState(String value, String columnName)
	{
		parser = new JsonCore(null, new Object());
		parser.setLenient(true);
		// setInput parses the whole value
		parser.setInput(value);
		parser.setPath(columnName);
		quoted = (parser.getType() == 1);
		return new boolean[] { quoted, parser.getChildCount() == 0 };
	}
}
