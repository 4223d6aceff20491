/*
 * Splits a template string into literal text and bracketed formatter expressions, then evaluates
 * them at runtime into one string. The constructor feeds the text through parse, a
 * character-by-character state machine that fills parts with Strings and ValueFormatter objects,
 * and then calls finish to flush trailing text and check that nothing was left open. Selectors and
 * call arguments are themselves parsed by nested FormatParser instances, so a formatter can
 * contain further formatters. For example "Total: [COUNT()]" yields the part "Total: " and a
 * formatter whose value selector is "COUNT", with mode 1 and one call named FUNC that has no
 * arguments.
 */
package SelveVik;

import java.util.Vector;

/**
 *
 * This class parses a string to extract the text parts and formatters embedded
 * within it. For instance a text like "Total: [COUNT()]" can be parsed by this
 * parser to extract the fixed text element, a text formatter and a second text
 * element.
 *
 */

public class FormatParser
{
	/**
	 * All text ever passed to parse, concatenated; used in error messages and returned by
	 * toString.
	 */
	private String source = "";
	/**
	 * Formatter being built between '[' and ']'; replaced with a fresh one each time a formatter
	 * is closed.
	 */
	private ValueFormatter formatter = null;
	/**
	 * Name of the call whose argument list is being read; set to FUNC when a selector is followed
	 * directly by '('.
	 */
	private String functionName = "";
	/**
	 * Arguments collected for the current call, each a nested FormatParser; a new Vector is
	 * started after each call is recorded, so calls never share one.
	 */
	private Vector params = new Vector();
	/**
	 * Set by the first unescaped '[' in text; evaluate then walks parts instead of returning
	 * plainText.
	 */
	private boolean formatted = false;
	/**
	 * Ordered mix of literal Strings and ValueFormatter objects that evaluate concatenates.
	 */
	private Vector parts = new Vector();
	private String plainText = "";
	/**
	 * Count of unmatched '[' inside a selector; '.', '|', '(' and ']' act as syntax only at depth
	 * 0, so nested brackets are copied whole for the inner parser.
	 */
	private int nestDepth = 0;
	private XmlElement context = null;

	/**
	 * State to return to once an escape sequence has been consumed.
	 */
	private int savedState = State.TEXT;
	private int state = State.TEXT;
	private StringBuffer buffer = null;
	/**
	 * Count of unmatched '(' inside an argument list, so commas, quotes and ')' at depth above 0
	 * are copied into the argument rather than ending it.
	 */
	private int parenDepth = 0;

	public FormatParser(String text, XmlElement context) throws ConfigError, ContextualException
	{
		this(text, context, false);
	}
	
	/**
	 * With parenQuotes true, finish is not run: the final state is not checked, trailing buffered
	 * text is not added to parts, and plainText stays empty.
	 */
	public FormatParser(String text, XmlElement context, boolean parenQuotes) throws ConfigError, ContextualException
	{
		this.context = context;
		plainText = "";
		buffer = new StringBuffer(text.length() + 32);
		parse(text);
		if (!parenQuotes) finish();
	}
	
	/**
	 * Inner class defining the various states of the parser.
	 */
	private class State
	{
		public static final int TEXT = 1;		
		public static final int ESCAPE = 2;
		public static final int QUOTED = 5;
		public static final int SINGLEQUOTED = 6;
		public static final int DOUBLEQUOTED = 9;
		public static final int PARAMID = 7;
		public static final int LEFTBRACKET = 8;
		public static final int FUNC = 4;
		public static final int RIGHTBRACKET = 3;
		public static final int ESCAPE2 = 10;
	}

