/*
 * Parses the attributes of a call element into evaluable parameters once, then on each run
 * evaluates them, loads the named operation and runs it. Records reach visit(Context, Attribute).
 * Each record inside the requested page is pushed as the current item and output, passed through
 * the element's children, optionally rendered by a resolved formatter, and copied into a feed list
 * when caching or paging is on. Errors go first to onError and then to the registered catch
 * handlers in order. setup must run before the operation, and the outer finally of execute pops
 * what setup pushed, guided by the has* flags, and maps the in/out and meta names back to their
 * original items.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The call operator: runs the operation named by the op parameter and passes each
 * record it produces through the child handlers of the element.
 */
public class RsbCall implements Visitor, ChildElementVisitor, Visitable 
{               
    /**
     * Element names this handler answers to; the constructor resolves from it the display name
     * used as the source of every error raised here.
     */
    static final PrefixedNames NAMES = new PrefixedNames("call", "rsb:call", "api:call", "arc:call");
    /**
     * Returned by getName and used as the error source and label prefix for internal attributes.
     */
    private String displayName = null;
    
    /**
     * Unique names obtained in setup for the output and meta items; execute's final cleanup
     * removes both from the items map when they are non-null.
     */
    protected String metaItemName = null;
    protected String outputItemName = null;
    protected FormatParser authType = null;
    /**
     * CatchTag handlers in the order visit(XmlElement) registered them; handleError tries them in
     * that order and stops at the first match.
     */
    protected Vector errorHandlers;
    /**
     * At most one is accepted; writeRecord runs it after every record, including records whose
     * processing threw.
     */
    protected FinallyBlock finallyBlock = null;
    /**
     * When true, runChildren invokes the root on the current output after each record's children
     * have run.
     */
    private boolean autoFlush = false;

    public  String feedName = null;
    /**
     * Reset by setup; execute sets it just before re-sending the output item, so that visit writes
     * that item instead of only saving it.
     */
    protected boolean feedDone = false;
    /**
     * When set, execute replays records from the feed cache through loadInputItems instead of
     * applying the operation.
     */
    protected FormatParser returnParam;       // return / diff parameter
    /**
     * Runs only when the run produced no record at all.
     */
    protected Visitable childHandler = null;      // <else> node
    protected FormatParser pageParam;
    protected FormatParser pageSizeParam;
    /**
     * Set by every visit call, even for records outside the page or null records; execute uses it
     * to choose between the postamble and the else child.
     */
    protected boolean hasRecords;
    /**
     * False until the first record is written in a run; it gates the preamble and the separator.
     */
    protected boolean hasWritten = false;
    /**
     * Holds only the bare item name, since the constructor rejects wildcard or indexed references;
     * setup defaults it to "feed" when feedName is set.
     */
    protected String feedAttribute = null; // cache / save parameter
    
    /**
     * Run by writeRecord only before the first written record of a run.
     */
    protected FirstTagHandler headerWriter = null; // write the preamble
    /**
     * Resolved in setup from the format parameter; every formatted write is skipped while it or
     * output is null.
     */
    protected ResultFormatter formatter = null; // formatting an output feed
    protected FormatParser formatParam = null;
    /**
     * When true, execute does not apply the operation, and the paging case no longer triggers feed
     * saving.
     */
    protected boolean suppressOutput = false;
   
    /**
     * Built in setup by copying the values of each item named in the in parameter, then pushed as
     * the current item for the run.
     */
    protected Attribute inputReference; // an internal reference - the item loaded by inputItemParam
    protected FormatParser inputItemParam;  // item="#input"   (or) in="#input" -- same for both
    /**
     * One-based count of visit calls in the current run, reset by setup; the page window is tested
     * against it.
     */
    protected int recordIndex = 0;
    /**
     * Runs after the operation only when at least one record was visited.
     */
    protected LastTag postHandler = null;
    /**
     * Taken from the definition's level and set on the context at the start of accept.
     */
    protected int version = 1;

/**
 * Carries the per-run values _op, _separator, _index and the feed name entry; setup adds it as a
 * child of the output item.
 */
protected Attribute operationMeta = new Attribute("rsb:call magicattrs", false, false);
/**
 * Base name passed to context.uniqueName to derive the meta item name.
 */
public  String metaParamName = "_meta";
/**
 * Ensured under metaItemName in setup and pushed as the current meta for the run.
 */
protected Attribute metaItem;
/**
 * The constructor gives it a "_meta" default before reading attributes, so it is never null and
 * setup always remaps a meta name.
 */
protected FormatParser metaParam;
/**
 * The constructor rejects this parameter unless an input item is also given.
 */
protected FormatParser httpMethodParam;
    protected XmlElement definition;
/**
 * Items that were registered under the meta and item names before the run; setup remaps those
 * names to this call's own items, and execute puts these back afterwards.
 */
protected Attribute metaRef;
protected Attribute itemRef;


    /**
     * Ensured under outputItemName in setup; operation meta, the item reference and the current
     * item are added to it as children.
     */
    protected Attribute outputItem; // output object
    protected FormatParser itemParam; //  item parameter (this blindly merges input and output)
    
    /**
     * Reloaded by setup on every run from opPackage and the evaluated op name.
     */
    public ColumnAction operation = null;
    protected String pendingText = null;
    /**
     * Required: the constructor fails without it, and it is evaluated anew in setup and
     * loadInputItems.
     */
    public FormatParser opParam; // the op parameter: name of the operation to run
    protected FormatParser headersParam;
    public String outputKey = "_out";   // base name for the output item
    /**
     * One-based page number, records per page and the paging switch, all set by setup from the
     * page and pagesize parameters.
     */
    protected int pageNumber = 1;
    protected int pageLength = -1;
    protected boolean paginated = false;
    protected FormatParser passwordParam;
    /**
     * True only once setup has pushed this object as a callback, so the cleanup pops it only then.
     */
    protected boolean pushedCallback;
    
