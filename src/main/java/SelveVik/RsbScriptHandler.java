/*
 * Parses script text into an element tree and then runs the operation block built from it.
 * parseScriptFile or parseSource creates an InfoParser with this object as both listener
 * arguments, so the parser's callbacks come back here. The callbacks turn buffered text, "<!…>"
 * sections and "<?…?>" sections into print nodes under the parser's current element, while a print
 * flag decides whether buffered text is flushed. After the feed, linkRoot takes the root element's
 * handler as scriptBlock, which handle runs with baseUri pushed on the context's name stack. A
 * parse must finish before getResult or handle has anything to return or run.
 */
package SelveVik;

import java.util.Vector;

public class RsbScriptHandler implements SenderListener, ExecutableScript
{
	public XmlElement root = null;
	public OperationRef scriptBlock = null;
	private String fileName;
	private String baseUri = null;
	public boolean wrapInScript = true;
	private InfoParser parser;

	/**
	 * Text received through onComplete that has not been printed yet; it is cleared at every tag
	 * event.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Set once text or a "<!"/"<?" section has gone into a print node; it makes the next onAttach
	 * or onSign flush the buffer first.
	 */
	private boolean pendingText = false;
	private String scriptText = "";

	private boolean debugEnabled = false;
	private String encoding = null;
	private String outerBase = null;
	private String extraHeader = null;
	private boolean printEnabled = true;
  
	/**
	 * Reset to "" by parseSource; callbacks append to it instead of throwing, and a non-empty
	 * value after the feed aborts the parse.
	 */
	private String errors;
	/**
	 * Together with printParent, this caches the last print node, so text that follows under the
	 * same parent is appended to one node rather than creating a new one.
	 */
	private OutputElement printOutput;
	private XmlElement printParent;

	public RsbScriptHandler(String fName)
	{
		if (fName != null)
		{
			// With a null name, fileName stays null, so fileExists returns false and
			// parseScriptFile throws.
			fileName = NameUtil.resolvePath((Context) null, fName);
			baseUri = NameUtil.getParentDirName(fileName);
		}
		printOutput = null; printParent = null;
	}

	public RsbScriptHandler(String fName, String baseUri)
	{
		fileName = fName;
		this.baseUri = baseUri;
		printOutput = null; printParent = null;
	}

	@Override
	public OperationRef getResult()
	{
		return scriptBlock;
	}

	@Override
	public void handle(Context ctx) throws CodedException2
	{
		try
		{
			// The pop in the finally block matches this push, so the name stack stays balanced
			// even when accept throws.
			if (baseUri != null)
				ctx.names.push(baseUri);
			if (scriptBlock != null)
				scriptBlock.accept(ctx);
		}
		finally
		{
			if (baseUri != null)
				ctx.names.pop();
		}
	}

