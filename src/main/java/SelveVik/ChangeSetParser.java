/*
 * Collects SyncBlock rows from an XML text by acting as the content handler of an XmlParser.
 * getRows starts the parse, and the parser calls back into startElement, endElement and
 * characters. Those callbacks share the state number, the current SyncBlock with its current
 * clause, and the pending key list that receives OrderItem entries. The first failure is kept in
 * the error field. After that the element callbacks return at once, and getRows throws it once
 * parse returns.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses sync blocks of paired before and after elements into SyncBlock rows. State: 0 outside, 1
 * in before, 2 in after, 3 inside a row element, 4 after a closed sync.
 */
public class ChangeSetParser implements ContentHandler
{
	private int state;
	private XmlParser parser;
	/**
	 * First failure recorded by a callback; once set, startElement and endElement do nothing and
	 * getRows throws it.
	 */
	private Exception error;
	private List<SyncBlock> items = new ArrayList<SyncBlock>();
	private SyncBlock current = null;
	/**
	 * Key list that column values go to: afterKeys when the table was read in state 2, beforeKeys
	 * in state 1; a sync start sets it to null, and values are then dropped.
	 */
	private List<OrderItem> pending;
	private String currentName = "";
	/**
	 * Text of the current column; set to null at every start tag and recreated on demand in
	 * characters.
	 */
	private StringBuilder buffer;
	private String sourceText = null;
	private String elementType = "";

	public ChangeSetParser(String sourceText)
	{
		parser = new XmlParser(this, new Object());
		parser.resetParser();
		parser.getProperty("CacheContent=false");
		state = 0;
		this.sourceText = sourceText;
		buffer = new StringBuilder();
	}

	public SyncBlock[] getRows() throws Exception
	{
		// The callbacks fill items during this call; if any of them recorded an error, it is
		// thrown instead of returning the rows.
		parser.parse(sourceText);

		if (error != null)
			throw error;

		return items.toArray(new SyncBlock[0]);
	}

	public void characters(String value)
	{
		// Only text inside a column (state 3) is kept; each chunk is unescaped and appended, so
		// text delivered in several pieces is joined.
		if (state == 3)
		{
			if (buffer == null)
				buffer = new StringBuilder();

			buffer.append(StringUtil.unescapeXml(value));
		}
	}

	public void comment(String value)
	{
	}

	public void startElement(String uri, String name, String qname, boolean hasAtts)
	{
		if (error != null)
			return;

		String tmp = localName(name);

		// A start tag with the same name as the last column stores that column's value, or an
		// empty string if no text arrived, with the type attribute remembered for it.
		if (state == 3 && tmp.equalsIgnoreCase(currentName))
		{
			if (pending != null)
				pending.add(new OrderItem(currentName, buffer == null ? "" : buffer.toString(), elementType));
		}
		else if (tmp.equalsIgnoreCase("after"))
		{
			// Clearing the clause makes the next after end event create a fresh clause through
			// add.
			if (current != null)
				current.current = null;

			state = 2;
		}
		else if (tmp.equalsIgnoreCase("before"))
			state = 1;
		else if (tmp.equalsIgnoreCase("sync"))
		{
			current = null;
			pending = null;
			state = 0;
		}

		// Because of this reset, text is collected only from the most recent start tag onward.
		buffer = null;
	}

