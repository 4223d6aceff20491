package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Array values held as JSON array text (RFC 8259). readArray converts each element to the element
 * column's type; formatArray writes values back as a JSON array.
 */
public class JsonArrayDescriptor extends ArrayDescriptor
{
	private int elementType;

	public JsonArrayDescriptor(ColumnDescriptor column, AbstractColumnConverter converter, DatabaseValueConverter mapper, ColumnTypeConverter resolver)
	{
		super(column, converter, mapper, resolver);
	}

	/**
	 * Fixes the element type: the element column's type, an unsigned type read as its signed twin
	 * (as ArrayResultSet converts unsigned values).
	 */
	public void parseArray() throws Exception
	{
		elementType = connectionHolder.getDataType();
		if (StringUtil.parseBooleanStrict(connectionHolder.getProperty("IsUnsigned"), false))
			elementType = ErrorCodeMapper.toGeneric(elementType);
	}

	/**
	 * Each element goes to the converter in its text form (a nested array or object as its JSON
	 * text); JSON null stays null. A data type extension that matches the element column converts
	 * in the converter's place.
	 */
	public List<Object> readArray(String text) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		for (String item : new Scanner(text).readElements())
		{
			if (item == null)
				values.add(null);
			else if (valueCodec != null && valueCodec.matches(connectionHolder, elementType))
				values.add(valueCodec.convert(item, connectionHolder, elementType));
			else
				values.add(formatSource.convert(item, elementType, -1));
		}
		return values;
	}

	/**
	 * Numbers and booleans are written as JSON literals, null as null, everything else as a JSON
	 * string of its text form (dates in the connection's formats, binary as the converter writes
	 * bytes).
	 */
	public String formatArray(List<Object> values) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; values != null && i < values.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			Object value = values.get(i);
			if (value instanceof InputStream)
				value = readAll((InputStream) value);
			if (value == null)
				sb.append("null");
			else if (value instanceof BigDecimal)
				sb.append(((BigDecimal) value).toPlainString());
			else if (value instanceof Number || value instanceof Boolean)
				sb.append(value.toString());
			else
				StringUtil.appendJsonString(typeMapper.toText(value), true, sb);
		}
		sb.append(']');
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Splits the text of one JSON array into its elements' texts (null for a JSON null). */
	private static class Scanner
	{
		private final String text;
		private int pos;

		Scanner(String text)
		{
			this.text = text == null ? "" : text;
		}

		List<String> readElements() throws Exception
		{
			List<String> items = new ArrayList<String>();
			skipSpace();
			expect('[');
			skipSpace();
			if (peek() == ']')
			{
				pos++;
			} else
			{
				while (true)
				{
					skipSpace();
					items.add(readValue());
					skipSpace();
					char c = next();
					if (c == ']')
						break;
					if (c != ',')
						throw error("',' or ']'");
				}
			}
			skipSpace();
			if (pos < text.length())
				throw error("the end of the array");
			return items;
		}

		private String readValue() throws Exception
		{
			char c = peek();
			if (c == '"')
			{
				int start = pos;
				skipString();
				return StringUtil.fromJsonString(text.substring(start + 1, pos - 1));
			}
			if (c == '[' || c == '{')
			{
				int start = pos;
				skipNested();
				return text.substring(start, pos);
			}
			int start = pos;
			while (pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0)
				pos++;
			String literal = text.substring(start, pos);
			if (literal.length() == 0)
				throw error("a value");
			return literal.equals("null") ? null : literal;
		}

		private void skipString() throws Exception
		{
			pos++;
			while (pos < text.length())
			{
				char c = text.charAt(pos++);
				if (c == '\\')
					pos++;
				else if (c == '"')
					return;
			}
			throw error("'\"'");
		}

		private void skipNested() throws Exception
		{
			int depth = 0;
			while (pos < text.length())
			{
				char c = text.charAt(pos);
				if (c == '"')
				{
					skipString();
					continue;
				}
				pos++;
				if (c == '[' || c == '{')
					depth++;
				else if ((c == ']' || c == '}') && --depth == 0)
					return;
			}
			throw error("the end of a nested value");
		}

		private void skipSpace()
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		private char peek()
		{
			return pos < text.length() ? text.charAt(pos) : '\0';
		}

		private char next() throws Exception
		{
			if (pos >= text.length())
				throw error("more input");
			return text.charAt(pos++);
		}

		private void expect(char c) throws Exception
		{
			if (next() != c)
				throw error("'" + c + "'");
		}

		private Exception error(String expected)
		{
			return new Exception("Invalid JSON array at position " + pos + ": expected " + expected + ".");
		}
	}
}