    /**
     * Each flag is cleared at the start of setup and set only after the matching push, so a setup
     * that fails partway leads the cleanup to pop only what was pushed.
     */
    protected boolean hasInputReference;
    protected boolean hasMetaItem;
    protected boolean hasOutputItem;

    /**
     * The context output stream captured in setup; formatted header, records and footer go here.
     */
    protected OutputStream output = null;

    /**
     * Index 0 receives a copy of the meta at the first save, then one copy of the output per saved
     * record.
     */
    protected java.util.Vector savedFeed = null; // records saved for the feed cache
    
    /**
     * Key under which saveFeedCache stores the saved records; setup builds it from the cache name,
     * the op name and the current item's query string.
     */
    protected String cacheUrl = null;
protected FormatParser userParam;
protected FormatParser authTokenParam;
    
    /**
     * The options comment as it was before setup replaced it with the auth token; the cleanup
     * restores it.
     */
    private String savedAuthToken = null;
    /**
     * One instance reused across runs; setup fills it from the evaluated parameters and registers
     * it with the context, and the cleanup unregisters it.
     */
    private FeedOptions requestContext = new FeedOptions();

/**
 * Comma-separated list that setup adds to the output item on each run.
 */
private String ignorePrefix;
/**
 * Evaluated per record after the first; without it the separator is ",".
 */
private FormatParser separatorParam = null;

/**
 * Both come from the definition's source base URI; operations are resolved against the first, and
 * the cache directory is the parent of the second.
 */
private String opPackage = null;
private String feedPackage = null;

/**
 * Proxy and SSL settings, evaluated in setup into the request context; the auth and SSL types are
 * validated at construction when literal and at run time otherwise.
 */
private FormatParser proxyHostParam=null;
private FormatParser proxyPortParam=null;
private FormatParser proxyUserParam=null;
private FormatParser proxyPasswordParam=null;
private FormatParser proxyAuthTypeParam=null;
private FormatParser proxySslTypeParam=null;
private FormatParser sslProtocolsParam=null;