	private void parseText(String textFilename) throws CodedException2
	{
		String scriptText = null;
		// A null or empty encoding falls back to ConnectionHelper.defaultEncoding.
		if (NameUtil.isEmpty(encoding))
			scriptText = NameUtil.readFileText(null, textFilename, ConnectionHelper.defaultEncoding);
		else
			scriptText = NameUtil.readFileText(null, textFilename, encoding);

		parseSource(baseUri, textFilename, scriptText, null, null);
	}
	private void flushText()
	{
		String text;
		// drop the last (unterminated) line of the buffered text
		int i = textBuffer.lastIndexOf("\n");
		// Example: with the buffer "a\r\nb", i is 2, the '\r' before it moves i to 1, and only "a"
		// is printed. With no newline, the whole buffer is printed.
		if (i != -1)
		{
			if (i > 0 && textBuffer.charAt(i - 1) == '\r')
				i--;
			text = textBuffer.substring(0, i);
		}
		else
			text = textBuffer.toString();
		printText(text);
	}
	private void printText(String text)
	{
		try
		{
			XmlElement parent = parser.currentElement, node;
			// Text that arrives while there is no current element is discarded.
			if (parent == null)
				return;

			// reuse the print node already attached to this parent, if any
			if (printParent != parent || printOutput == null)
			{
				// The cast below relies on createParser having set the new node's handler to an
				// OutputElement.
				node = new XmlElement(parent, "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, parser, parser.line);
				node.text.append(text);
				SqlClauseParserFactory.createParser(node);
				parent.addChild(node);

				printParent = parent;
				printOutput = (OutputElement)node.handler;
			}
			else
				printOutput.write(text);
		}
		catch (CodedException2 fex)
		{
			// The failure is recorded rather than rethrown, because the listener methods declare
			// no checked exceptions; parseSource reports it after the feed.
			errors += "Code: " + fex.getErrorCode() + "\nMessage: " + ExceptionUtils.messageOf(fex) + "\n";
		}
	}

	@Override
	public void onBegin(String tagName)
	{
		if (printEnabled)
		{
			// An empty string changes nothing, and pendingText is not set.
			if (tagName == null || tagName.length() == 0)
				return;
			textBuffer.append(tagName);
			printText(textBuffer.toString());
			pendingText = true;
			textBuffer.setLength(0);
		}
	}
	@Override
	public void onEnd(String value)
	{
	}
	@Override
	public void onAttach(String prefix, String uri, String alias, boolean expansion)
	{
		// Buffered text is flushed before the new element takes effect, and printing is switched
		// back on.
		if (pendingText && printEnabled)
			flushText();
		printEnabled = true;
		textBuffer.setLength(0);
		pendingText = false;

		XmlElement parent = parser.currentElement;
		try
		{
			SqlClauseParserFactory.createParser(parent);
			// Dropping the cached output makes the next text start a new print node.
			if (printOutput != null)
				printOutput = null;
		}
		catch (CodedException2 fex)
		{
			errors += fex.getErrorCode() + " -- " + fex.getFullMessage() + " -- " + ExceptionUtils.messageOf(fex) + "\n";
		}
	}
	@Override
	public void onHeader(String headerString)
	{
	}
	@Override
	public void onStatus(int val1, String val2)
	{
	}
	@Override
	public void onAddresses(String addrType, String[] addresses)
	{
	}
	@Override
	public void onComplete(String cData)
	{
		textBuffer.append(cData);
	}
	@Override
	public void onFail(String fail)
	{
		if (fail == null || fail.length() == 0)
			return;

		XmlElement parent = parser.currentElement, node;
		if (parent == null)
			return;

		try
		{
			node = new XmlElement(parent, "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, parser, parser.line);
			// The section is kept as literal text in a print node of its own, and the printOutput
			// cache is left as it was.
			node.text.append("<!" + fail + ">");
			SqlClauseParserFactory.createParser(node);
			parent.addChild(node);
		}
		catch (CodedException2 fex)
		{
			errors += "Code: " + fex.getErrorCode() + "\nMessage: " + ExceptionUtils.messageOf(fex) + "\n";
		}
		pendingText = true;
	}
	@Override
	public void onWarn(String warn)
	{
		if (warn == null || warn.length() == 0)
			return;

		XmlElement parent = parser.currentElement, node;
		if (parent == null)
			return;

		try
		{
			node = new XmlElement(parent, "http://www.rssbus.com/ns?RsbOps/v2/", "rsb:print", "rsb", "print", new Vector(), new Vector(), -1, -1, parser, parser.line);
			// The section is wrapped back in "<?" and "?>" and kept as literal text.
			node.text.append("<?" + warn + "?>");
			SqlClauseParserFactory.createParser(node);
			parent.addChild(node);
		}
		catch (CodedException2 fex)
		{
			errors += "Code: " + fex.getErrorCode() + "\nMessage: " + ExceptionUtils.messageOf(fex) + "\n";
		}
		pendingText = true;
	}
	@Override
	public void onField(String key, String value)
	{
		return;
	}
	@Override
	public void onSign(String namespace, String name, String label, boolean secure)
	{
		if (pendingText && printEnabled)
			flushText();
		// text inside matching tags is not printed
		if (TagMatcher.instance.matches(name))
			printEnabled = false;
		textBuffer.setLength(0);
		pendingText = false;
	}	
	@Override
	public void onProperty(String propertyName, String propertyValue)
	{
		return;
	}
	
	public boolean fileExists()
	{
		if (fileName == null || fileName.equals(""))
			return false;
		ResourceProvider resolver = new LocalFileService(null);
		try
		{
			// Any exception from the lookup counts as "does not exist".
			return resolver.hasEntry(fileName, "");
		}
		catch (Exception e)
		{
		}
		return false;
	}  
	public void parseScriptFile() throws CodedException2
	{
		if (fileName == null || fileName.equals(""))
			throw new FunctionException("rsb:parse", "The script filename should be specified.");

		if(!this.fileExists())
			throw new FunctionException("rsb:parse", "The file '" + fileName + "' does not exist.");
		parseText(fileName);
	}

	public void parseSource(String baseUri, String scriptName, String scriptText,  String header, String footer) throws CodedException2
	{
		try
		{
			this.baseUri = baseUri;
			parser = new InfoParser(this, this);
			parser.setDebug(debugEnabled);
			parser.setStrictMode(true);
			parser.path = (scriptName != null ? scriptName : "");
			parser.baseUri = baseUri;
			NameSet.registerPrefixes(parser);

			errors = "";
			this.scriptText = scriptText;

			// The wrapper element gives text with several top-level elements a single root.
			if (wrapInScript)
				parser.feed("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" xmlns:RSB=\"http://www.rssbus.com/ns?RsbOps/v2/\">");
			if (header != null)
				parser.feed(header);
			// positions are reported relative to the start of the script text
			parser.lineOffset = parser.line - 1;
			parser.columnOffset = parser.column;
			// This clears any print-disabled state left over from an earlier parse.
			printEnabled = true;

			parser.feed(scriptText);
			if (footer != null)
				parser.feed(footer);

			if(wrapInScript)
				parser.feed("</rsb:script>");
			if (!errors.equals(""))
				throw new FunctionException("rsb:parse", "\n" + errors);
			linkRoot();
			if (scriptBlock == null)
				throw new FunctionException("rsb:parse", "The RSBScript being parsed is not a well structured XML document.");
		}
		catch (Exception ex)
		{
			// Every failure, including the FunctionExceptions thrown above, is rethrown with the
			// collected errors in front of it.
			throw new FunctionException("rsb:parse", "\n" + errors + "\n " + ExceptionUtils.messageOf(ex));
		}
	}

	private void linkRoot() throws ProviderException
	{
		parser.moveTo("/");

		root = parser.currentElement;
		// The handler of the element at "/" becomes the block that handle runs and getResult
		// returns.
		scriptBlock = (OperationRef)root.handler;
	}
}
