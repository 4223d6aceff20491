/*
 * Repeats its child elements once per value, taking values from a numeric or single-character
 * range, a delimited list, or an item's attributes. The constructor checks which attributes may
 * appear together, and accept wraps processEnum with start, error and end notifications.
 * processEnum pushes a reused output item that holds the loop variables, then hands off to
 * emitRange, emitList or its attribute loop, and each of these calls emitItem once per value.
 * Header and footer children, detached in visit, run only when at least one value is emitted.
 */
package SelveVik;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class ForEachTag implements ChildElementVisitor, Visitable
{	
	/*
	 * tag names handled by this element
	 */
	final static PrefixedNames TOKENS =
		new PrefixedNames(
			"enum",
			"rsb:enum",
			"api:enum",
			"arc:enum");

	/**
	 * Tag name matched for this element, used as the source name in every ContextualException
	 * raised here.
	 */
	private String name = null;
	
	//If a listseparator is specified, it is used as the _separator value instead of sep
	private FormatParser listSeparator = null;

	/**
	 * May name an item before a period, as in item.attr; a trailing * lists matching names, while
	 * a trailing # or no * selects a single attribute's values.
	 */
	private FormatParser attr;
	/**
	 * Only the text false, in any case, turns off recursion in listNames.
	 */
	private FormatParser recurse = null;
	
	private FormatParser list = null;	
	private FormatParser range = null;	
	/**
	 * Serves two roles: the _separator between emitted values, default comma, and the split or
	 * join delimiter for lists and multi-valued attributes, default newline.
	 */
	private FormatParser separator = null;

	//default expand = false
	private boolean expand = false;
	private FormatParser item;
	private FormatParser namespace;

	private XmlElement element;
	private FirstTagHandler headerTag = null;
	private LastTag footerTag = null;
	/**
	 * Created on the first run and reused by later runs; holds the loop variables read by the
	 * children and is reset before and after each run.
	 */
	private Attribute output = null;
	/**
	 * Set by the first emitted value; drives the empty first _separator and the header, and
	 * decides whether the footer runs.
	 */
	private boolean separatorWritten = false;

	/*
	 * constructor
	 */
	public ForEachTag(XmlElement element) throws ContextualException
	{
		this.element = element;

		name = TOKENS.resolveForRequest(this.element);

		//parse/validate the tag attributes
		int i = 0;

		Enumeration<XmlAttribute> atts = this.element.attributes.elements();

		while (atts.hasMoreElements())
		{
			XmlAttribute att = atts.nextElement();
			String tag = att.getName();
			String afterEqual = att.getValue();

			// Matching ignores case, except for sep and listseparator, which are case-sensitive
			// prefix tests, so both sep and separator set the separator.
			if (tag.equalsIgnoreCase("item"))
			{
				item = new FormatParser(afterEqual, element);
			}
			else if ((tag.equalsIgnoreCase("attr")) || (tag.equalsIgnoreCase("prefix")))
			{
				attr = new FormatParser(afterEqual, element);
			}
			else if (tag.equalsIgnoreCase("ns"))
			{
				namespace = new FormatParser(afterEqual, element);
			}
			else if (tag.startsWith("sep"))
			{
				separator = new FormatParser(afterEqual, element);
			}
			else if (tag.startsWith("listseparator"))
			{
				listSeparator = new FormatParser(afterEqual, element);
			}
			else if (tag.equalsIgnoreCase("range"))
			{
				range = new FormatParser(afterEqual, element);
			}
			else if (tag.equalsIgnoreCase("list"))
			{
				list = new FormatParser(afterEqual, element);
			}
			else if (tag.equalsIgnoreCase("recurse"))
			{
				recurse = new FormatParser(afterEqual, element);
			}
			//allow for expansion of multiple values for the same attribute!!!...
			else if (tag.equalsIgnoreCase("expand"))
			{
				expand = afterEqual.equalsIgnoreCase("true");
			}
			else
			{
				throw(new ContextualException(getName(), "Unknown attribute " + tag + '.', this.element));
			}

			i++;
		}

		// These checks run after all attributes are read, so attribute order doesn't matter.
		if ((namespace != null) && (attr != null))
		{
			throw(new ContextualException(getName(), "An item can be enumerated based on a prefix OR a namespace, not both.", this.element));
		}

		if ((list != null) && ((item != null) || (attr != null) || (namespace != null) || (range != null)))
		{
			throw(new ContextualException(getName(), "Only list and separator may be specified when enumerating through a list.", this.element));
		}

		if ((range != null) && ((item != null) || (attr != null) || (namespace != null)))
		{
			throw(new ContextualException(getName(), "Item, prefix or separator should not be specified while enumerating through a range", this.element));
		}
	}

	/**
	 * Runs the children once with the current loop variables. The first value triggers the header
	 * and gets an empty _separator, so the separator appears only between values. Later values get
	 * listseparator, else sep, else a comma. A ContinueOutsideException ends only this value's
	 * children.
	 */
	private static void emitItem(ForEachTag instance, Context context) throws CodedException2
	{
		try
		{
			String separator = ",";

			if (instance.separator != null)
			{
				separator = instance.separator.evaluate(context);
			}

			if (instance.listSeparator != null)
			{
				separator = instance.listSeparator.evaluate(context);
			}

			if (!instance.separatorWritten)
			{
				instance.processHeader(context);
				separator = "";
			}

			instance.separatorWritten = true;
			instance.output.setValue("_separator", separator);
			instance.processChildren(context);
		}
		catch (ContinueOutsideException ex)
		{
		}
	}

	/**
	 * Splits on the separator taken literally. Pieces are trimmed and blanks skipped, but _count
	 * and _index still count them: a,,b with sep , emits a and b with _index 1 and 3 and _count 3.
	 * String.split drops trailing empty pieces, so a,b, gives _count 2.
	 */
	private static void emitList(ForEachTag instance, Context context) throws CodedException2
	{
		String list = instance.list.evaluate(context);
		String separator = "\n";

		if (instance.separator != null)
		{
			separator = instance.separator.evaluate(context);
		}

		String[] items = list.split(NameUtil.quoteRegex(separator));
		instance.output.setValue("_count", "" + items.length);
		String item;

		//the _count variable is set before iterating; empty items are skipped
		for (int j = 0; j < items.length; j++)
		{
			item = items[j].trim();

			if (!(item.equals("")))
			{
				instance.output.setValue("_index", "" + (j+1));
				instance.output.setValue("_value", item);
				emitItem(instance, context);
			}
		}
	}

	/**
	 * Numeric bounds step by one toward the end and include it: 5..2 yields 5, 4, 3, 2, and 0
	 * alone yields 1, 0. Otherwise both bounds must be single characters and step through char
	 * codes, so A..z also passes the characters between Z and a. Only _value is set here.
	 */
	private static void emitRange(ForEachTag instance, Context context) throws CodedException2
	{
		String range = instance.range.evaluate(context);
		int drawstringrange = -1;
		int start = 0;
		int stop = 0;
		String species = "";
		String ecodocs = "";

		//extract the begin and the end of the range...
		if ((drawstringrange = range.indexOf("..")) == -1)
		{
			//well if the range is numeric, the start should be 1...
			ecodocs = range;

			if (NameUtil.isInteger(ecodocs))
			{
				species = "1";
			}
			else
			{
				species = "a";
			}
		}
		else
		{
			species = range.substring(0, drawstringrange);
			ecodocs = range.substring(drawstringrange + 2);
		}
	
		if (NameUtil.isInteger(ecodocs))
		{
			int increment = 1;
			int value = 0;
			stop = NameUtil.parseIntSafe(ecodocs);

			//find the increment on the loop by looking at whether stop is greater or smaller than start...
			if (NameUtil.isInteger(species))
			{
				start = NameUtil.parseIntSafe(species);
			}
			else
			{
				throw(new ContextualException(instance.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", instance.element));
			}

			if (stop < start)
			{
				increment = -1;
			}

			for (int n = start; n != (stop + increment); n = n + increment)
			{
				instance.output.setValue("_value", "" + n);
				emitItem(instance, context);
			}
		}
		else if ((ecodocs.length() == 1) && ((species.length() == 1)) )
		{
			//if both stop and start are alphas, we need to iterate in alphabetical order...
			//find the increment by looking at whether stop is greater than start in the alphabet...
			char first = species.charAt(0);
			char last = ecodocs.charAt(0);
			int increment = 1;

			if (last < first)
			{
				increment = -1;
			}

			for (int n = first; n != (last + increment); n = n + increment)
			{
				instance.output.setValue("_value", "" + ((char)n));
				emitItem(instance, context);
			}
		}
		else
		{
			throw(new ContextualException(instance.getName(), "Invalid range, e.g of valid ranges are 1..20, a..z, A..z, z..a etc :", instance.element));
		}
	}

	/**
	 * The end notification runs whether or not processEnum fails, and errors reach the context
	 * before being rethrown.
	 */
	@Override
	public void accept(Context context) throws CodedException2
	{
		context.setLocation(element.location);
		context.notifyStart(this);

		try
		{
			processEnum(this, context);
		}
		catch(CodedException2 ex)
		{
			context.notifyError(this, ex);
			throw(ex);
		}
		finally
		{
			context.notifyEnd(this);
		}
	}

	/*
	 * enumerates a range, a list or the attributes of an item and emits the children for each value
	 */
	public static void processEnum(ForEachTag instance, Context context) throws CodedException2
	{
		// Reset on every run, so each run writes its own header.
		instance.separatorWritten = false;

		String attr = "*";
		String namespace = null;
		String value = null;

		Attribute item = null;
		Attribute outputItem = null;

		if (instance.output == null)
		{
			instance.output = context.ensureItem(context.uniqueName("_enum"));
		}

		if (instance.attr != null)
		{
			attr = instance.attr.evaluate(context);

			//see if the period exists...
			int period = attr.indexOf('.');

			if ((instance.item != null) && (period != -1))
			{
				throw(new ContextualException(instance.getName(), "You can either specify an item name using the item parameter or as part of the attr parameter but not both. Item parameter specified is " + instance.item.evaluate(context) + " and attr parameter specified is " + attr + ".", instance.element));
			}

			//the item name is taken from the part before the period
			if (period != -1)
			{
				if ((period == attr.length() - 1))
				{
					throw(new ContextualException(instance.getName(), "The attr parameter should not end in '.'", instance.element));
				}
				else
				{
					String identifier = attr.substring(0, period);
					// If no item has this name, item stays null and the fallback below uses the
					// current item.
					item = context.findItem(identifier);

					// Only the part after a period is lower-cased; an attr without a period keeps
					// its case.
					attr = attr.substring(period+1).toLowerCase();
				}
			}
		}

		if (instance.item != null)
		{
			String temp = instance.item.evaluate(context);

			if (temp.equals("_"))
			{
				item = context.currentItem();
			}
			else
			{
				item = context.findItem(temp);
			}

			if (item == null)
			{
				throw(new ContextualException(instance.getName(), "The item " + instance.item.evaluate(context) + " does not exist.", instance.element));
			}
		}
		else
		{
			if (item == null)
			{
				item = context.currentItem();
			}
		}

		if (instance.namespace != null)
		{
			namespace = instance.namespace.evaluate(context);
		}

		// Cleared and linked to the source item before being pushed as both current item and
		// output for the children.
		instance.output.reset();
		instance.output.setParent(item);

		try
		{
			int position = 0;
			boolean recurse = true;
			context.pushItem(instance.output);
			context.pushOutput(instance.output);

			if (instance.range != null)
			{
				emitRange(instance, context);
			}
			else if (instance.list != null)
			{
				emitList(instance, context);
			}
			else
			{
				//set the recurse parameter to true be default...
				if (instance.recurse != null)
				{
					if (instance.recurse.evaluate(context).toLowerCase().equals("false"))
					{
						recurse = false;
					}
				}

				// For example, attr to# with two values emits _attr to#1 and to#2 with _index 1
				// and 2; this path sets no _count.
				if (attr.endsWith("#") || (!(attr.endsWith("*"))))
				{
					if (attr.endsWith("#"))
					{
					    attr = attr.substring(0, attr.length() - 1);
					}

					// A null parse or missing values emit nothing, so the footer is skipped as
					// well.
					ParamMapping parameters = NameUtil.parseItemRef(attr);
					Vector<String> values = null;

					if (parameters != null)
					{
						if ((values = item.getValues(parameters.name, true)) != null)
						{
							for (int i = 0; i < values.size(); i++)
							{
								instance.output.setValue("_attr", attr + "#" + (i+1));
								instance.output.setValue("_value", values.elementAt(i));
								instance.output.setValue("_index", "" + (i+1));	
								emitItem(instance, context);
							}
						}
					}
				}
				else //explicitly set to ending with a "*" including * on its own...
				{
					Vector<String> names;

					if (namespace != null)
					{
					    names = item.listNames("@" + namespace, recurse);
					}
					else
					{
					    names = item.listNames(attr, recurse);
					}

					// Natural String order, uppercase before lowercase, which fixes the _index
					// numbering.
					Collections.sort(names);

					String current;
					ParamMapping parameters;
					Vector<String> values;

					// Here the join delimiter defaults to a newline, while emitItem's _separator
					// defaults to a comma.
					String callSeparator = "\n";

					if (instance.separator != null)
					{
						callSeparator = instance.separator.evaluate(context);
					}

					for (int i = 0; i < names.size(); i++)
					{
						current = names.elementAt(i);
						value = "";

						if (!(current.startsWith("_")))
						{
							// Names starting with _ don't advance position, but names yielding no
							// values do, which leaves gaps in _index.
							position++;
							parameters = NameUtil.parseItemRef(current);

							if (parameters != null)
							{
								if ((values = item.getValues(parameters.name, true)) != null)
								{
									//with expand set, each value of a multi-valued attribute is emitted separately
									if (instance.expand && (values.size() > 1))
									{
										for (int j = 0; j < values.size(); j++)
										{
											instance.output.setValue("_count", "" + values.size());
											instance.output.setValue("_attr", current + "#" + (j+1));
											instance.output.setValue("_value", values.elementAt(j));
											instance.output.setValue("_index", "" + position);
											emitItem(instance, context);
										}
									}
									else
									{
										// Without expand, or with one value, the values are
										// joined: a and b give _value a, newline, b, with _count
										// 2.
										for (int j = 0; j < values.size(); j++)
										{
											if (j != 0)
											{
												value += callSeparator;
											}

											value += (values.elementAt(j));
										}

										// Uses setValue here, like the
										// other branches.
										instance.output.setValue("_count", "" + values.size());
										instance.output.setValue("_attr", current);
										instance.output.setValue("_value", value);
										instance.output.setValue("_index", "" + position);
										emitItem(instance, context);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (BreakOutsideException ex)
		{
			//safe to ignore
		}
		finally
		{
			// Runs even when a BreakOutsideException or an error ends the loop; pops happen in
			// reverse push order.
			instance.output.setName((String)null);
			instance.output.reset();
			context.popOutput();
			context.popItem();
		}

		// Runs after the output is popped; an enumeration with no values writes neither header nor
		// footer.
		if (instance.separatorWritten)
		{
			instance.processFooter(context);
		}
	}

	/**
	 * Runs each child's handler in child-list order and skips children without one.
	 */
	protected void processChildren(Context context) throws CodedException2
	{
		if (element == null)
		{
			return;
		}

		Enumeration<XmlElement> elements = element.getChildren().elements();

		while (elements.hasMoreElements())
		{
			XmlElement x = elements.nextElement();
			Visitable v = (Visitable)x.handler;

			if (v != null)
			{
				v.accept(context);
			}
		}
	}

	protected void processHeader(Context context) throws CodedException2
	{
		if (headerTag != null)
		{
			headerTag.accept(context);
		}
	}

	protected void processFooter(Context context) throws CodedException2
	{
		if (footerTag != null)
		{
			footerTag.accept(context);
		}
	}

	/**
	 * A later header or footer child replaces an earlier one; detaching keeps processChildren from
	 * running it per value.
	 */
	@Override
	public void visit(XmlElement node)
	{
		if (node.handler instanceof FirstTagHandler)
		{
			element.detach(node);
			headerTag = (FirstTagHandler)node.handler;
		}
		else if (node.handler instanceof LastTag)
		{
			element.detach(node);
			footerTag = (LastTag)node.handler;
		}
	}

	/*
	 * getter
	 */
	public String getName()
	{
		return (name);
	}
}