    /**
     * The constructor parses parameters .
     */
    public RsbCall(XmlElement definition) throws ContextualException
    {
this.hasRecords = false;
        this.definition = definition;
        // Resolved once, so every error raised later carries the same name.
        this.displayName = NAMES.resolveForRequest(definition);
        this.version = definition.level;
        this.opPackage = definition.source.baseUri;
        this.feedPackage = definition.source.baseUri;

      int ix = 0;
      this.errorHandlers = new Vector();
      // Set before the loop so a meta attribute replaces it; without one, setup still maps the
      // name "_meta".
      this.metaParam = new FormatParser("_meta", this.definition);
      // Branches are tested in order and the first match wins; attributes with empty values skip
      // every branch, including the unknown-keyword error.
      Enumeration folks = definition.attributes.elements();
      while (folks.hasMoreElements())
      {
          XmlAttribute attr = (XmlAttribute)folks.nextElement();
          String attrName = attr.getName();
          String attrValue = attr.getValue();

          // empty attributes are ignored
          if (!RsbUtils.isEmpty(attrValue))
          {
            // Prefix test on the normalized name, tested before every other branch, so any
            // attribute whose normalized name begins with "op" is taken as the op parameter.
            if (RsbUtils.normalize(attrName).startsWith("op"))
            {
                  this.opParam = new FormatParser(attrValue, definition);
            }    
            else if (attrName.equalsIgnoreCase("in") || attrName.equalsIgnoreCase("input"))
            {
                this.inputItemParam = new FormatParser(attrValue, definition);
            }
            else if (attrName.equalsIgnoreCase("out") || attrName.equalsIgnoreCase("output"))
            {
                  this.itemParam = new FormatParser(attrValue, definition);
            }
            else if (attrName.equalsIgnoreCase("meta"))
            {
                this.metaParam = new FormatParser(attrValue, definition);
        }
            else if (attrName.equalsIgnoreCase("return") || attrName.equalsIgnoreCase("diff"))
            {
              this.returnParam = new FormatParser(attrValue, definition);
            }
            else if (attrName.equalsIgnoreCase("format"))
            {
                this.formatParam = new FormatParser(attrValue, definition);
            }
            else if (attrName.equalsIgnoreCase("cache") || attrName.equalsIgnoreCase("save") )
            {
              String attrName1 = attrValue;
              // The value must parse as a plain item reference; a null parse, a wildcard or an
              // index is rejected, and only the parsed name is kept.
              ParamMapping mapping = RsbUtils.parseItemRef(attrName1);
              if (mapping == null || mapping.hasWildcard || mapping.hasIndex)
                throw new ContextualException(getName(), "Invalid attribute name in feed parameter of " + getName() + " Name used :" + this.feedAttribute , this.definition);
                this.feedAttribute = mapping.name;
            }
            else if (attrName.equalsIgnoreCase("page"))
            {
              this.pageParam = new FormatParser(attrValue, definition);
      }
        else if (attrName.equalsIgnoreCase("ignoreprefix"))
        {
              this.ignorePrefix = attrValue;
          }
	   else if (attrName.equalsIgnoreCase("user"))
            {
              this.userParam = new FormatParser(attrValue, this.definition);
            }
          else if (attrName.equalsIgnoreCase("authtoken"))
          {
            this.authTokenParam = new FormatParser(attrValue, this.definition);
          }
          else if (attrName.equalsIgnoreCase("httpMethod"))
          {
            this.httpMethodParam = new FormatParser(attrValue, this.definition);
          }
	   else if (attrName.equalsIgnoreCase("password"))
            {
              this.passwordParam = new FormatParser(attrValue, this.definition);
            }
        else if(attrName.startsWith("sep"))
        {
          this.separatorParam = new FormatParser(attrValue, definition);
        }
	  else if (attrName.equalsIgnoreCase("http_headers"))
        {
          this.headersParam = new FormatParser(attrValue, this.definition);
        }
	    else if (attrName.equalsIgnoreCase("authtype"))
            {
              this.authType = new FormatParser(attrValue, this.definition);
              // A literal scheme is checked now; a formatted value can only be checked once
              // evaluated, which setup does.
              if (!authType.isFormatted()) {
                    if (attrValue.equalsIgnoreCase("basic")){
   
                    }else if (attrValue.equalsIgnoreCase("digest")){
   
                    }else{                                  
                    throw new ContextualException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", definition);
                    }
              }
            }
        
        else if (attrName.equalsIgnoreCase("pagesize"))
        {
          this.pageSizeParam = new FormatParser(attrValue, definition);
          }
		else if(attrName.equalsIgnoreCase("item")) {
			// item stands for both in and out with one expression, so it is refused when in or out
			// was already read.
			if(this.inputItemParam != null || this.itemParam != null)
				throw new ContextualException(this.getName(), "Either parameters in & out or parameter item can be specified, not both.", definition);
		this.inputItemParam = new FormatParser(attrValue, definition);
		this.itemParam = new FormatParser(attrValue, definition);
		}
        else if(attrName.equalsIgnoreCase("proxyHost"))
        {
  	        this.proxyHostParam = new FormatParser(attrValue, definition);
        }
        else if(attrName.equalsIgnoreCase("proxyPort"))
        {
        	this.proxyPortParam = new FormatParser(attrValue, definition);
        }
        else if(attrName.equalsIgnoreCase("proxyuser"))
        {
  	        this.proxyUserParam = new FormatParser(attrValue, definition);
        }
        else if(attrName.equalsIgnoreCase("proxyPassword")) {
        	this.proxyPasswordParam =new FormatParser(attrValue, definition);
        }
        else if(attrName.equalsIgnoreCase("proxyAuthType")){
        	this.proxyAuthTypeParam = new FormatParser(attrValue, definition);
        	  // Same check as for authtype: literal values are validated here, formatted ones in
        	  // setup.
        	  if (!proxyAuthTypeParam.isFormatted()) {
                  if (attrValue.equalsIgnoreCase("basic")){
                  }else if (attrValue.equalsIgnoreCase("digest")){
             }
	else
	{                                  
		throw new ContextualException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", definition);
	}
  }
                                
        }
        else if(attrName.equalsIgnoreCase("proxySSLType"))
        {
        	this.proxySslTypeParam = new FormatParser(attrValue, definition);
        	// Literal values are matched by prefix of the normalized text, the same prefixes setup
        	// maps to numbers.
        	String proxyType = RsbUtils.normalize(attrValue);
        	if (!proxySslTypeParam.isFormatted() && !proxyType.startsWith("auto") && !proxyType.startsWith("always") && !proxyType.startsWith("never") && !proxyType.startsWith("tunnel") ) {
        			throw new ContextualException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", definition);
        	}
        }
        else if(attrName.equalsIgnoreCase("sslEnabledProtocols"))
        {
        	this.sslProtocolsParam = new FormatParser(attrValue, definition);
        }
        else
          {
                // Any other non-empty attribute name is a definition error.
                throw new ContextualException(getName(), "Unknown keyword parameter " + attrName + ".", definition);
          }                    
      }
          ix++;
      }      
      
      // operation is still null here, so this reduces to requiring op.
      if (this.operation == null && this.opParam == null)
        throw new ContextualException(getName(), "The parameter op must be specified.", definition);
        
            if(this.httpMethodParam != null) {
            	if(this.inputItemParam == null) {
            		throw new ContextualException("http:method", "Input item (parameter in) must be specified when HttpMethod parameter is used. ", definition);
            	}
      }
      
            // user, password and authtype go together
            if((userParam ==null && passwordParam == null && authType == null) ||(userParam !=null && passwordParam !=null && authType !=null)){
            }
            else
              {
                    throw new ContextualException("http:auth","All the parameters 'user', 'password' and 'auth' are required for http authentication.", definition);
              }

            // proxy authentication parameters go together
              if((this.proxyUserParam ==null && this.proxyPasswordParam == null && this.proxyAuthTypeParam == null)
            		  ||(this.proxyUserParam !=null && this.proxyPasswordParam != null && this.proxyAuthTypeParam !=null)){
              }
              else
              {
                    throw new ContextualException("proxy:auth","All the parameters 'proxyuser', 'password' and 'proxyauth' are required for proxy authentication.", this.definition);
              }
    }

