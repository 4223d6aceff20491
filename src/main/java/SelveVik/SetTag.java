/*
 * Reads a setm-style XML element whose attributes may only be item and ns and whose content holds
 * one name=value assignment per line. On each visit, accept reports start and end to the context,
 * parses the content into XmlSetElement objects and applies them in order, reporting and
 * rethrowing any failure.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

public class SetTag
		implements Visitable
{

	final static NameSet TAGS = new NameSet("setm", "rsb:setm", "api:setm", "arc:setm");
	private String name = null;

	private String item;// attribute
	private String code;// content

	private String namespace;

	private XmlElement source;

	public SetTag(XmlElement source)
			throws ConfigError
	{
		this.source = source;
		this.name = TAGS.resolveForRequest(source);

		String item = null;
		String code = this.source.getContent();
		String namespace = null;

		int attrcount = 0;

		Enumeration iteratran = this.source.attributes.elements();
		while (iteratran.hasMoreElements())
		{
			XmlAttribute2 iattr = (XmlAttribute2) iteratran
					.nextElement();

			String ikey = iattr.getName();
			String ival = iattr.getValue();

			if (ikey.equals("item"))
			{
				item = ival;
			}
			else if (ikey.equals("ns"))
			{
				namespace = ival;
			}
			else
			{
				// Any attribute other than item or ns makes construction fail.
				throw new ConfigError(getName(), "Unknown attribute \""
						+ ikey + "\".", this.source);
			}

			attrcount++;
		}

		this.setAttributes(item, code, namespace);
	}

	private void setAttributes(String item, String code, String namespace)
			throws ConfigError
	{
		this.item = item;
		this.code = code;
		this.namespace = namespace;
	}

	@Override
	public void accept(Context context)
			throws CodedException2
	{
		context.setLocation(this.source.location);
		context.notifyStart(this);

		try
		{
			SetTag.runSetCodes(this, context);
		}
		catch (CodedException2 err)
		{
			context.notifyError(this, err);
			throw err;
		}
		finally
		{
			context.notifyEnd(this);
		}
	}

	static public void runSetCodes(SetTag setTag, Context context) throws CodedException2
	{
		// The content is parsed on every run, so a malformed line is only reported when the tag
		// executes.
		Vector setElements = parseSetCodes(setTag);
		XmlSetElement setElementI;
		int len = setElements.size();
		try
		{
			for (int i = 0; i < len; i++)
			{
				setElementI = (XmlSetElement) setElements.get(i);
				XmlSetElement.applyTo(setElementI, context);
			}
		}
		catch (CodedException2 eErsi)
		{
			// A failure in any element stops the remaining ones and is rethrown as a ConfigError
			// quoting the tag's whole content.
			throw new ConfigError(setTag.getName(), "Failed to execute set code: \"" + setTag.code
					+ "\". Error: " + StringUtil.getMessage(eErsi), setTag.source);
		}
	}

	private static Vector parseSetCodes(SetTag setTag)
			throws CodedException2
	{
		Vector setTagEntries = new Vector();
		String lineBreak = "\n";
		String[] setEntries = StringUtil.split(setTag.code, lineBreak);
		String setEntry;
		int wedge;
		String ssetget;
		String ssetval;

		if (setEntries != null)
		{
			int i = 0, len = setEntries.length;
			StringBuilder _strBldr;

			for (; i < len; i++)
			{
				setEntry = setEntries[i];

				if (StringUtil.isEmpty(setEntry))
				{
					continue;
				}

				wedge = setEntry.indexOf('=');
				// wedge <= 0 rejects lines with no '=' and lines that start with '=', which would
				// give an empty name.
				if (wedge <= 0)
				{
					throw new ConfigError(setTag.getName(), "Invalid set code: \"" + setEntry + "\".",
							setTag.source);
				}

				// Only the first '=' splits, so "a = b=c" sets a to "b=c".
				ssetget = setEntry.substring(0, wedge).trim();
				ssetval = setEntry.substring(wedge + 1).trim();

				if (ssetval.startsWith("'''"))
				{
					// multi-line value: join following lines until the closing '''
					ssetval = ssetval.substring(3);
					// Example: lines "x = '''one" and "two'''" give x the value "one\ntwo"; the
					// loop advances i, so continuation lines are not parsed as assignments. If no
					// closing ''' appears, the rest of the content is taken as it stands.
					while ((!ssetval.endsWith("'''")) && i < len - 1)
					{
						_strBldr = new StringBuilder().append(ssetval)
								.append(lineBreak);
						ssetval = _strBldr
								.append(setEntries[++i]).toString();
					}
					if (ssetval.endsWith("'''"))
					{
						ssetval = ssetval.substring(0, ssetval.length() - 3);
					}

				}
				else if (ssetval.startsWith("\""))
				{
					// The opening double quote is removed; the closing one is removed only if
					// present, and lines are never joined in this case.
					ssetval = ssetval.substring(1);
					if (ssetval.endsWith("\""))
					{
						ssetval = ssetval.substring(0, ssetval.length() - 1);
					}
				}
				XmlSetElement setElement;

				setElement = new XmlSetElement(setTag.getName(), setTag.item,
						ssetget, ssetval, setTag.namespace, null);

				setTagEntries.add(setElement);
			}
		}

		return setTagEntries;
	}

	public String getName()
	{
		return name;
	}

}
