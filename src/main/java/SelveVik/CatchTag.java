/*
 * Builds, at load time, a handler for an error-catching script tag, and runs it once a caught
 * exception is handed over. The constructor checks that the parent is one of four allowed tag
 * kinds and that no attribute other than code is present. A caller sets the exception with
 * setException and then calls accept. accept uses handleError to test the exception against the
 * code filter. On a match, handleError fills and pushes an error item, the child handlers run, and
 * clearError pops the item again.
 */
package SelveVik;

import java.util.Enumeration;

public class CatchTag implements Visitable
{
	/**
	 * Tag spellings this handler answers to; the constructor takes its own name from them, and
	 * that name appears in every error it raises.
	 */
	static final PrefixedNames NAMES = new PrefixedNames("catch","rsb:catch","api:catch","arc:catch");
	private String name =	null;
	private FormatParser exceptionFilter;
	private boolean	matched =	false;
	/**
	 * Cached result of evaluating the filter; it is re-evaluated on each match attempt only when
	 * the filter is formatted, otherwise once.
	 */
	private String evaluatedType;
	/**
	 * Created on the first match and reused by later matches, under a unique name derived from
	 * "_error".
	 */
	private Attribute	errorStruct;
	private String errorVarName = null;
	/**
	 * Set by setException; while null, accept only sends start and end notices and runs no
	 * children.
	 */
	private CodedException2 exception;
	private XmlElement tagInfo;

	/*
	  Parameters:
	  code - expression. Defines the conditions that will match to this exception handler
	*/
	public CatchTag(XmlElement tagInfo) throws ContextualException
	{
		super();

		this.tagInfo = tagInfo;

		this.name =
		  NAMES.resolveForRequest(this.tagInfo);

		matched =	false;

		SqlClauseParserFactory.createParser(this.tagInfo.getParent());

		// The parent's tag name must match one of four name sets, or construction fails.
		if(  !(RsbCall.NAMES.matches(this.tagInfo.getParent().getTagName()))
		  && !(TryBlock.TRY_TAG.matches(this.tagInfo.getParent().getTagName()))
		  && !(TemplateRenderer.PREFIXES.matches(this.tagInfo.getParent().getTagName()))
		  && !(OperationRef.SCRIPT_NAMES.matches(this.tagInfo.getParent().getTagName())))
		{
			throw new ContextualException(
				getName(),  
				getName() + " is not allowed as a child of " + this.tagInfo.getParent().getName() + ".",
				this.tagInfo);
		}


		int count = 0;
	
		// With no code attribute, the filter is "*". Matching below treats "*" as matching any
		// error code, and otherwise compares the filter to the error code, ignoring case.
		this.exceptionFilter = new FormatParser("*",tagInfo);

		// Any attribute other than code aborts construction; a code attribute replaces the default
		// "*" filter.
		for(Enumeration	e = this.tagInfo.attributes.elements();	e.hasMoreElements();)
		{
			XmlAttribute attribute = (XmlAttribute)e.nextElement();
			String attName = attribute.getName();
			String attValue = attribute.getValue();

			if(!attName.equals("code"))
			{
				throw new ContextualException(
					getName(),  
					"Unknown attribute " + attName + ".",
					this.tagInfo);
			}

			this.exceptionFilter = new FormatParser(attValue,this.tagInfo);
			count++;
		}
	}

	public boolean isMatched()
	{
		return matched;
	}

	@Override
	public void accept( Context context)
	  throws CodedException2
	{
		context.setLocation(tagInfo.location);
		context.notifyStart(this);
		try
		{
			// Returning here still runs the outer finally, so notifyEnd is always paired with
			// notifyStart.
			if( exception	== null)
			{
				return;
			}
			/*Try	to match on	the error code*/
			matched =	handleError(this,this.exception,context);

			if(	matched	)
			{
				try
				{
					// Pass control	to sub-tags
					for( Enumeration en	= tagInfo.getChildren().elements();	en.hasMoreElements();	)
					{
						Visitable child	= (Visitable) ((XmlElement)	en.nextElement()).handler;
						if(	child	!= null	)
							child.accept(	context	);
					}
				}
				finally
				{
					// Runs even if a child throws, so the error item pushed by handleError is
					// always popped and the context's item stack stays balanced.
					clearError(this,context);
				}
			}
		}
		catch( CodedException2 e)
		{
			// Failures from matching or from children are reported against this tag and then
			// rethrown to the enclosing handler.
			context.notifyError(this,e);
			throw e;
		}
		finally
		{
			context.notifyEnd(this);
		}
	}

	/**
	 * Returns true and pushes an error item only when the evaluated filter is "*" or the error code
	 * equals it, ignoring case. A null exception never matches.
	 */
	public static boolean handleError( CatchTag etags, CodedException2 e, Context context)
	  throws CodedException2
	{

		if(e==null)
			return false;

		// Formatted filters can give a different value per context, so only they are re-evaluated
		// once a value is cached.
		if(	etags.exceptionFilter.isFormatted()
		  || etags.evaluatedType == null)
		{
			etags.evaluatedType = etags.exceptionFilter.evaluate(context);
		}

		if(	"*".equals(etags.evaluatedType)
		  || StringUtil.equalsIgnoreCase( e.getErrorCode(),etags.evaluatedType))
		{
			String msg = e.getMessage();

			if( msg	== null	)
			{
				msg	= StringUtil.getStackTraceText(e);
			}

			String stackTraceText = StringUtil.getStackTraceText(e);

			Throwable	innerCause = e;

			// Walks the whole cause chain. For e caused by c1, which is caused by c2, the text
			// holds e's trace, then "InnerException: " with c1's message and trace, then the same
			// for c2.
			while(innerCause.getCause()!=null)
			{
				innerCause = innerCause.getCause();

				stackTraceText += System.getProperty("line.separator");

				stackTraceText += "InnerException: " + innerCause.getMessage() +
				  System.getProperty("line.separator");

				stackTraceText += StringUtil.getStackTraceText(innerCause);

			}

			// The item that was current before the push becomes the error item's parent.
			Attribute	saveItem	= context.currentItem();

			if(	etags.errorStruct	==  null ||	etags.errorVarName	==	null)
		
			{
				etags.errorVarName =	context.uniqueName("_error");
				etags.errorStruct	= context.ensureItem(etags.errorVarName);
			}

			etags.errorStruct.setValue(	"_description",	msg	);
			etags.errorStruct.setValue(	"_message",	msg	);
			etags.errorStruct.setValue(	"_code",	e.getErrorCode()	);
			etags.errorStruct.setValue(	"_details",	e.getFullMessage()	);
			etags.errorStruct.setValue(	"_stacktrace",	stackTraceText	);
			etags.errorStruct.setParent(	saveItem	);

			// The caller must balance this push with clearError, which pops it.
			context.pushItem(	etags.errorStruct	);
			return true;
		}
		else
		{
			return false;
		}
	}

	public static void clearError(	CatchTag etags,	Context context	)
	  throws CodedException2
	{
		// Precondition: handleError returned true for this tag, so errorStruct exists and is the
		// item on top.
		context.popItem();
		etags.errorStruct.setContent(	(String) null	);
		etags.errorStruct.complete();
	}

	public void setException( CodedException2 exception)
	{
		// Clears the previous outcome so isMatched reflects only the next accept.
		matched =	false;
		this.exception = exception;
	}

	public String getName()
	{
		return name;
	}
}
