/*
 * Represents a configuration element that must sit directly under a select element; construction
 * resolves its name from any of four default descriptor names, and visiting it wraps the visits of
 * its child handlers in start, error and end notifications on the context.
 */
package SelveVik;

public class ComponentNode implements Visitable
{
	static final NameSet DEFAULT_DESCRIPTOR = new NameSet("default", "rsb:default", "api:default", "arc:default");

	private XmlElement node;
	private String name = null;

	public String getName() { return name; }

	public ComponentNode(XmlElement node)
			throws ConfigError, ContextualException
	{
		this.node = node;
		this.name = DEFAULT_DESCRIPTOR.resolveForRequest(node);

		SqlClauseParserFactory.createParser(this.node.getParent());

		// Placement is checked against the parent's qualified name, so a node under any other
		// parent fails at construction.
		if (!ValueOrAttrTag.SELECT_TAG.matches(this.node.getParent().getQualifiedName()))
			throw new ConfigError(getName(),
					getName() + " cannot be a child of "
							+ this.node.getParent().getName() + '.', this.node);
	}

	@Override
	public void accept(Context context)
			throws CodedException2
	{
		context.setLocation(node.location);
		context.notifyStart(this);
		try
		{
			for (java.util.Enumeration e = node.getChildren().elements(); e.hasMoreElements();)
			{
				// Children with a null handler are skipped; when a child throws, notifyEnd in the
				// finally block still runs after notifyError.
				Visitable child = (Visitable) (((XmlElement) e.nextElement()).handler);
				if (child != null)
				{
					child.accept(context);
				}
			}
		}
		catch (CodedException2 fe)
		{
			context.notifyError(this, fe);
			throw fe;
		}
		finally
		{
			context.notifyEnd(this);
		}
	}
}
