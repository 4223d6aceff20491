package SelveVik;

import java.util.Map;

/**
 * Forwards parser events by reflection to methods of the same name on the implementer object.
 */
public class ParserVisitor extends MethodInvoker implements ErrorChainListener
{
	/**
	 * Initializes the callback methods via reflection.
	 * 
	 * @param implementer
	 *            - the object which implements the events.
	 */
	public ParserVisitor(Object implementer) throws Exception
	{
		// Two event slots: 0 for text and 1 for records; the ids must match the ones used in
		// invokeMethod.
		super(implementer, 2);

		// Register the methods for all known events (0: text, 1: record)
		registerVisitorMethod(0, "exceptionInfo", String.class);
		// The implementer's signature must match exactly, with a primitive int for the nesting
		// level, or registration fails.
		registerVisitorMethod(1, "nextRecordFromTop", String.class, int.class, String.class, String.class, Map.class);
	}

	/**
	 * This function registers the method with the specified name
	 * 
	 * @param eventId
	 *            - the event Id.
	 * @param methodName
	 *            - the name of the method.
	 * @param parameterTypes
	 *            - the parameter types.
	 */
	private void registerVisitorMethod(int eventId, String methodName, Class<?>... parameterTypes) throws Exception
	{
		// Register the method
		try
		{
			// Register the method
			registerMethod(eventId, methodName, parameterTypes);
		}
		catch (NoSuchMethodException ex)
		{
			// Registration fails at construction, so a visitor without the method never starts.
			throw new Exception("Visitor method '" + methodName + "' not defined.", ex);
		}
		catch (SecurityException ex)
		{
			throw new Exception("Visitor method '" + methodName + "' not accessible.", ex);
		}
		catch (Exception ex)
		{
			// Any other reflection error is wrapped with the method name so the cause can still be
			// traced.
			throw new Exception("Error registering visitor method '" + methodName + "'.", ex);
		}
	}

	/**
	 * This function passes the text to the implementer's method.
	 * 
	 * @param fragment
	 *            - the text.
	 */
	@Override
	public void onText(String fragment) throws Exception
	{
		// Delegate the call to the user's method
		invokeMethod(0, fragment);
	}

	/**
	 * This function passes the record to the implementer's method.
	 * 
	 * @param source
	 *            - the source of the current record.
	 * @param nestingLevel
	 *            - the nesting level of the current record.
	 * @param elementName
	 *            - the element name.
	 * @param elementXText
	 *            - the value of the element.
	 * @param elementAttributes
	 *            - the attributes of the current element.
	 */
	@Override
	public void onRecord(String source, int nestingLevel, String elementName, String elementXText, Map<String, String> elementAttributes) throws Exception
	{
		// Delegate the call to the user's method
		invokeMethod(1, source, nestingLevel, elementName, elementXText, elementAttributes);
	}
}