    // save a feed between calls
    protected void saveFeed(Context context) throws CodedException2 
    { 
      // This condition implies setup created savedFeed, since setup does so whenever feedAttribute
      // is set or paging is on; feedDone stops saving once the feed has been sent.
      if ((feedAttribute != null || (paginated && !suppressOutput)) && !feedDone)
      {
            // The first save in a run puts a copy of the current meta at index 0, ahead of all
            // records.
            if (savedFeed.size() == 0)
            {       
                // we have not saved the first one yet, so we should save the current meta
                Attribute newSavedMeta = new Attribute(getName() + " saved feed - meta"); 
                newSavedMeta.attach(context.currentMeta(), false);
                savedFeed.add(0, newSavedMeta);
            }     
            // Any exception while copying the output is ignored and that record is not added to
            // the list.
            try
            { 
              Attribute old = new Attribute(getName() + " saved_feed");
              old.attach(context.currentOutput(), false);
              savedFeed.add(old);
            } catch (Exception ex) {}
    }
}


    /**
     * Enables flushing the root after each record's children; see runChildren.
     */
    public void setAutoFlush(boolean flush)
    {
        this.autoFlush = flush;    
    }

    /**
     * Writes the formatted operation header to the output.
     * @param context the evaluation context.
     * @exception CodedException2 if the output cannot be written.
     */
    protected void writeFormattedOperation(Context context) throws CodedException2
    {
        // The operation name from _op is put into the current meta only while the header renders;
        // the finally clears it again even when the write fails.
        if (this.formatter != null && this.output != null) 
          {
	      Attribute RsbItem = context.currentMeta();  
	      RsbItem.setValue("operation", this.operationMeta.getValue("_op", true));
	      try 
	      {
                final String ret = this.formatter.header(new RssItemWrapper(context.currentMeta()), null);
                if (!RsbUtils.isEmpty(ret))
                {
                // An empty header string writes nothing.
                this.output.write(ByteStringUtils.stringToBytes(ret));
                }
            }
            catch (IOException ex) 
          {
		throw new CodedException2(this.getName(),
                "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + CryptoException.messageOf(ex));
          } 
	      finally
	      {
		RsbItem.setValues("operation", (Vector) null);
          }
        }
    }

    protected void writeFormattedFeed() throws CodedException2
    {
      // Called from execute's finally, so the footer is written even when the operation failed.
      if (this.formatter != null && this.output != null) {
        try {
          final String ret = this.formatter.footer();
          if (!RsbUtils.isEmpty(ret)){
            this.output.write(ByteStringUtils.stringToBytes(ret));
          }
        } catch (IOException ex) {
          throw new CodedException2(this.getName(), "Unable to write feed formatter output to template stream.");
    }
      }
    }

    /**
     * Implementation of the visitable interface.
     * @param context the evaluation context.
     * @exception CodedException2 if an error occurs in the 
     * interaction.
     */
    @Override
    public void accept(Context context) throws CodedException2
    {
	    // The level is set before notifyStart; errors are reported through notifyError and
	    // rethrown, and notifyEnd runs on every path.
	    context.setLevel(this.version);
      context.notifyStart(this);
      try {
        execute(this, context);
      } catch (CodedException2 ex) {
	  context.notifyError(this, ex);
          throw ex;                       // pass it upward as well
      } finally {
          context.notifyEnd(this);
      }
    }
    
    /**
     * Static entry point taking the instance explicitly; setup and the header come first, then
     * either the cache replay or the operation, then footer, postamble or else child, cache
     * saving, and finally the unwinding of everything setup pushed.
     */
    public static void execute(RsbCall self, Context context) throws CodedException2
    {
        // Becomes true when an error is not handled; the postamble, else child and cache saving
        // are then skipped.
        boolean short_circuit = false;
        try
        {
            self.setup(context);
            self.writeFormattedOperation(context);

            try
            {
              if (self.returnParam != null)
      {
                  self.loadInputItems(context);
    }
              else
              {      
              	// On paginated runs the onEnd hook runs before the operation.
              	if (self.paginated) {
                    self.onEnd(context);
        }
                if (!self.suppressOutput) 
                  self.operation.apply(context, false);
    }
          } 
          catch (BreakOutsideException ex) {}
          catch (CodedException2 ex)
          {
          	// One-element array through which handleError hands back an exception thrown by
          	// onError or a catch handler.
          	CodedException2[] newList = new CodedException2[] { null };
          	short_circuit = !self.handleError(ex, context, newList);
          if (short_circuit)  
            {
          		  // With no replacement the original error is rethrown, otherwise the replacement.
          		  if (newList[0]==null)
                  throw ex;
          		  else
          			  throw newList[0];
            }
          }
                catch (Exception ex)
             {
      // report the failing operation by name
      String stringIndex;
      // Other exceptions are wrapped with the op name: with _op "list" the message begins
      // "Operation list failed", and without _op "Operation failed". short_circuit stays false, so
      // the finally below still runs the postamble or else child and saves the cache before this
      // exception leaves.
      String opAttrString = self.operationMeta.getValue("_op", true);
      if (opAttrString == null) stringIndex = "";
        else stringIndex = opAttrString + " ";
                throw new ContextualException(self.getName(), "Operation " + stringIndex + "failed with the error: " + CryptoException.messageOf(ex), self.definition);
          } 
          finally
          {
	      // The footer comes first, whatever happened in the operation.
	      self.writeFormattedFeed();
		
                try 
		{
                    if (!short_circuit) 
                    {
              // Exactly one of the postamble or the else child runs, chosen by whether any record
              // was visited.
              if (self.hasRecords)
                self.writePostamble(context);
        if (!self.hasRecords)
                self.runChild(context);
              }
                } catch (CodedException2 ex2) 
		{
                  // Errors from the postamble or else child are offered to the same error handling
                  // as operation errors.
                  CodedException2[] RsbErrs = new CodedException2[] { null };
                  short_circuit = !self.handleError(ex2, context, RsbErrs);
                        if (short_circuit) 
			{
                            if (RsbErrs[0] == null) throw ex2;
				else throw RsbErrs[0];
                        }
                    } finally {
                  // The cache is stored only when no unhandled error occurred.
                  if (!short_circuit)
              if (self.feedAttribute != null || (self.paginated && !self.suppressOutput)) self.saveFeedCache(context);
                            // With a feed name, the cache URL is recorded in operation meta under
                            // that name, feedDone is set, and the output item goes through visit
                            // as one more record; it therefore counts toward recordIndex and the
                            // page window.
                            if (!short_circuit && self.feedName != null) 
                            {
                                self.operationMeta.putAttr(self.feedName, self.cacheUrl);
                      self.feedDone = true;
                              self.visit(context, self.outputItem);    // and then also send the modified feed
                            }
                    }
          }
        }
            finally 
	    { 
                    // Unwinds in a fixed order: callback, input item, output, the two registered
                    // names, meta, then the options comment and the request context.
                    if (self.pushedCallback) context.popCallback();
                    if (self.hasInputReference) context.popItem();
                    if (self.hasOutputItem) context.popOutput();
                    if (self.outputItemName != null) context.getItems().remove(self.outputItemName);
                    if (self.metaItemName != null) context.getItems().remove(self.metaItemName);
                    if (self.hasMetaItem) context.popMeta();
		    context.options.comment = self.savedAuthToken;
                
                // The request context carries an operation only after setup reached that point at
                // least once.
                if(self.requestContext.operation!=null){
                	context.unregister(self.requestContext);
                }
	      // Re-evaluates the item expression and maps the name back to the item it held before
	      // setup remapped it to the output item.
	      if (self.itemParam != null && self. itemRef != null)
	      {
	      		String refName = RsbUtils.normalizeItemName(self.itemParam.evaluate(context));
	      		context.getItems().put(refName, self.itemRef);
	    	  }
	      // Same restoration for the meta name.
	      if (self.metaParam != null && self.metaRef != null)
	      {
	      		String refName = RsbUtils.normalizeItemName(self.metaParam.evaluate(context));
	      		context.getItems().put(refName, self.metaRef);
	      }
            }
    }

    protected void writePreamble(Context context) throws CodedException2 
    {
         // Runs the first-tag child, if one was registered.
         if (this.headerWriter != null)
         {
                
                this.headerWriter.accept(context);
         }
    }

    protected void writePostamble(Context context) throws CodedException2 
    { 
        
        // Runs the last-tag child, if one was registered.
        if (this.postHandler != null)
        {
                    this.postHandler.accept(context);
        }
    }

     protected void runChild(Context context) throws CodedException2     
    {
        
        // Runs the else child, if one was registered.
        if (this.childHandler != null)
        {
            this.childHandler.accept(context);
        }
    }

    //if any children nodes were present run them
    protected void runChildren(Context context) throws CodedException2
    {
      if (this.definition != null)
      {
      // Each child element's handler runs in document order; elements without a handler are
      // skipped.
      Vector kids = this.definition.getChildren();
	  for (int p = 0 ; p < kids.size(); p++)
	  {                                             // run any sub-handlers
       
      Visitable kid = (Visitable) ((XmlElement) kids.get(p)).handler;
				if (kid != null) kid.accept(context);
        }
      }
                
        	
      	// Flushes through the root after every record when auto-flush is on.
      	if (this.autoFlush) context.invokeRoot(context.currentOutput());
    }
    
    @Override
    public void visit(Context context, Attribute rsbItemOut) throws CodedException2                                      
    {
      // Counting happens before any filtering, so skipped and null records still advance the index
      // and mark the run as having records.
      this.recordIndex++;
      this.hasRecords = true;
      
      
      // outside the requested page
      if (this.paginated && (this.recordIndex <= (this.pageNumber - 1) * this.pageLength || this.recordIndex > this.pageNumber * this.pageLength))
      {
          return;
    }
      
      if (rsbItemOut == null) return;
      
      // While a feed name is pending, records are only saved, not written; execute later sends the
      // whole output item once feedDone is set.
      if (this.feedName != null && !this.feedDone)        // saving the feed in an attribute
        { this.saveFeed(context); return; }
      
        
      this.writeRecord(context, rsbItemOut);
    }

    
    protected void writeRecord(Context context, Attribute RsbItem) throws CodedException2                                       
    {
	  // When the configuration flag tested here is set, the one-based record index is exposed as
	  // _index.
	  if (ConnectionConfig.isFlagSet(10)) this.operationMeta.putAttr("_index", "" + this.recordIndex);
	    try
      {

            // The record becomes both current item and current output; the inner finally pops
            // both.
            context.pushItem(RsbItem);  
          context.pushOutput(RsbItem);
          
          if(!this.hasWritten)                               
          {                                             // before the first record, 
                                                        // run the header handler
              this.writePreamble(context);
          }

	// Outside mode 8 the separator is "" for the first record and then the separator value, so
	// three records get "", ",", ",".
	if (!context.hasMode(8))
	{
	      String sep = "";
	      if (this.hasWritten) sep = (this.separatorParam == null)? "," : this.separatorParam.evaluate(context);
	      this.operationMeta.setValue("_separator", sep);
	}
              this.hasWritten = true;
              
              // Children may change the record, so formatting and saving come after them.
              this.runChildren(context);            // this may modify the out item
			
            if (this.formatter != null && this.output != null) {writeFormattedRecord(RsbItem);}
          this.saveFeed(context);
          
      } catch (ContinueOutsideException ex) {
          
      } catch (CodedException2 ex)
      {
                CodedException2[] newList = new CodedException2[] { null };
                boolean set = !this.handleError(ex, context, newList);
                if (set) 
          {
          if (newList[0] == null) throw ex;
            else throw newList[0];
                } 
            
      } finally {
                try {
                    if (this.finallyBlock != null) this.finallyBlock.accept(context); // do the finally block here
		    } 
            finally
            {
              // The record is cleared unless strict output is on and the configuration flag tested
              // here is off; the pops run either way, even if the finally block threw.
              if (context.options == null || !context.options.strictOutput || ConnectionConfig.isFlagSet(40))
                    RsbItem.clear("*");
                    context.popItem();
                    context.popOutput();
            }
      }
    }
 

    protected void writeFormattedRecord(Attribute RsbItem) throws CodedException2
    {
        // Renders one record through the formatter; an empty result writes nothing and an
        // IOException becomes a CodedException2.
        if (this.formatter != null && this.output != null) 
        { 
          try {
                Attribute RsbItem1 = Attribute.copy(RsbItem, false);
                final String ret = this.formatter.render(new RssItemWrapper(RsbItem1));
                if (!RsbUtils.isEmpty(ret))
                {
                  this.output.write(ByteStringUtils.stringToBytes(ret));
                }
          } 
            catch (IOException ex) 
          {
          throw new CodedException2(this.getName(),
                "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + CryptoException.messageOf(ex));
          }
        }
    }
    
    // Returns true when the error was handled; otherwise a replacement error may be left in newList[0].
    private boolean handleError(CodedException2 ex, Context context, CodedException2[] newList) throws CodedException2
    {
	   // onError gets the first chance before the catch handlers
	     try
	     {   
	       // onError gets the first chance; true means handled and the catch handlers are not
	       // consulted, and an exception it throws becomes the replacement.
	       if(onError(ex, context)){
	         return true;
	       }
	     }
	     catch(CodedException2 cx)
	     {
	       newList[0] = cx;
	       return false;
	     }
	   
	    boolean set = false;
	    boolean handled = false;
      try{
      // Each catch handler receives the exception and runs; the loop stops at the first whose
      // isMatched is true.
      for (int p=0; p < this.errorHandlers.size(); p++)
	    {
	      CatchTag handler = (CatchTag) this.errorHandlers.elementAt(p);
	      handler.setException(ex);
	      handler.accept(context);
	      handled = handler.isMatched();
	      set = (handled==true);
	      if(set==true){
	          handled = true;
	          break;
	      }
	    }
      } 
      catch (CodedException2 cx) {
            newList[0] = cx;
        return false;
      }
    // False with newList[0] still null tells the caller to rethrow the original error.
    return handled;
    }

  /**
   * Default hook: never handles the error.
   */
  protected boolean onError(CodedException2  ex, Context context) throws CodedException2{
    // subclasses may handle the error here; returning true marks it handled
    return false;
  }

    protected void setup(Context context) throws CodedException2
    {
        // Resets all per-run state, so one instance can run repeatedly.
        this.hasWritten = false;
        this.hasRecords = false;
        this.recordIndex = 0;
        
        this.hasOutputItem = false;
        this.hasInputReference = false;
        this.hasMetaItem = false;
          
        this.pushedCallback = false;
        this.feedDone = false;
        this.savedAuthToken = context.options.comment;
	
	  // _op is recorded before loading so the header and the failure message can name the
	  // operation; a load failure is rethrown with the op name added.
	  String op = this.opParam.evaluate(context);
      try {
    	  this.operationMeta.setValue("_op", op);
    	  this.operation = RsbUtils.openUrlSource(context, this.opPackage, op);
    	} catch(CodedException2 ce) {
    	    throw new ContextualException(this.getName(), "Unable to load the operation " + op + "." + ce.getMessage(), this.definition);
    	}
        // A feed name alone still caches, under the default name "feed".
        if (this.feedName != null && this.feedAttribute == null) this.feedAttribute = "feed";
        
        //handle authentication parameters for parameters in element or connection
        this.requestContext.operation = this.opParam.evaluate(context);
        if (this.userParam != null) this.requestContext.user = this.userParam.evaluate(context);
        if (this.passwordParam != null) this.requestContext.password = this.passwordParam.evaluate(context);
        if (this.authTokenParam != null) 
        {
          this.requestContext.authToken = this.authTokenParam.evaluate(context);
          // The token also replaces the options comment for the run; the cleanup puts the saved
          // value back.
          context.options.comment = this.requestContext.authToken;
              
        }
        
        if (this.httpMethodParam != null) this.requestContext.method = this.httpMethodParam.evaluate(context);
        
        // Auth schemes map to 0 for basic and 1 for digest; a formatted value that evaluates to
        // anything else fails here.
        if (this.authType!=null){

              String dig = this.authType.evaluate(context);
            if (dig.equalsIgnoreCase("basic")){
              this.requestContext.authType = 0;//BASIC
            }else if (dig.equalsIgnoreCase("digest")){
              this.requestContext.authType = 1;//DIGEST
            }else{                      
                  throw new ContextualException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", definition);
            }                             
      }       
        
        if(this.headersParam!=null) this.requestContext.headers = this.headersParam.evaluate(context);

        if(this.proxyHostParam!=null) this.requestContext.proxyHost = this.proxyHostParam.evaluate(context);
        if(this.proxyPortParam!=null) this.requestContext.proxyPort = RsbUtils.parseIntSafe(this.proxyPortParam.evaluate(context));
        if(this.proxyUserParam!=null) this.requestContext.proxyUser = this.proxyUserParam.evaluate(context);
          if(this.proxyPasswordParam!=null) this.requestContext.proxyPassword = this.proxyPasswordParam.evaluate(context);
        if(this.proxyAuthTypeParam!=null){

              String dig = this.proxyAuthTypeParam.evaluate(context);
            if (dig.equalsIgnoreCase("basic")){
              this.requestContext.proxyAuthType = 0;//BASIC
            }else if (dig.equalsIgnoreCase("digest")){
              this.requestContext.proxyAuthType = 1;//DIGEST
            }else{                      
                  throw new ContextualException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", definition);
            }                             
      }      
        // Normalized SSL types map by prefix: auto 0, always 1, never 2, tunnel 3; anything else
        // fails.
        if(this.proxySslTypeParam!=null){
        	String proxyType = RsbUtils.normalize(this.proxySslTypeParam.evaluate(context));

	  	    if (proxyType.startsWith("auto")){
	  	    	this.requestContext.proxySslType = 0;
	  	    }
	  	    else if (proxyType.startsWith("always")){
	  	    	this.requestContext.proxySslType = 1;
	  	    }
	  	    else if (proxyType.startsWith("never")){
	  	    	this.requestContext.proxySslType = 2;
	  	    }
	  	    else if(proxyType.startsWith("tunnel")) {
	  	    	this.requestContext.proxySslType = 3;
	  	    }
	  	    else{                                  
	  	    	throw new ContextualException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", definition);
	  	    }
        }
        
        // Protocols default to the connection options and are overridden by the element's own
        // parameter.
        if (context.options != null) {
          this.requestContext.sslProtocols = context.options.sslEnabledProtocols;
        }
        if(this.sslProtocolsParam!=null) this.requestContext.sslProtocols = RsbUtils.parseSslProtocols(this.sslProtocolsParam.evaluate(context));
        
        context.register(this.requestContext);
        
	   // An integer page sets the page number; a positive one also sets the length to the page
	   // size or 10. paginated is set even for a zero or negative page, which keeps the earlier
	   // length.
	   if (this.pageParam != null)
      {
          String pageText = this.pageParam.evaluate(context);
          if (RsbUtils.isInteger(pageText))
            {
            this.pageNumber = RsbUtils.parseIntSafe(pageText);
		if (this.pageNumber > 0)
          {
          this.pageLength = 10;
                if (this.pageSizeParam != null) 
                {
                    int pl = RsbUtils.parseIntSafe(this.pageSizeParam.evaluate(context));
                    if (pl > 0) this.pageLength = pl;
                }
		}
              this.paginated = true;
          }
      }
      
        // pagesize recomputes both values: page="3" pagesize="25" gives page 3, length 25, window
        // 51 to 75; page="x" pagesize="5" gives page 1, length 5; a non-positive size falls back
        // to 10.
        if (this.pageSizeParam != null)
      {
          String pageNumberString = this.pageParam != null? this.pageParam.evaluate(context) : "1";
        if (RsbUtils.isInteger(pageNumberString)) this.pageNumber = RsbUtils.parseIntSafe(pageNumberString);
            else this.pageNumber = 1;

        int pl = RsbUtils.parseIntSafe(this.pageSizeParam.evaluate(context));
        if (pl > 0) this.pageLength = pl;
        else this.pageLength = 10;
          this.paginated = true;
      }
      
        if (this.formatParam != null)
      {
        this.formatter = context.resolveTemplate(this.formatParam.evaluate(context)); 
      } 

	    // From here on the cleanup must pop the callback, hence the flag.
	    context.pushCallback(this);
	    this.pushedCallback = true;
    	
      this.output = context.getOutput();
      
      // A unique name keeps nested or repeated calls from sharing one output item.
      this.outputItemName = context.uniqueName(this.outputKey);
        this.outputItem = context.ensureItem(this.outputItemName);
        if (this.ignorePrefix != null){
          Vector list = RsbUtils.splitTokens(this.ignorePrefix, ",");
          if(list.size() > 0){
            this.outputItem.addAll(list);
    }
        }
        // The item is reset after the prefixes are added and before operation meta is attached.
        this.outputItem.reset();
      this.outputItem.addChild(this.operationMeta);
      this.metaItemName = context.uniqueName(this.metaParamName);
      this.metaItem = context.ensureItem(this.metaItemName);

     
      
      if (this.inputItemParam != null)
      {
      	// Names are read from last to first, so values of earlier-listed items are set after those
      	// of later ones; a missing name fails the run.
      	Vector names = RsbUtils.splitTokens(this.inputItemParam.evaluate(context), null);
      	this.inputReference = new Attribute(this.getName() + " input_reference");
		for (int q = names.size()-1; q >= 0; q--)
      	{	
      	      Attribute next = context.findItem((String) names.elementAt(q));
                if (next == null) 
                  throw new ContextualException(this.getName(), "Item " + this.inputItemParam.evaluate(context) + " used as an input item does not exist.", definition);
              Vector mypc = next.getNames("*", true);
      	for (int r=0; r < mypc.size();r++)
      	{
			String tn = (String) mypc.elementAt(r);
      	      Vector tvalues =  next.getValues(tn, true);
              this.inputReference.setValues(tn, tvalues);
			}
		}
	    }      
	      if (this.itemParam != null)
	      {
	      		String refName = RsbUtils.normalizeItemName(this.itemParam.evaluate(context));
			// The item previously under this name becomes a child of the output item, and the name
			// now resolves to the output item until the cleanup restores it.
			this.itemRef = context.ensureItem(refName);
			this.outputItem.addChild(this.itemRef);
	      		context.getItems().put(refName, this.outputItem);
	    	   }

      if (this.metaParam != null)
      {
      				// Same remapping for the meta name onto this call's meta item.
      				String refName = RsbUtils.normalizeItemName(this.metaParam.evaluate(context));
			this.metaRef = context.ensureItem(refName);
			this.metaItem.addChild(this.metaRef);
      				context.getItems().put(refName, this.metaItem);
      }
      if (this.feedAttribute != null || this.paginated)
      {
	this.savedFeed = new Vector();
        // Example: cache name "feed", op "list" and query "a=1" give "feed/list?a=1"; "&" is used
        // instead when the op already holds a "?". The result is then encoded under the cache
        // prefix.
        this.cacheUrl = this.feedAttribute + "/" + this.opParam.evaluate(context);
          String query = RsbUtils.buildQueryString(context.currentItem());
          if (!query.equals(""))
          {
            int xix = this.cacheUrl.indexOf('?');
            this.cacheUrl += (((xix == -1)? "?" : "&")) + query;
          }
          cacheUrl = "rsbcache://local/mem/" + RsbUtils.encodeText(this.cacheUrl);
      }
      
    // Pushes happen only for items that exist, and each sets its flag so the cleanup mirrors it.
    if (this.inputReference != null)
      {
        context.pushItem(this.inputReference);
        hasInputReference = true;
      }
        
    if (this.outputItem != null)
      {
          context.pushOutput(this.outputItem);
        hasOutputItem = true;
      }
      
      
    if (this.metaItem != null)
      {
          context.pushMeta(this.metaItem);
        hasMetaItem = true;
      }
      
      // Whatever the context returns as current item after these pushes becomes a child of the
      // output item.
      this.outputItem.addChild(context.currentItem());
      
    }      

    // Hook for subclasses, called before the operation runs on paginated calls.
    protected void onEnd(Context context) {}
        
    // this is to load data from a feed cache
    protected void loadInputItems(Context context) throws CodedException2
        {
  	        // Cache location comes from the parent directory of the feed package and the op name,
  	        // and the file from a hash of the return value; it loads without updating.
  	        FeedCache expressions = new FeedCache(RsbUtils.getParentDirName(this.feedPackage), this.opParam.evaluate(context));
	        expressions.updateMode = FeedCache.CACHE_MODE_NONE;  	
        expressions.cacheMode = FeedCache.CACHE_MODE_LOAD;
        expressions.cacheFile = RsbUtils.hashPath(context, "", this.returnParam.evaluate(context));
	    expressions.useQueryString = true;
	    expressions.load(context);
	  		        
        // Iteration starts at 1, so item 0 is never replayed; each item is attached, sent through
        // invokeCurrent, then cleared before the next.
        for (int pix = 1; pix < expressions.getItemCount(); pix++)
	  	    {    
        	this.outputItem.attach(expressions.getItem(pix), false);
    context.invokeCurrent(this.outputItem);
	  	        this.outputItem.clear("*");
	        }
    }
       
    
    // registers the handlers of child elements
    @Override
    public void visit(XmlElement child) throws ContextualException
    {
      // Only catch, else, first-tag, last-tag and finally children are registered. Catch handlers
      // accumulate; a later else, first or last child replaces an earlier one; a second finally is
      // an error.
      Object subhandler = child.handler; 
        if (subhandler instanceof CatchTag)
      {
            this.definition.registerChild(child);
            this.errorHandlers.addElement(child.handler); 
      }         
        else if (subhandler instanceof ElseNode)
        {
            this.definition.registerChild(child);
        this.childHandler = (ElseNode) child.handler;
          }
      else if (subhandler instanceof FirstTagHandler)
      {
            this.definition.registerChild(child);
                this.headerWriter = (FirstTagHandler) child.handler;
          }
      else if (subhandler instanceof LastTag)
        {
                this.definition.registerChild(child);
          this.postHandler = (LastTag) child.handler;
            } 
        // the finally block may appear only once
        else if (subhandler instanceof FinallyBlock)
	          {
			if (this.finallyBlock != null)
              throw new ContextualException(PrefixedNames.withPrefix(this.getName(), "script"), PrefixedNames.withPrefix(this.getName(), "finally") +  " can not be repeated within a " + PrefixedNames.withPrefix(this.getName(), "script") + " section.", this.definition);
			this.finallyBlock = (FinallyBlock) child.handler;
      this.definition.registerChild(child);
          }
      
      }

		// stores the saved feed under its cache URL and records the URL in the _feeds item
		protected void saveFeedCache(Context context)
		{
			  // Records the cache URL under the full reference name in the _feeds item and stores
			  // the saved record list in context attributes under that URL.
			  if (this.feedAttribute != null)
			  {
                ParamMapping mapping = RsbUtils.parseItemRef(this.feedAttribute);
        Attribute item = context.ensureItem("_feeds");
        item.putValue(mapping.fullName, this.cacheUrl);
			      context.attributes.put(this.cacheUrl, this.savedFeed);
			  }
            
          if (this.paginated && !this.suppressOutput) {
          }
              
		}

	/**
	 * Name resolved from the definition at construction.
	 */
	public String getName() 
    {
        return this.displayName;
    }
    
    
}
