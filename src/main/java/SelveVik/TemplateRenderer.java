/*
 * Implements a render tag: the constructor turns the element's attributes into expressions and
 * rejects unknown ones, while visit(XmlElement) collects catch and finally children. accept wraps
 * renderTemplate in start, error and end notifications; renderTemplate loads the template through
 * loadTemplate, forks a clean context writing to a file, a memory buffer or the parent's stream,
 * copies parameters, input and output items into it and runs the handler. Errors go to the catch
 * blocks through handleError, the finally block then runs, and pendingError carries an unhandled
 * error out after it.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class TemplateRenderer implements Visitor, ChildElementVisitor, Visitable {

	/**
	 * Tag names this element may carry; the constructor resolves the element's own one for error
	 * messages.
	 */
	final static PrefixedNames PREFIXES = new PrefixedNames("render",
			"rsb:render", "api:render", "arc:render");

	private String tagName = null;

	private XmlElement element;

	private FormatParser templateExpr = null;

	private FormatParser templateDataExpr = null;

	private FormatParser inputExpr;

	private FormatParser outputExpr;

	private FormatParser toExpr;

	private FormatParser saveAsExpr = null;

	FinallyBlock finallyBlock = null;

	private Vector catchBlocks = new Vector();

	private String parseError = null;

	/**
	 * Error saved during rendering and thrown only after the finally block has run; it is reset to
	 * null before the throw so the next render starts clear.
	 */
	private CodedException2 pendingError = null;

	/**
	 * Filled by loadTemplate with query parameters parsed from the template path, and merged into
	 * the template's _input item on each render.
	 */
	private Attribute inputItem = new Attribute("rsb:render input item");

	private String onError = null;

	private String basePath = null;

	/**
	 * True unless a runlocal attribute says otherwise; when false, the template's own directory
	 * becomes the base directory for loading.
	 */
	private boolean runLocal = true;

	public TemplateRenderer(XmlElement element) throws ContextualException {
		this.element = element;
		tagName = PREFIXES.resolveForRequest(this.element);

		basePath = this.element.source.baseUri;

		catchBlocks = new Vector();
		// Order of the checks matters: exact names come first, so "templatedata" never reaches the
		// trailing "template" prefix test, which catches any other name starting with "template".
		for (Enumeration attributes = element.attributes.elements(); attributes.hasMoreElements();) {
			XmlAttribute attr = (XmlAttribute) attributes.nextElement();
			String name = attr.getName();
			String value = attr.getValue();
			if (name.equalsIgnoreCase("templatedata")) {
				templateDataExpr = new FormatParser(value, this.element);
			} else if (name.equalsIgnoreCase("in")
					|| name.equalsIgnoreCase("input")) {
				inputExpr = new FormatParser(value, this.element);
			} else if (name.equalsIgnoreCase("out")
					|| name.equalsIgnoreCase("output")) {
				outputExpr = new FormatParser(value, this.element);
			} else if (name.equalsIgnoreCase("to")) {
				toExpr = new FormatParser(value, this.element);
			} else if (name.equalsIgnoreCase("saveas")) {
				saveAsExpr = new FormatParser(value, this.element);
			} else if (name.toLowerCase().startsWith("runlocal")) {
				// Only "true" or "1", in any case, enable runLocal; any other value such as "yes"
				// disables it.
				runLocal = (value.toLowerCase().equals("true") || value
						.toLowerCase().equals("1"));
			} else if (name.equalsIgnoreCase("onerror")) {
				onError = value;
			} else if (name.toLowerCase().startsWith("template")) {
				templateExpr = new FormatParser(value, this.element);
			} else {
				throw new ContextualException(getTagName(),
						"Unknown keyword parameter " + name + ".",
						this.element);
			}
		}

		if (templateExpr == null && templateDataExpr == null) {
			throw new ContextualException(getTagName(),
					"The parameter template must be specified.",
					this.element);
		}

		// A recorded child element error is reported here, after all attributes have been read.
		if (parseError != null)
			throw new ContextualException(getTagName(), parseError,
					element);
	}

	@Override
	public void accept(Context context) throws CodedException2 {
		// Location is set before the start notification; notifyEnd runs on every path, and a
		// CodedException2 is reported with notifyError and still rethrown.
		context.setLocation(element.location);
		context.notifyStart(this);

		try {
			renderTemplate(this, context);
		} catch (CodedException2 error) {
			context.notifyError(this, error);
			throw error;
		} finally {
			context.notifyEnd(this);
		}
	}

	public static void renderTemplate(TemplateRenderer owner, Context context)
			throws CodedException2 {
		Context parentContext = context;
		Context templateContext = null;
		OutputStream tempOut = null;

		try {
			ExecutableScript handler = owner.loadTemplate(context);
			// More than 200 nested renders on the shared stack count as a circular reference; the
			// check runs after the template is loaded.
			if (context.options.renderStack.size() > 200) {
				throw new ContextualException(owner.getTagName(),
						"Unable to render template because scripts circular references.", owner.element);
			}

			ByteArrayOutputStream bos = null;

			// Output goes to the saveas file, else to a memory buffer when to is set or onerror is
			// "clear", else straight to the parent's stream.
			if (owner.saveAsExpr != null) {
				String saveTo = RsbUtils.resolveFile(context, owner.basePath, owner.saveAsExpr.evaluate(context));
				try {
					tempOut = new FileOutputStream(saveTo);
				} catch (FileNotFoundException e) {
					throw new ContextualException(owner.getTagName(), "Unable to render template because: " + e.getMessage() + ".", owner.element);
				}

				templateContext = context.forkCleanContext(owner, null, tempOut);
			} else if (owner.toExpr != null
					|| (owner.onError != null && StringUtil.equalsIgnoreCaseDefault(owner.onError,
							"clear"))) {
				bos = new ByteArrayOutputStream();
				templateContext = context.forkCleanContext(owner, null, bos);
			} else {
				templateContext = context.forkCleanContext(owner, null,
						parentContext.getOutputStream());
			}
			// The fork gets the parent's own options and attributes objects, so the render stack
			// and option lists are shared with the parent.
			templateContext.options = parentContext.options;
			templateContext.attributes = parentContext.attributes;

			// Only parameters named in the shared option list that have a non-null item in the
			// parent are copied.
			for (int i = 0; i < templateContext.options.paramNames.size(); i++) {
				String paramName = (String) parentContext.options.paramNames.get(i);
				if (parentContext.items.get(paramName) != null) {
					templateContext.items.put(paramName,
							parentContext.items.get(paramName));
				}
			}
			// _input starts from the path query parameters in inputItem, then gains each item
			// listed in the in attribute, in order; an unknown name fails the render.
			Attribute inputBase = templateContext.ensureItem("_input");

			inputBase.merge(owner.inputItem);
			if (owner.inputExpr != null) {
				String names = StringUtil.normalize(owner.inputExpr.evaluate(context));
				Vector items = RsbUtils.splitTokens(names, null);
				for (int i = 0; i < items.size(); i++) {
					Attribute item = context.findItem((String) items
							.elementAt(i));
					if (item == null) {
						throw new ContextualException(
								owner.getTagName(), "Item "
										+ (String) items.elementAt(i)
										+ " used as an input item does not exist.",
								owner.element);
					}
					inputBase.merge(item);
				}
			}

			if (owner.outputExpr != null) {
				String names = StringUtil.normalize(owner.outputExpr.evaluate(context));
				Vector items = RsbUtils.splitTokens(names, null);
				for (int i = 0; i < items.size(); i++) {
					// Output items are created in the parent when missing and placed in the
					// template context as the same objects, so the template's writes land in the
					// parent's items.
					Attribute item = parentContext
							.getOrCreateItem((String) items.elementAt(i));
					templateContext.items.put(item.name, item);
				}
			}

			// Pushed before running and popped in the finally below, so the depth check sees only
			// renders still in progress.
			context.options.renderStack.push(handler.getResult());
			try {
				handler.handle(templateContext);
				// Buffered output is used only when the handler returns normally, so with onerror
				// "clear" a failed render leaves no output in the parent; empty output is never
				// written.
				if (bos != null) {
					byte[] data = bos.toByteArray();
					try {
						if (data != null && data.length > 0) {
							if (owner.toExpr == null) {
								parentContext.getOutputStream().write(data);
							} else {
								String item = owner.toExpr.evaluate(context);
								// A dotted target splits at the first dot: "res.body" adds the
								// value named "body" to item "res", creating it if needed, while
								// "body" or ".body" go to the current output under the whole name.
								int dot = item.indexOf('.');
								Attribute parentItem = null;
								if (dot > 0) {
									parentItem = context
											.getOrCreateItem(item.substring(0,
													dot));
									item = item.substring(dot + 1);
								} else {
									parentItem = context.currentOutput();
								}
								parentItem.addValue(item,
										ByteStringUtils.bytesToTrimmedString(data));
							}

						}
					} catch (Exception e) {
						// Any failure while copying or storing the output becomes a
						// ContextualException for this tag.
						throw new ContextualException(owner
								.getTagName(), CryptoException
								.messageOf(e), owner.element);
					}
				}
			} catch (BreakOutsideException e) {
				// ignore this
			} catch (CodedException2 error) {
				// If a catch block throws, its error replaces the original; if no catch block
				// matches, the original error is kept for rethrow.
				boolean handled = false;
				try {
					handled = owner.handleError(error, context);
				} catch (CodedException2 error2) {
					owner.pendingError = error2;
					handled = true;
				}
				if (!handled)
					owner.pendingError = error;
			} finally {
				context.options.renderStack.pop();
				try {
					// The finally block runs before the pending error is thrown; a pending error
					// thrown here replaces any exception the finally block raised.
					owner.runFinally(context);
				} finally {
					if (owner.pendingError != null) {
						CodedException2 error = owner.pendingError;
						owner.pendingError = null;
						throw error;
					}
				}
			}
		} finally {
			// The saveas file is closed on every path, and errors from close are ignored.
			if (tempOut != null) {
				try {
					tempOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected void runFinally(Context context) throws CodedException2 {
		if (finallyBlock != null)
			finallyBlock.accept(context);
	}

	protected boolean handleError(CodedException2 error, Context context)
			throws CodedException2 {
		// Catch blocks are tried in the order visit added them, each given the error and run; the
		// first that reports a match stops the search, and false means none matched.
		for (int i = 0; i < catchBlocks.size(); i++) {
			CatchTag tag = (CatchTag) catchBlocks.elementAt(i);
			tag.setException(error);
			tag.accept(context);
			if (tag.isMatched())
				return true;
		}
		return false;
	}

	private ExecutableScript loadTemplate(Context context)
			throws CodedException2 {
		ExecutableScript h = null;
		if (templateDataExpr != null) {
			String templateCode = templateDataExpr.evaluate(context);
			h = new RsbScriptHandler(null);
			((RsbScriptHandler) h).parseSource(basePath, null, templateCode, null, null);
		} else {
			String baseDir = basePath;
			String templatePath = templateExpr.evaluate(context);
			boolean parseTemplate = false;
			if (templatePath
					.startsWith("template://")) {
				parseTemplate = true;
				templatePath = templatePath
						.substring("template://".length());
			}
			if (templatePath
					.startsWith("compiled://")) {
				templatePath = templatePath
						.substring("compiled://"
								.length());
			}

			String parsedTemplatePath = RsbUtils.parseQueryParams(templatePath,
					inputItem);
			// Paths ending in .xlsx or .xltx are also parsed as templates.
			if (!parseTemplate && parsedTemplatePath != null
					&& (parsedTemplatePath.endsWith(".xlsx") || parsedTemplatePath
							.endsWith(".xltx"))) {
				parseTemplate = true;
			}

			String resolvedPath, originalPath = parsedTemplatePath;
			// Paths containing '~' go through resolvePath; others are resolved against the base
			// directory when there is one, and used as given otherwise.
			if (parsedTemplatePath.indexOf('~') != -1) {
				resolvedPath = RsbUtils.resolvePath(context,
						parsedTemplatePath);
			} else {
				if (baseDir != null) {
					resolvedPath = RsbUtils.resolveFile(context, baseDir,
							parsedTemplatePath);
				} else {
					resolvedPath = parsedTemplatePath;
				}
			}

			if (!runLocal) {
				baseDir = RsbUtils.getParentPath(resolvedPath);
			}

			if (parseTemplate) {
				// When the resolved file can be opened, the template is loaded from that stream
				// with the file's parent directory; otherwise it is initialized from the path and
				// baseDir.
				InputStream input = context == null ? null : context
						.openStream(resolvedPath);
				if (input != null) {
					h = new RichTemplateStub(resolvedPath,
							new File(resolvedPath).getParent());
					((RichTemplateStub) h).load(input);
				} else {
					h = new RichTemplateStub(resolvedPath, baseDir);
					((RichTemplateStub) h).initialize();
				}
			} else {
				// With ConnectionConfig flag 1 set, a script is tried before a data item;
				// otherwise the data item comes first and the script second.
				if (ConnectionConfig.isFlagSet(1)) {
					h = RsbUtils.loadScript(context, resolvedPath, baseDir);
				}
				if (h == null) {
					h = RsbUtils.loadDataItem(context, resolvedPath, baseDir,
							resolvedPath);
				}
				if (h == null) {
					h = RsbUtils.loadScript(context, resolvedPath, baseDir);
				}
				// The last resort parses the file directly; the error names the path before
				// resolution.
				if (h == null) {
					RsbScriptHandler _h = new RsbScriptHandler(resolvedPath,
							baseDir);
					if (!_h.fileExists()) {
						throw new CodedException2("rsb:parse",
								"The file '" + originalPath + "' does not exist.");
					}
					_h.parseScriptFile();
					h = _h;
				}
			}
		}
		return h;
	}

	@Override
	public void visit(Context context, Attribute item) throws CodedException2 {
	}

	@Override
	public void visit(XmlElement element) throws ContextualException {
		// Only catch and finally children are allowed; finally may appear once. Any other child
		// records an error and is rejected.
		if (element.handler instanceof CatchTag) {
			this.element.consumeChild(element);
			catchBlocks.addElement(element.handler);
		} else if (element.handler instanceof FinallyBlock) {
			if (finallyBlock != null) {
				throw new ContextualException(PrefixedNames.withPrefix(
						getTagName(), "script"),
						PrefixedNames.withPrefix(getTagName(), "finally")
								+ " can not be repeated within a "
								+ PrefixedNames.withPrefix(getTagName(), "script")
								+ " section.", this.element);
			}
			finallyBlock = (FinallyBlock) element.handler;
			this.element.consumeChild(element);
		} else {
			parseError = "Only "
					+ PrefixedNames.withPrefix(getTagName(), "catch")
					+ " or "
					+ PrefixedNames.withPrefix(getTagName(), "finally")
					+ " may be used within " + getTagName() + ".";
			throw new ContextualException(getTagName(), parseError,
					this.element);
		}
	}

	public String getTagName() {
		return tagName;
	}
}
