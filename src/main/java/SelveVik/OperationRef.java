/*
 * Wraps a script element of a parsed XML configuration and runs it against a request Context.
 * While the tree is built, the constructor reads the element's attributes and visit() sorts each
 * child element into catch handlers, one info Operation, one cache, access restrictions, one
 * finally block, nested scripts or per-language code fragments, removing most of them from the
 * element. At run time accept() hands off to a lone nested script when this node declares no info;
 * otherwise executeScript() checks restrictions, the HTTP method and the requested operation. It
 * then runs the remaining children or an external-language script, routing failures through the
 * catch handlers, the cache and the finally block.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OperationRef implements ChildElementVisitor, Visitable {
	private static int DEFAULT_WEIGHT = 3;
	private static int MODE_ONE = 1;
	private static int MODE_ZERO = 0;
	private static int MODE_FIVE = 5;
	private static int MODE_FOUR = 4;
	private static int MODE_TWO = 2;	

	/**
	 * Accepted spellings of the script tag; getTagName() holds whichever one was resolved for this
	 * node and prefixes every derived tag name and error source.
	 */
	static final NameSet SCRIPT_NAMES = new NameSet("script", "rsb:script", "api:script", "arc:script");

	private String tagName = null;
	private CacheElement cacheHandler = null;
	/**
	 * CatchTag handlers in document order, as collected by visit(); handleError() tries them in
	 * this order.
	 */
	private Vector errorHandlers = new Vector();
	/**
	 * Code fragments keyed by language name, appended in visit() order from IncludeDirective
	 * children and read back by appendScript().
	 */
	private Hashtable attributeValues = new Hashtable();
	/**
	 * When true, executeScript() builds the "_input" item before running; it is set to false when
	 * executeScript() has to create a default Operation.
	 */
	private boolean compileNeeded = true;
	/**
	 * The operation this node answers to; "*" means it runs for any requested operation.
	 */
	public String operation = "*";
	/**
	 * Inline code from a "js" or "python*" attribute; when set, it replaces the text children as
	 * the script body.
	 */
	private String languageAttr = null;

	public Vector children = new Vector();
	public String language = null;
	private XmlElement element;
	/**
	 * AccessRestriction objects with mode 0 only, as enforced by addCondition().
	 */
	private Vector conditions = new Vector();
	private String methods = null;
	private Operation script = null;
	private FinallyBlock finallyHandler = null;
	private String sourcePath = null;
	private String name = null;
		
	/**
	 * The default constructor.
	 */
	public OperationRef() {
		tagName = SCRIPT_NAMES.resolveName("");
	}
		
	/**
	 * Creates the script node for the given element and reads its attributes.
	 */
	public OperationRef(XmlElement parent) throws ConfigError, ContextualException {
		element = parent;
		tagName = SCRIPT_NAMES.resolveForRequest(element);
		
		// sourcePath later keys the operation registry and names the default Operation, so it must
		// be set before execution.
		sourcePath = this.element.source.path;
		// check parent node
		if (element.getParent() != null) {
			SqlClauseParserFactory.createParser(this.element.getParent());
			
			// A script element may appear at the top level or nested directly inside another
			// script, and nowhere else.
			if (!(this.element.getParent().handler instanceof OperationRef)) {
				throw new ConfigError(getTagName(), getTagName() + " can not be used here.", element);
			}
		}
		
		int index = 0;
		Enumeration attrEnum = element.attributes.elements();
		String attrName = null;
		String attrValue = null;
		XmlAttribute2 attr;
		while(attrEnum.hasMoreElements()) {
			attr = (XmlAttribute2)attrEnum.nextElement();
			attrName = attr.getName();
			attrValue = attr.getValue();
			// "method" is matched case-insensitively, but the "lang", "js" and "python" checks are
			// case-sensitive, so "LANG" is rejected as unknown.
			if (attrName.equalsIgnoreCase("method")) {
				methods = attrValue.toLowerCase();
			} else if (attrName.startsWith("lang")) {
				language = attrValue;
			} else if (attrName.equals("js")) {
				languageAttr = attrValue;
				language = "js";
			} else if (attrName.startsWith("python")) {
				// The attribute name itself becomes the language, so python3="..." yields language
				// "python3", run later through "python3Execute".
				languageAttr = attrValue;
				language = attrName;
			} else if (attrName.equalsIgnoreCase("operation")) {
				operation = attrValue;
			} else {
				throw new ConfigError(getTagName(), "Unknown attribute \"" + attrName + "\".", element);
			}
			index++;
		}

		// hand the cache down to the child scripts
		if(cacheHandler != null) {
			for(index=0; index < children.size(); index++) {
				OperationRef script=(OperationRef)children.elementAt(index);
				if(script.cacheHandler == null)
					script.cacheHandler = cacheHandler;
			}
			if(index > 0)
				cacheHandler = null;
		}
	}

	/**
	 * Returns false for any mode other than 0, and visit() then leaves that restriction element in
	 * place so it runs as an ordinary child.
	 */
	public boolean addCondition(AccessRestriction paramCondition) {
		if (paramCondition.mode != MODE_ZERO) {
			return false;
		}
		else {
			conditions.addElement(paramCondition);
			return true;
		}
	}
	
	@Override
	public void accept(Context context) throws CodedException2 {
		// Non-null only when this node has no info Operation and exactly one child, which is a
		// script; that child then runs in this node's place.
		OperationRef parent = getParentScript();
		if (parent != null) {
			parent.accept(context);
			return;
		}
		context.setLocation(element.location);
		
		context.notifyStart(this);
		
		try {
			executeScript(this, context);
		} catch(CodedException2 fe) {
			context.notifyError(this, fe);
			throw fe;
		} finally {
			context.notifyEnd(this);
		}
	}
	
	/**
	 * Static so callers can run any script node; its steps are ordered: register the Operation,
	 * check access, filter by HTTP method, then run or answer an info request.
	 */
	public static void executeScript(OperationRef scriptNode, Context ec) throws CodedException2 {
		if (scriptNode.script == null) {
			scriptNode.script = new Operation(scriptNode.getTagName(), NameUtil.getFileName(scriptNode.sourcePath));
			scriptNode.script.useNotes = true;
			scriptNode.compileNeeded = false;			
		}
		
		if (scriptNode.script.title == null || scriptNode.script.title.equals("")) {
			scriptNode.script.title = NameUtil.getFileName(scriptNode.sourcePath);
		}
		
		// The first Operation registered under a file name wins; later scripts from a file of the
		// same name do not replace it.
		if (ec.options.operations.get(NameUtil.getFileName(scriptNode.sourcePath)) == null) {
			ec.options.operations.put(NameUtil.getFileName(scriptNode.sourcePath), scriptNode.script);
		}
		
		// With no restrictions access is granted; with any, at least one must authorize.
		boolean authorized = MODE_ONE == 1;
		boolean isVisible = true;
		if (scriptNode.conditions.size() > 0) {
			authorized = false;
		}
		AccessRestriction r;
		Enumeration rEnum;
		String matched_user = "";
		String matched_role = "";
		rEnum = scriptNode.conditions.elements();
		while (rEnum.hasMoreElements()) {
			r = (AccessRestriction)rEnum.nextElement();
			if (r.isAuthorized(ec)) {
				authorized = true;
				break;
			} else {
				// Only the last non-empty user among failed restrictions is kept and appended to
				// the error text.
				if (!NameUtil.isEmpty(r.getResolvedUser())) {
					matched_user = r.getResolvedUser();
				}
				if (!NameUtil.isEmpty(r.getResolvedRole())) {
					matched_role = r.getResolvedRole();
				}
			}
		}
		// Is the resource visible?
		rEnum = scriptNode.conditions.elements();
		// A single restriction marked not visible hides the resource, whatever the others say.
		while (rEnum.hasMoreElements()) {
			r = (AccessRestriction)rEnum.nextElement();
			if (!r.visible) {
				isVisible = false;
				break;
			}
		}
		
		SessionContext env = ThreadContext.current();
		if (!authorized) {
			if ((env != null) && (env.getEvaluator() != null)) {
				// A known, ready user gets 403; otherwise the request gets 401 so the client can
				// authenticate.
				if ((env.getCurrentUser() != null) && (env.isReady())) {
					env.getEvaluator().setStatus(403, "Forbidden.");
					throw new ConfigError(NameSet.withPrefix(scriptNode.getTagName(), "restrict"),
							"User [" + (NameUtil.isEmpty(env.getCurrentUser()) ? "No User" : env.getCurrentUser()) + "] is not allowed to access to this resource. " + matched_user, scriptNode.element);
				} else {
					// An error status other than 401 that is already set is kept; any status below
					// 400, or 401 itself, is replaced by 401.
					if ((env.getEvaluator().getStatus() >= 400) && (!(env.getEvaluator().getStatus() == 401))) {
					} else {
						env.getEvaluator().setStatus(401, "Access denied. " + matched_user);
					}
					env.getEvaluator().flush();
					// The ConfigError is wrapped in a CopiedException (not logged) because the 401 response has
					// already been flushed.
					throw new CopiedException(new ConfigError(NameSet.withPrefix(scriptNode.getTagName(), "restrict"),
							"Authentication is required for access to this resource. " + matched_user, scriptNode.element));
				}
			} else {
				throw new ConfigError(NameSet.withPrefix(scriptNode.getTagName(), "restrict"),
						"This user is not allowed access to the requested resource." + matched_user, scriptNode.element);
			}
		}
		
		// deny a hidden resource when it is requested directly
		if (!isVisible) {
			String p = "";
			// Hiding only blocks a direct request, where the requested path's file name equals
			// this script's file name ignoring case; reaching it any other way is allowed.
			if ((env != null) && (env.getParser() != null)) {
				p = NameUtil.getFileName(env.getParser().getPath()).toLowerCase();
				if (NameUtil.getFileName(scriptNode.sourcePath.toLowerCase()).equals(p)) {
					env.getEvaluator().setStatus(401, "Access denied");
					env.getEvaluator().flush();
					throw new CopiedException(new ConfigError(NameSet.withPrefix(scriptNode.getTagName(), "restrict"),
							"Access denied.", scriptNode.element));
				}
			}
		}
		
		// only run for the allowed HTTP methods
		String reqType = ec.currentMeta().getAttribute("data:httpmethod");
		
		// With methods "get,post" and request method "PUT" no entry matches, so the method returns
		// silently without running children, cache or finally block; a missing request method
		// skips the filter.
		if (scriptNode.methods != null && reqType != null) {
			String[] matchedMethods = Base64Codec.splitString(scriptNode.methods, ",", true, false);
			boolean match = false;
			for (int i = 0; i < matchedMethods.length; i++) {
				if (StringUtil.equalsIgnoreCaseDefault(matchedMethods[i], reqType)) {
					match = true;
				}
			}
			
			if (!match) {
				return;
			}
		}
		// collect the methods of the child scripts
		if (StringUtil.isEmpty(scriptNode.script.getMethods())) {
			String methods = "";
			// Child method lists are joined with ", ", so children with "get" and "post,put" give
			// "get, post,put".
			for (int i = 0; i < scriptNode.children.size(); i++) {
				OperationRef s = (OperationRef)scriptNode.children.elementAt(i);
				if (s.methods != null && !s.methods.equals("")) {
					if (!methods.equals("")) {
						methods = methods + ", ";
					}
					methods = methods + s.methods;
				}
			}
			scriptNode.script.setMethods(methods);
		}
		
		// only run when this operation is the requested one
		if ((scriptNode.element == null) || (scriptNode.element.getParent() == null) || 
				scriptNode.element.getParent().getName().equals(NameSet.withPrefix(scriptNode.getTagName(), "connector")) ||
				scriptNode.operation.equals("*") ||
				(scriptNode.sourcePath.equals(scriptNode.operation))) {
			// Encoding "info" asks for a description of the operation instead of running it.
			if ((ec.options.encoding == null) || (!(ec.options.encoding.equals("info")))) {
				
				try {
					// Check for a cached copy
					if (scriptNode.cacheHandler != null) {
						// A return on a cache hit still passes through the finally clause below,
						// so the finally block runs even for cached results.
						scriptNode.cacheHandler.accept(ec);
						if (scriptNode.cacheHandler.isCached())
							return;
					}
					
					// Process req into input data
					if (scriptNode.compileNeeded) {
						Object input = null;
						Attribute newInput = null;
						// .rsd and .rsc sources get an input record built from the current item;
						// others get an info result.
						if ((scriptNode.sourcePath != null) && 
								((scriptNode.sourcePath.endsWith(".rsd")) || (scriptNode.sourcePath.endsWith(".rsc")))) {
							// RSC script
							newInput = scriptNode.script.buildInputRecord(ec.currentItem(), ec);
						} else {
							newInput = scriptNode.script.buildInfoResult(ec.currentItem(), ec);
						}
						Attribute dest = ec.ensureItem("_input");
						Attribute meta = ec.currentMeta();
						// Copies every prefix with its namespace into the request meta;
						// prefixes and namespaces are read as parallel lists by the same index.
						for (int i = 0; i < scriptNode.script.prefixes.size(); i++) {
							meta.addNamespace((String)scriptNode.script.prefixes.elementAt(i),
									(String)scriptNode.script.namespaces.elementAt(i));
						}
						// Without resetInput the new values are merged over what "_input" already
						// holds.
						if (ec.getSettings().resetInput) {
							dest.setName((String)null);
							dest.clear();
						}
						dest.copyFrom(newInput);
					}
					
					// Execute contents
					if (scriptNode.language == null) {
						try {
							scriptNode.executeChildren(ec); 
						} catch(BreakOutsideException be) {
							// a break stops the script quietly
						} catch(CodedException2 fe) {
							if (!scriptNode.handleError(fe, ec)) {
								// no catch handler took the error
								throw fe;
							}
						} catch(Exception e) {
							// Non-coded exceptions are wrapped as "system" FunctionExceptions so
							// catch handlers can match them too.
							FunctionException fe = new FunctionException("system", ExceptionUtils.messageOf(e));
							if (!scriptNode.handleError(fe, ec)) {
								// no catch handler took the error
								throw fe;
							}
						}
					} else {
						if (scriptNode.element == null) {
							throw new FunctionException(scriptNode.getTagName(),
									"Compiled script doesn't support language attribute.");
						}
						
						String language = scriptNode.language;
						// A bare language name gets the suffix, so "js" is run as "jsExecute"; a
						// dotted name such as "a.b" is used unchanged.
						if (scriptNode.language.indexOf('.') == -1) {
							language = scriptNode.language + "Execute";
						}
						
						StringBuffer code = new StringBuffer();
						// Fragments from enclosing scripts come first, so ancestor code precedes
						// this node's own code.
						scriptNode.appendScript(code, scriptNode.language);
						Vector rows = scriptNode.element.getChildren();
						
						if (scriptNode.languageAttr == null || scriptNode.languageAttr.equals("")) {
							Enumeration replace = rows.elements();
							while (replace.hasMoreElements()) {
								XmlElement n = (XmlElement)replace.nextElement();
								// Only text children form the body; they are marked literal so
								// they render unchanged.
								if (n.handler instanceof OutputElement) {
									OutputElement text = (OutputElement)n.handler;
									text.literal = true;
									code.append(OutputElement.renderText(text, null));
								}
							}
						} else {
							code.append(scriptNode.languageAttr);
						}
						
						Attribute in = new Attribute();
						in.setAttribute(scriptNode.getTagName(), code.toString());
						in.setAttribute("_rsbfile", ec.options.file);
						if (scriptNode.script != null) {
							in.setAttribute(NameSet.withPrefix(scriptNode.getTagName(), "defaultprefix"), scriptNode.script.getPrefix());
						}
						// The request meta is copied in after the script's own entries.
						in.copyFrom(ec.currentMeta());
						ec.runScript(language, null, null, null,  in);
					}
					
					// Write back to cache
					if (scriptNode.cacheHandler != null) {
						scriptNode.cacheHandler.complete(ec, (Exception)null);
					}
				} catch(Exception e) {
					// The cache is told of the failure before the exception is rethrown, so it is
					// not left half-written.
					if (scriptNode.cacheHandler != null) {
						scriptNode.cacheHandler.complete(ec, e);
					}
					if (e instanceof FunctionException) {
						throw (FunctionException)e;
					}
					// Every other exception is wrapped under this script's tag, keeping the cause.
					throw new FunctionException(scriptNode.getTagName(), e.getMessage(), e);
				} finally {
					scriptNode.executeFinally(ec);
				}
			} else {
				// Request info about this operation
				if (scriptNode.script != null) {
					scriptNode.script.processRequest(ec);
				} else {
					String outputFormat = ec.options.charset;
					if ((outputFormat == null) || 
							(!(outputFormat.equals("iqy")) && !(outputFormat.equals("wsdl")))) {
						throw new ConfigError(scriptNode.getTagName(), "Info is not available for the called operation.", scriptNode.element);
					}
					Operation rsbScript = new Operation(scriptNode.getTagName(), "rsbscript");
					rsbScript.processRequest(ec);
				}
				// Clearing the encoding keeps the info request from affecting later scripts in the
				// same context.
				ec.options.encoding = null;
			}
		}
	}
	
	/**
	 * Only handlers still attached run; visit() removed catch, info, cache, finally and accepted
	 * restriction children, so they do not run here as ordinary children.
	 */
	protected void executeChildren(Context context) throws CodedException2 {
		if (element == null) {
			return;
		}
		
		XmlElement node;
		Visitable child;
		Enumeration children = element.getChildren().elements();
		while (children.hasMoreElements()) {
			node = (XmlElement)children.nextElement();
			child = (Visitable)node.handler;
			if (child != null) {
				child.accept(context);
			}
		}
	}
	
	protected void executeFinally(Context context) throws CodedException2 {
		if (finallyHandler != null) {
			finallyHandler.accept(context);
		}
	}
	
	/**
	 * Each handler receives the exception and runs; the first that reports a match stops the
	 * search, and false means the caller must rethrow.
	 */
	protected boolean handleError(CodedException2 fe, Context context) throws CodedException2 {
		boolean errorHandled = false;
		CatchTag handler;
		
		for(int i = 0;i < errorHandlers.size(); i++) {
			handler = (CatchTag)errorHandlers.elementAt(i);
			handler.setException(fe);
			handler.accept(context);
			errorHandled = handler.isMatched();
			if(errorHandled)
				break;
		}
		return errorHandled;
	}
	
	/**
	 * Recurses to the outermost script first, so the code is built from root to leaf.
	 */
	private void appendScript(StringBuffer code, String language) {
		if (element.getParent() != null) {
			XmlElement parent = element.getParent();
			if ((parent.handler != null) && (parent.handler instanceof OperationRef)) {
				((OperationRef)parent.handler).appendScript(code, language);
			}
		}
		if (attributeValues.get(language) != null) {
			code.append((String)attributeValues.get(language));
		}
	}
	/**
	 * Return the cache element associated with this script.
	 *  
	 * @return CacheElement
	 */
	public CacheElement getCache(){

		if (element == null) {
			return null;
		}
		
		// A node without its own cache exposes the cache of its lone nested script, recursively.
		Vector children = element.getChildren();
		// pass through if there is only 1 child
		if(cacheHandler == null && children.size() == 1 && ((XmlElement)children.elementAt(0)).handler instanceof OperationRef)
			return ((OperationRef)((XmlElement)children.elementAt(0)).handler).getCache();

		return cacheHandler;
	}
	
	/** The operation this script declares (getScript under the name MetadataProvider uses). */
	public Operation getResult() {
		return getScript();
	}

	/**
	 * Returns the Operation object used for this script.
	 *  
	 * @return Operation
	 */
	public Operation getScript() {
		if (element != null) {
			Vector children = element.getChildren();
			// pass through if there is only 1 child
			if(script == null && children.size() == 1 && ((XmlElement)children.elementAt(0)).handler instanceof OperationRef)
				return ((OperationRef)((XmlElement)children.elementAt(0)).handler).getScript();
			
			// Reached only when this node has no info Operation and is not a pass-through node;
			// null is returned to the caller.
			if(script == null)
				return script;
	
			// register the methods of the child scripts
			String methods = "";
			OperationRef child = null;
			for (int i = 0; i < this.children.size(); i++) {
				child = (OperationRef)this.children.elementAt(i);
				if (child.methods != null && !child.methods.equals("")) {
					if (!methods.equals("")) {
						methods = methods + ", ";
					}
					methods = methods + child.methods;
					// Each child with methods is registered on the Operation as the provider for
					// those methods, and the joined list replaces the Operation's methods.
					script.registerProvider(child.methods, child.element);
				}
			}
			script.setMethods(methods);
		}
		
		return script;
	}

	public String getSourcePath() {
		return sourcePath;
	}
	
	@Override
	public void visit(XmlElement parent) throws ConfigError, ContextualException {
		// Called once per child element; the element's handler type decides where it is stored.
		if (parent.handler instanceof CatchTag) {
			element.removeChild(parent);
			errorHandlers.addElement(parent.handler);
		} else if (parent.handler instanceof InfoElement) {
			if (script != null) {
				// A second info element is a configuration error, since one Operation describes
				// the script.
				throw new ConfigError(getTagName(), NameSet.withPrefix(getTagName(),"info")+" can not be repeated within a "+getTagName()+" section.", element);
			}
			script = ((InfoElement)parent.handler).getScript();
			if ((script != null) && ((!NameUtil.isEmpty(script.restrictUser)) || 
					(!NameUtil.isEmpty(script.restrictRole)))) {
				addCondition(new AccessRestriction(script.restrictUser, script.restrictRole, this.getLocation()));
			}
			element.removeChild(parent);
		} else if (parent.handler instanceof OperationRef) {
			// Nested scripts stay in the element so executeChildren() still runs them; they are
			// also kept for method collection.
			OperationRef script = (OperationRef)parent.handler;
			children.addElement(script);
		} else if (parent.handler instanceof CacheElement) {
			if (cacheHandler != null) {
				throw new ConfigError(getTagName(), NameSet.withPrefix(getTagName(),"cache")+" can not be repeated within a "+
						getTagName()+" section.", element);
			}
			cacheHandler = (CacheElement)parent.handler;
			element.removeChild(parent);
		} else if (parent.handler instanceof AccessRestriction) {
			if (addCondition((AccessRestriction)parent.handler)) {
				element.removeChild(parent);
			}
		} else if (parent.handler instanceof FinallyBlock) {
			if (finallyHandler != null) {
				throw new ConfigError(getTagName(), NameSet.withPrefix(getTagName(),"finally")+
						" can not be repeated within a "+getTagName()+" section.", element);
			}
			finallyHandler = (FinallyBlock)parent.handler;
			element.removeChild(parent);
		} else if (parent.handler instanceof IncludeDirective) {
			IncludeDirective node = (IncludeDirective)parent.handler;
			String language = node.getLanguage();
			if (language != null) {
				String content = node.getContent();
				if (content != null) {
					// Repeated fragments for one language are concatenated in document order.
					if (attributeValues.containsKey(language)) {
						attributeValues.put(language, (String)attributeValues.get(language) + content);
					} else {
						attributeValues.put(language, content);
					}
				}
			}
		}
	}
	
	private OperationRef getParentScript() {
		// Same pass-through rule as getScript() and getCache(): no info Operation and exactly one
		// child, which is a script.
		Vector children = element.getChildren();
		// pass through if there is only 1 child
		if (script == null && children.size() == 1 && ((XmlElement)children.elementAt(0)).handler instanceof OperationRef) {
			return (OperationRef)((XmlElement)children.elementAt(0)).handler;
		}
		return null;
	}

	public String getTagName() {
		return tagName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return sourcePath;
	}

	/**
	 * The new path is pushed to the cache and every restriction so they match on the same resource
	 * path.
	 */
	public void setSourcePath(String f) {
		this.sourcePath = f;
		if (cacheHandler !=  null) {
			cacheHandler.setSourcePath(f);
		}
		if (conditions != null) {
			for (int i = 0; i < conditions.size(); i++) {
				((AccessRestriction)conditions.get(i)).setResourcePath(f);
			}
		}
	}
	
	
}
