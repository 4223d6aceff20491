package SelveVik;

import java.util.Enumeration;

/**
 * Handles the import tag that loads a Java library.
 */
class ImportTagHandler implements Visitable
{

	static final PrefixedNames IMPORT_TAG = new PrefixedNames(
		"import",
		"rsb:import",
        "api:import",
        "arc:import");
	
	private String tagName = null;

	private FormatParser libAttribute;
	protected XmlElement parseContext;
	private FormatParser nsAttribute;
	private FormatParser prefixAttribute;
	private String baseDirectory = null;

	/**
	 * Initializes a new instance of the ImportTagHandler class.
	 * @param context The element of the tag.
	 */
    public ImportTagHandler(
        XmlElement context)
        throws ContextualException
	{
        // GET THE BASE DIRECTORY.
        this.parseContext = context;
        // The tag name is read first so the errors below can include it.
        this.tagName = ImportTagHandler.IMPORT_TAG.resolveForRequest(context);
		this.baseDirectory = this.parseContext.source.baseUri;
        
        // Child elements are registered before the attributes are checked, so this runs even when
        // the tag turns out to be invalid.
        SqlClauseParserFactory.register(context.getChildren());

        // compile the import attributes.
        Enumeration attrs = this.parseContext.attributes.elements();
        while (attrs.hasMoreElements())
		{
            XmlAttribute attr =
                (XmlAttribute)attrs.nextElement();
            String name = attr.getName();
			String value = attr.getValue();
            if (name.equalsIgnoreCase("lib"))
            {
                this.libAttribute = 
					new FormatParser(value, 
						this.parseContext);
            }
            else if (name.equalsIgnoreCase("prefix"))
            {
                this.prefixAttribute = 
					new FormatParser(value, this.parseContext);
            }
            else if (name.equalsIgnoreCase("ns"))
            {
            	this.nsAttribute = new FormatParser(value,
                                           this.parseContext);
			}
            else
            {
                // Only lib, prefix and ns are accepted, ignoring case; any other attribute stops
                // the parse.
                throw new ContextualException(
					this.getTagName(),
                    "Unknown attribute " +
					name + ".", this.parseContext);
            }
        }
  
        // check for the required attributes.
        if (this.libAttribute == null)
        {
            throw new ContextualException(this.getTagName(),
                "Attribute 'lib' must be specified for " +this.getTagName() +".",
				this.parseContext);
        }
        // A prefix needs a namespace, but a namespace may be given alone.
        if (this.prefixAttribute != null && this.nsAttribute == null)
        {
            throw new ContextualException(this.getTagName(),
                "Attribute 'ns' must be specified with the " +
                "'prefix' attribute in " +
                this.getTagName() +".",
				this.parseContext);
        }
	}

	// VISITOR

	/**
	 * Resolves the library path and registers the library.
	 * @param ctx The current context.
	 * @throws FunctionException Evaluation exception.
	 */
	@Override
    public void accept(Context ctx)
		throws CodedException2
	{
		// BUILD THE FILENAME FOR THE LIBRARY.
        String assemblyPath =
            this.libAttribute.evaluate(ctx);
		// The search order is the script directory, a tilde expansion, the base directory and then
		// context resolution; each step tries the path as written and with ".jar" added.
		if (!StringUtil.isBlank(assemblyPath))
		{
            // TRY THE PATH RELATIVE TO THE SCRIPT DIRECTORY.
            String test = StringUtil.combinePath(
				(String) ctx.names.peek(), assemblyPath);
            if (StringUtil.fileExists(test))
            {
                assemblyPath = test;
            }
            else if (StringUtil.fileExists(test +".jar"))
            {
                assemblyPath = test +".jar";
            }
            else
            {
                // The tilde expansion is tried only when the path holds '~'; if it fails the base
                // directory is tried next.
                boolean found = false;

                // EXPAND ANY SYMBOLS IN THE PATH.
                if (assemblyPath.indexOf('~') != -1)
                {
                    test = NameUtil.resolvePath(ctx, assemblyPath);
                    if (StringUtil.fileExists(test))
                    {
                        assemblyPath = test;
                        found = true;
                    }
                    else if (StringUtil.fileExists(test +".jar"))
                    {
                        assemblyPath = test +".jar";
                        found = true;
                    }
                }
                if (!found)
                {
                    // EXPAND RELATIVE TO THE BASE DIRECTORY.
                    test = StringUtil.combinePath(
    					this.baseDirectory, assemblyPath);
                    if (StringUtil.fileExists(test))
                    {
                        assemblyPath = test;
                    }
                    else if (StringUtil.fileExists(test +".jar"))
                    {
                        assemblyPath = test +".jar";
                    }
                    else
                    {
                        // RESOLVE THE PATH THROUGH THE CONTEXT.
                        String newPath = 
                            NameUtil.resolvePath(ctx, assemblyPath);
                        if (StringUtil.fileExists(newPath))
                        {
                            assemblyPath = newPath;
                        }
                        else
                        {
                            // RESOLVE THE PATH WITH THE JAR EXTENSION.
                            newPath = NameUtil.resolvePath(
                                ctx, assemblyPath +".jar");
                            if (StringUtil.fileExists(newPath))
                            {
                                assemblyPath = newPath;
                            }
                        }
                    }
                }
            }
		}
        String namespace = 
            (this.nsAttribute != null) ? 
            this.nsAttribute.evaluate(ctx) : null;
        String prefix = 
            (this.prefixAttribute != null) ? 
            this.prefixAttribute.evaluate(ctx) : null;
		// If no candidate exists, the path is added as evaluated, unresolved.
		ctx.getEngine().recordChange(
            assemblyPath, prefix, namespace);
	}

	/**
	 * Gets the name of the tag obtained during initialization.
	 * @return The string name of the XML element.
	 */
	public String getTagName()
	{
		return this.tagName;
	}
}
