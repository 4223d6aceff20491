/*
 * Renders an element that pushes an item through the context's root output with its rss:title and
 * rss:description temporarily overridden. The constructor turns the element's attributes into
 * FormatParser expressions. accept wraps writeElement with start, error and end notifications.
 * writeElement picks the template item, fills the description by evaluating an attribute or by
 * rendering the child elements, invokes the root, and then restores the old field values and the
 * meta stack in a finally block.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RssPushTag implements Visitable
{
	/**
	 * resolveForRequest picks which of these prefixed names applies to the page, and that name is
	 * used as the source of every exception raised here.
	 */
	static final PrefixedNames PUSH_NAMES = new PrefixedNames("push", "rsb:push", "api:push", "arc:push");

	private String pushName = null;

	private FormatParser encodingTag;

	private FormatParser descriptionTag;

	private FormatParser itemTag;

	private FormatParser metaTag;

	private FormatParser titleTag;

	/**
	 * Replaced on every writeElement call; it is the item whose rss fields are changed for the
	 * duration of invokeRoot.
	 */
	private Attribute template;

	private XmlElement owner;

	public RssPushTag(XmlElement page) throws ContextualException
	{
		owner = page;
		pushName = PUSH_NAMES.resolveForRequest(page);
		// "item" and "title" must match exactly, ignoring case, while "desc", "meta" and "encod"
		// are prefixes, so "description" and "desc" both set descriptionTag and the later one
		// wins; any other attribute makes construction fail.
		Enumeration attributeEnum = owner.attributes.elements();
		while (attributeEnum.hasMoreElements())
		{
			XmlAttribute xmlAttribute = (XmlAttribute) attributeEnum.nextElement();
			String name = xmlAttribute.getName();
			String value = xmlAttribute.getValue();
			if (name.equalsIgnoreCase("item"))
			{
				itemTag = new FormatParser(value, owner);
			}
			else
				if (name.equalsIgnoreCase("title"))
				{
					titleTag = new FormatParser(value, owner);
				}
				else
					if (name.toLowerCase().startsWith("desc"))
					{
						descriptionTag = new FormatParser(value, owner);
					}
					else
						if (name.toLowerCase().startsWith("meta"))
						{
							metaTag = new FormatParser(value, owner);
						}
						else
							if (name.toLowerCase().startsWith("encod"))
							{
								encodingTag = new FormatParser(value, owner);
							}
							else
							{
								throw new ContextualException(getPushName(), "Unknown attribute " + name + ".", owner);
							}
		}
	}

	@Override
	public void accept(Context context) throws CodedException2
	{
		// The end notification runs even on failure, and errors are reported before they are
		// rethrown.
		context.setLocation(owner.location);
		context.notifyStart(this);
		try
		{
			RssPushTag.writeElement(this, context);
		}
		catch (CodedException2 e)
		{
			context.notifyError(this, e);
			throw e;
		}
		finally
		{
			context.notifyEnd(this);
		}
	}

	static public void writeElement(RssPushTag page, Context ctx) throws CodedException2
	{
		boolean escape = false;
		String description = null;
		String title = null;
		Attribute metaItem = null;
		Vector oldDescription = null;
		Vector oldTitle = null;

		// Any casing of "cdata", for example "CDATA", turns escaping on.
		if ((page.encodingTag != null) && (page.encodingTag.evaluate(ctx).toLowerCase().equals("cdata")))
		{
			escape = true;
		}

		if (page.itemTag != null)
		{
			page.template = ctx.findItem(page.itemTag.evaluate(ctx));
			if (page.template == null)
			{
				throw new ContextualException(page.getPushName(), "No such item " + page.itemTag.evaluate(ctx), page.owner);
			}
			// When cloning is enabled and flags 40 and 41 are both unset, a copy becomes the
			// template and "*" is removed from the found item.
			if ((ctx.options.cloneItems) && (!ConnectionConfig.isFlagSet(40)) && (!ConnectionConfig.isFlagSet(41)))
			{
				Attribute newAttribute = Attribute.copy(page.template, true);
				page.template.remove("*");
				page.template = newAttribute;
			}
		}
		else
		{
			// With no item attribute, the overrides apply to the current output item.
			page.template = ctx.currentOutput();
		}

		// Mode 8 skips the title and description overrides here, and the finally block checks the
		// same mode, so every override is paired with its restore.
		if (!ctx.hasMode(8))
		{
			if (page.titleTag != null)
			{
				title = page.titleTag.evaluate(ctx);
			}
			if (page.descriptionTag == null)
			{
				// the rendered body is passed through and also used as the description
				OutputStream oldOutput = null;
				try
				{
					// The children render into a buffer first, so their bytes can both reach the
					// previous output and become the description; if they produce no bytes, the
					// description stays null.
					ByteArrayOutputStream oldStream = new ByteArrayOutputStream();
					oldOutput = ctx.getOutputStream();
					ctx.setOutput(oldStream);
					page.processChildren(ctx);
					byte[] content = oldStream.toByteArray();
					if (content.length > 0)
					{
						if (oldOutput != null)
						{
							oldOutput.write(content);
						}
						description = ByteStringUtils.bytesToString(content);
					}
				}
				catch (IOException e)
				{
					throw new ContextualException(page.getPushName(), "Unable to write to the template stream.", page.owner);
				}
				finally
				{
					// The previous stream is put back even when rendering fails, and an empty
					// decoded description counts as none, so the template is left untouched.
					ctx.setOutput(oldOutput);
					if (description != null && description.equals(""))
					{
						description = null;
					}
				}
			}
			else
			{
				description = page.descriptionTag.evaluate(ctx);
			}
			if (description != null)
			{
				// The old values are kept so that the finally block after invokeRoot can put them
				// back.
				oldDescription = page.template.getValues("rss:description", false);
				page.template.set("rss:description", description);
			}
			if (title != null)
			{
				oldTitle = page.template.getValues("rss:title", false);
				page.template.set("rss:title", title);
			}
		}
		if (escape)
		{
			page.template.set("_cdata_description", "true");
		}
		if (page.metaTag != null)
		{
			metaItem = ctx.findItem(page.metaTag.evaluate(ctx));
		}
		// A meta name that finds no item pushes nothing and raises no error, and a pop happens
		// only when a push did.
		if (metaItem != null)
		{
			ctx.pushMeta(metaItem);
		}
		try
		{
			ctx.invokeRoot(page.template);
		}
		finally
		{
			if (!ctx.hasMode(8))
			{
				if (description != null)
				{
					page.template.setValues("rss:description", oldDescription);
				}

				if (title != null)
				{
					page.template.setValues("rss:title", oldTitle);
				}
			}
			if (metaItem != null)
			{
				ctx.popMeta();
			}
		}
	}

	protected void processChildren(Context ctx) throws CodedException2
	{
		// Without an owner nothing is rendered; children whose handler is null are skipped, and
		// the rest render in document order.
		if (owner == null)
		{
			return;
		}
		Vector children = owner.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement element = (XmlElement) children.get(i);
			Visitable visitable = (Visitable) element.handler;
			if (visitable != null)
			{
				visitable.accept(ctx);
			}
		}
	}

	public String getPushName()
	{
		return pushName;
	}
}