	public void endElement(String uri, String name, String qname, boolean hasAtts)
	{
		if (error != null)
			return;

		String tmp = localName(name);

		if (tmp.equalsIgnoreCase("after"))
		{
			// An after with no clause before it gets its own clause.
			if (current.current == null)
				current.current = current.add();

			state = 2;

			// The first isupsert attribute that parses strictly as true marks the clause and
			// leaves the method; an attribute whose parsing throws is skipped and the loop goes
			// on.
			if (!current.current.useAfter)
			{
				for (int i = 0; i < parser.getAttributeCount(); i++)
					try
					{
						String str = identity(parser.getAttributeName(i));

						if (StringUtil.equalsIgnoreCase(str, "isupsert") && StringUtil.parseBooleanStrict(StringUtil.unescapeXml(parser.getAttributeValue(i)), false))
						{
							current.current.useAfter = true;
							return;
						}
					}
					catch (Exception e)
					{
					}
			}
		}
		else if (tmp.equalsIgnoreCase("before"))
		{
			// Each before end event opens a new clause in the current block, so one before and
			// after pair fills one clause.
			current.current = current.add();
			state = 1;
		}
		else if (tmp.equalsIgnoreCase("sync"))
		{
			// Each sync end event appends a new block, and the clauses that follow are added to
			// it.
			current = new SyncBlock();
			items.add(current);
			state = 4;
		}
		else if (state == 2 || state == 1)
		{
			boolean qName = false;

			if (current.current == null)
			{
				error = new Exception("The <before> and <after> blocks must be contained in <sync> blocks. More than one set of <before> and <after> blocks must appear in pairs. Error Position: (" + parser.lineNumber + "," + parser.getCharCount() + ").");
				return;
			}

			RelativeOrderClause curBlock = current.current;
			String expectedTable = curBlock.columnName;

			// The qualified form is a table element with exactly the three attributes catalog,
			// schema and name in that order; their values are stored in schemaName, tableName and
			// columnName in attribute order.
			if ("table".equals(tmp) && parser.getAttributeCount() == 3 && "catalog".equals(identity(parser.getAttributeName(0))) && "schema".equals(identity(parser.getAttributeName(1))) && "name".equals(identity(parser.getAttributeName(2))))
				qName = true;

			if (qName)
			{
				curBlock.schemaName = StringUtil.unescapeXml(parser.getAttributeValue(0));
				curBlock.tableName = StringUtil.unescapeXml(parser.getAttributeValue(1));
				curBlock.columnName = StringUtil.unescapeXml(parser.getAttributeValue(2));
				curBlock.qualified = true;
			}
			else if (expectedTable.length() == 0)
				curBlock.columnName = tmp;
			else if (!expectedTable.equalsIgnoreCase(tmp))
				error = new Exception("The table name does not match. Expected: [" + expectedTable + "]. Error Position: (" + parser.lineNumber + "," + parser.getCharCount() + ").");

			pending = state == 2 ? curBlock.afterKeys : curBlock.beforeKeys;

			// In the plain form each attribute becomes a key entry with an empty type.
			if (!qName)
			{
				for (int i = 0; i < parser.getAttributeCount(); i++)
				{
					String key = identity(parser.getAttributeName(i));
					String value = StringUtil.unescapeXml(parser.getAttributeValue(i));
					pending.add(new OrderItem(key, value, ""));
				}
			}

			state = 3;
		}
		else if (state == 3)
		{
			// Inside a table, each element name and its type attribute are kept for the next value
			// entry.
			currentName = tmp;
			elementType = parser.getAttributeValueByName("type");
		}
		else if (state != 0)
			error = new Exception("Unexpected element encountered: [" + name + "]");
	}

	public void processingInstruction(String target, String data)
	{
	}

	public void error(int line, String message)
	{
	}

	public void endNamespace(String name)
	{
	}

	public void startNamespace(String name, String sysId)
	{
	}

	public void xmlDeclaration(String name)
	{
	}

	public void entity(String tagName, String[] attNames)
	{
	}

	public void declaration(String ref)
	{
	}

	public void whitespace(String value)
	{
	}

	/**
	 * Drops everything up to and including the first colon, so x:sync becomes sync; a name without
	 * a colon is returned unchanged.
	 */
	private static String localName(String name)
	{
		String s = name;
		int index = -1;

		if ((index = name.indexOf(':')) > -1)
			s = name.substring(index + 1);

		return s;
	}

	private static String identity(String value)
	{
		return value;
	}
}