	/**
	 * State, buffer and depth counters carry over between calls while the buffer is open. Each
	 * character either triggers a transition and continues, or breaks out of the switch and is
	 * appended to the buffer at the end of the loop.
	 */
	public void parse(String text) throws ConfigError, ContextualException
	{
		int length = text.length();
		source = source + text;
		if (length == 0) return;
		char c;
		for (int i = 0; i < length; i++)
		{
			c = text.charAt(i);
			switch (c)
			{
				// A '(' after a call name opens its argument list; directly after a selector it
				// makes that selector the value selector and opens an argument list for an
				// implicit FUNC call.
				case '(':	if (state == State.PARAMID)
							{
								functionName = buffer.toString().trim();
								buffer.setLength(0);
								state = State.QUOTED;
								continue;
							}
							else if (((state == State.LEFTBRACKET) || (state == State.RIGHTBRACKET)) && (nestDepth == 0))
							{
								if (buffer.length() == 0) throw new ConfigError("rsb:format", "Invalid formatter, class and function name must be specified.", context);					
								String s = buffer.toString().trim();																																	
								formatter.mode = 1;
								formatter.valueSelector = new FormatParser(s, context); 
								buffer.setLength(0);
								functionName = "FUNC";
								state = State.QUOTED;
								continue;
							}															
							else if (state == State.QUOTED)
							{	
								// A nested '(' inside an argument is kept and counted so that its
								// ')' does not close the list.
								buffer.append(c);
								parenDepth++;
								continue;
							}
							else							
								break;
					
				case ')':	if (state == State.QUOTED)
							{
								if (parenDepth == 0)
								{	
									String s = buffer.toString().trim();
									// Only the final argument is skipped when blank; commas add
									// their argument even when empty, so fn(,a) records two
									// arguments while fn() records none.
									if (s.trim().length() > 0) params.addElement(new FormatParser(s, context));
									formatter.formatters.addElement(new FormatterCall(functionName, params, text, context));
									functionName = "";
									params = new Vector();
									buffer.setLength(0);
									state = State.PARAMID;
									continue;
								}
								else
								{
									parenDepth--;
									buffer.append(')');
									continue;
								}
							}
							else if (state == State.FUNC)
							{
								formatter.formatters.addElement(new FormatterCall(functionName, params, text, context));
								functionName = "";
								params = new Vector();
								// After a closing quote only whitespace may come before ')' or
								// ','; any other characters collected in FUNC are rejected here or
								// at the next comma.
								if (buffer.toString().trim().length() > 0) throw new ConfigError("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);								
								buffer.setLength(0);
								state = State.PARAMID;
								continue;
							}
							else
								break;
					
				// Outside quotes a backslash starts a text escape; inside quotes it starts
				// ESCAPE2, which unescapes only the quote characters.
				case '\\':	if (state == State.TEXT)
							{
								savedState = state;
								state = State.ESCAPE;
								continue;
							}
							else if ((state == State.SINGLEQUOTED)||(state== State.DOUBLEQUOTED))
							{
								savedState = state;
								state = State.ESCAPE2;
								continue;
							}
							else if (state == State.ESCAPE)
							{
								// A doubled backslash yields one literal backslash.
								state = savedState;
								buffer.append('\\');
								continue;
							}
							else
								break;
					
				case 'n':	if (state == State.ESCAPE)
							{
								buffer.append('\n');
								state = savedState;
								continue;
							}
							else
								break;
					
				case 'r':	if (state == State.ESCAPE)
							{
								buffer.append('\r');
								state = savedState;
								continue;
							}
							else
								break;
					
				case 't':	if (state == State.ESCAPE)
							{
								buffer.append('\t');
								state = savedState;
								continue;
							}
							else
								break;
					
				// An unescaped '[' in text flushes the literal collected so far as a part and
				// starts a new formatter; an escaped \[ or \] stays literal.
				case '[':	if (state == State.TEXT)
							{
								formatted = true;
								if (buffer.length() > 0)
								{
									parts.addElement(buffer.toString());
								}
								formatter = new ValueFormatter();
								buffer.setLength(0);
								state = State.LEFTBRACKET;
								continue;
							}
							else if (state == State.ESCAPE && savedState == State.TEXT)
							{
								buffer.append('[');
								state = savedState;																							
								continue;
							}
							else if ((state == State.RIGHTBRACKET)||(state == State.LEFTBRACKET))
							{
								buffer.append('[');
								nestDepth++;
								continue;
							}
							else if (state == State.PARAMID)
							{
								throw new ConfigError("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + source, context);
							}
							else
								break;
							
													
				// Only the first '.' at depth 0 splits the selector, because state then moves to
				// RIGHTBRACKET; later dots are kept, so "[a.b.c]" gives formatter selector "a" and
				// value selector "b.c".
				case '.':	if ((state == State.LEFTBRACKET) && (nestDepth == 0))
							{	
								if (buffer.length() == 0) throw new ConfigError("rsb:format", "Invalid formatter, the item name is empty.", context);
								if (formatter.formatterSelector != null) throw new ConfigError("rsb:format", "Invalid formatter", context);
								formatter.formatterSelector = new FormatParser(buffer.toString().trim(), context); 
								buffer.setLength(0);
								state = State.RIGHTBRACKET;
								continue;
							}
							else
								break;
					
				case '|':	if (((state == State.RIGHTBRACKET) || (state == State.LEFTBRACKET)) && (nestDepth == 0))
							{
								if (buffer.length() == 0) throw new ConfigError("rsb:format", "Invalid formatter, attribute name must be specified.", context);
								String s = buffer.toString().trim();
								formatter.valueSelector = new FormatParser(s, context);
								buffer.setLength(0);
								state = State.PARAMID;
								continue;
							}
							else if (state == State.PARAMID)
							{	
								// A '|' after a bare name records a call without parentheses;
								// after fn(...) the buffer is empty, so the '|' only separates
								// calls.
								String s = buffer.toString().trim();
								if (s.length() > 0)
								{
									formatter.formatters.addElement(new FormatterCall(s, params, text, context));
								}
								params = new Vector();
								buffer.setLength(0);
								state = State.PARAMID;
								continue;
							}
							else
								break;
					
				case ',':	if (state == State.QUOTED)
							{
								if (parenDepth == 0)
								{
									// Unquoted argument text is trimmed; only quoted arguments
									// keep their surrounding spaces.
									params.addElement(new FormatParser(buffer.toString().trim(), context));
									buffer.setLength(0);
									state = State.QUOTED;
									continue;
								}
								else
								{
									buffer.append(',');
									continue;
								}
							}
							else if (state == State.FUNC)
							{
								if (buffer.toString().trim().length() > 0) throw new ConfigError("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + source, context);								
								state = State.QUOTED;
								buffer.setLength(0);
								continue;								
							}							
							else
								break;
					
				// Closing the formatter adds it to parts; with no function given, a default
				// FormatterCall is attached.
				case ']':	if (state == State.PARAMID)
							{															
								String s = buffer.toString().trim();									
								if (s.length() > 0) formatter.formatters.addElement(new FormatterCall(s, params, text, context));
								parts.addElement(formatter);
								formatter = new ValueFormatter();
								params = new Vector();
								buffer.setLength(0);
								state = State.TEXT;
								continue;
							}
							else if ((state == State.RIGHTBRACKET) || (state == State.LEFTBRACKET))
							{
								if (nestDepth == 0)
								{
									if (buffer.length() == 0) throw new ConfigError("rsb:format", "Invalid formatter, attribute name must be specified.", context);
									formatter.valueSelector = new FormatParser(buffer.toString().trim(), context);
									formatter.formatters.addElement(new FormatterCall(context, text));
									parts.addElement(formatter);
									formatter = new ValueFormatter();
									buffer.setLength(0);
									state = State.TEXT;
									continue;
								}
								else
								{
									nestDepth--;
									buffer.append(']');
									continue;
								}									
							}
							else if (state == State.ESCAPE && savedState == State.TEXT)
							{
								buffer.append(']');
								state = savedState;																							
								continue;																							
							}
							else
								break;
					
				case '\'':	if (state == State.QUOTED)
							{
								if (parenDepth == 0)
								{
									// An opening quote discards any whitespace that preceded it in
									// the argument.
									buffer.setLength(0);
									state = State.SINGLEQUOTED;
								}
								else
									buffer.append('\'');
								continue;
							}
							else if (state == State.ESCAPE2)
							{
								buffer.append('\'');
								state = savedState;
								continue;
							}
							else if (state == State.SINGLEQUOTED)
							{
								// Quoted text is parsed untrimmed, so ' x ' keeps its spaces;
								// state FUNC then waits for ',' or ')'.
								params.addElement(new FormatParser(buffer.toString(), context));
								buffer.setLength(0);
								state = State.FUNC;
								continue;
							}
							else
								break;
					
				case '"':	if (state == State.QUOTED)
							{
								if (parenDepth == 0)
								{
									buffer.setLength(0);
									state = State.DOUBLEQUOTED;
								}
								else
									buffer.append('"');
								continue;
							}
							else if (state == State.ESCAPE2)
							{
								buffer.append('"');
								state = savedState;
								continue;
							}
							else if (state == State.DOUBLEQUOTED)
							{
								params.addElement(new FormatParser(buffer.toString(), context));
								buffer.setLength(0);
								state = State.FUNC;
								continue;
							}
							else
								break;
				
				default:	break;
			}
			
			// An unrecognised escape keeps its backslash, so \x stays as the two characters \x.
			if ((state == State.ESCAPE)||(state == State.ESCAPE2))
			{
				buffer.append("\\" + c);
				state = savedState;
			}			
			else
				buffer.append(c);
		}
	}
    
	/**
	 * Evaluates the formatter. Returns the text resulting from the evaluation.
	 */
	public String evaluate(Context context) throws CodedException2
	{
		String result = "";
		// A null runtime context is accepted only for text without formatters.
		if ((context == null) && (formatted)) throw new ConfigError("rsb:format", "Strings with formatters can only be evaluated at runtime.", this.context);
		if (!formatted) return plainText;
		for (int i = 0; i < parts.size(); i++)
		{
			Object part = parts.elementAt(i);
			if (part instanceof String)
				result = result + part;
			else
			{
				// When the formatter is the only part, its value is returned as is, even if null;
				// alongside other parts a null value adds nothing, so "x[a]" yields "x" when a
				// formats to null.
				String val = ((ValueFormatter)part).format(context, this.context);
				// if there is only one bit, return that
				if (parts.size() == 1)
					result = val;
				else
					if (val != null)
						result = result + val;
			}
		}
		return result;
	}
	
	private void finish() throws ConfigError
	{
		// Any unfinished construct (open bracket, argument list, quote or pending escape) leaves
		// state away from TEXT and is rejected.
		if (state != State.TEXT) throw new ConfigError("rsb:format", "Malformed formatter. Evaluating " + source, context);
		if (state == State.ESCAPE) buffer.append('\\');
		// plainText is filled only for text without formatters, which is what evaluate returns in
		// that case.
		if (!formatted) plainText = buffer.toString();
		if (buffer.length() > 0) parts.addElement(buffer.toString());
		buffer = null;
	}
	
	/**
	 * Returns true if the text contains formatters, else false.
	 */
	public boolean isFormatted()
	{
		return formatted;
	}
	
    /**
     * Returns the string used to create this parser.
     */
	@Override
	public String toString()
	{
		return source;
	}
}
