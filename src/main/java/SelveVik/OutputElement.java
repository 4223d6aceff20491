/*
 * Handles a print element of a script. The constructor takes the element's text as a template and
 * reads its printtofeed and literal attributes. accept writes the rendered text to the context
 * output between start and end notifications. renderText returns the buffer as is when literal,
 * and otherwise evaluates it through a FormatParser that is built once. renderBytes encodes that
 * text, and emit writes the bytes to the output and, with printtofeed, to the context's feed
 * stream as well.
 */
package SelveVik;

import java.io.OutputStream;
import java.util.Enumeration;

public class OutputElement implements Visitable
{

    /**
     * Names under which the print tag may appear, with and without a prefix.
     */
    final static PrefixedNames tag =
        new PrefixedNames("print", "rsb:print", "api:print", "arc:print");

    private String tagName = null;
    private StringBuffer buffer = new StringBuffer();
    private FormatParser parser;
    private XmlElement element;

    boolean printToFeed = false;

    boolean literal = false;

    public OutputElement(XmlElement ele) throws ContextualException
    {
        element = ele;
        tagName = tag.resolveForRequest(element);

        // The element's text is the starting template; write may append more to it.
        buffer.append(element.text);

        Enumeration attrEnumeration = element.attributes.elements();
        int attributeCount = 0;

        while (attrEnumeration.hasMoreElements())
        {
            XmlAttribute attribute = ((XmlAttribute) attrEnumeration.nextElement());

            String name = attribute.getName();
            String value = attribute.getValue();

            // Attribute names match case-insensitively, and a value counts only when it equals
            // true ignoring case; any other attribute name makes construction fail.
            if (name.equalsIgnoreCase("printtofeed"))
            {
                if (value.toLowerCase().equals("true")) printToFeed = true;
            }
            else if (name.equalsIgnoreCase("literal"))
            {
                if (value.toLowerCase().equals("true")) literal = true;
            }
            else
                throw new ContextualException(getTagName(), "Unknown attribute \"" + name + "\".", element);

            ++attributeCount;
        }
    }// end constructor

    void write(String outputText) throws CodedException2
    {
        buffer.append(outputText);
    }

    // Implementation of the Visitable interface...
    @Override
    public void accept(Context context) throws CodedException2
    {
        // The location is set before notifyStart, and notifyEnd runs in finally, so every start
        // has a matching end even when emit fails.
        context.setLocation(element.location);
        context.notifyStart(this);
        try
        {
            emit(this, context);
        }
        catch (CodedException2 error)
        {
            // Listeners are told about the error, and then it is rethrown unchanged.
            context.notifyError(this, error);
            throw error;
        }
        finally
        {
            context.notifyEnd(this);
        }
    }// end accept()

    public static void emit(OutputElement printElement, Context context)
        throws CodedException2
    {
        try
        {
            // A null result writes nothing; renderText returns null only when the parser's
            // evaluate does.
            byte[] bytes = renderBytes(printElement, context, ScriptConstants.localOutput);
            if (bytes == null) return;

            OutputStream stream = context.getOutput();
            if (stream != null) stream.write(bytes);

            // The same bytes also go to the feed stream, but only when printtofeed is set and a
            // feed stream exists.
            if (printElement.printToFeed && context.stream != null)
            {
                // also write the output to the feed stream
                context.stream.write(bytes);
            }
        }
        catch (Exception e)
        {
            // Any exception thrown while rendering or writing is rewrapped as a
            // ContextualException tied to this element.
            throw new ContextualException
            (printElement.getTagName(), CryptoException.messageOf(e), printElement.element);
        }
    }

    static byte[] renderBytes(final OutputElement printElement, final Context context, boolean localOut)
        throws CodedException2
    {
        byte[] bytes = null;
        final String str = renderText(printElement, context);
        if (str != null)
        {
            // localOut selects ByteStringUtils.stringToBytes; otherwise the text is encoded as
            // UTF-8.
            if (localOut) bytes = ByteStringUtils.stringToBytes(str);
            else bytes = ByteStringUtils.stringToUtf8Bytes(str);
        }

        return bytes;
    }

    static String renderText(final OutputElement printElement, final Context context)
        throws CodedException2
    {
        String result = "";

        if (printElement.literal)
        {
            result = printElement.buffer.toString();
        }
        else
        {
            // The parser is built from the buffer on the first render and then reused, so in
            // non-literal mode text added by write after that point is never seen.
            if (printElement.parser == null)
            {
                printElement.parser = new FormatParser(printElement.buffer.toString(), printElement.element, false);
            }

            result = printElement.parser.evaluate(context);
        }

        return result;
    }

    /* Returns the tag name. */
    public String getTagName()
    {
        return tagName;
    }

}// end class OutputElement
