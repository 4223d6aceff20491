/*
 * Script statement built from a throw element, plain or with an rsb, api or arc prefix, that
 * always raises a ContextualException when run. Its code, description and details attributes are
 * parsed into FormatParser templates at construction and evaluated against the context at run
 * time. accept wraps the throw in start, error and end notifications.
 */
package SelveVik;

import java.util.Enumeration;

public class ThrowStatement
    implements Visitable
{

    public ThrowStatement(XmlElement xmlelement)
        throws ContextualException
    {
        message = null;
        source = xmlelement;
        // getMessage returns this value, and it labels the construction errors below.
        message = THROW_TAG.resolveForRequest(source);
        int i = 0;
        Enumeration enumeration = source.attributes.elements();
        while(enumeration.hasMoreElements())
        {
            XmlAttribute xmlattribute = (XmlAttribute)enumeration.nextElement();
            String s = xmlattribute.getName();
            String s1 = xmlattribute.getValue();
            // Only "code" must match exactly. Any name starting with "desc" or "mes" sets the
            // description, and any name starting with "details" sets the details. Any other name
            // fails construction, and a repeated kind keeps its last value.
            if(s.equals("code"))
            {
                code = new FormatParser(s1, source);
            } else
            if(!s.startsWith("desc") && !s.startsWith("mes"))
            {
                if(!s.startsWith("details"))
                    throw new ContextualException(getMessage(), (new StringBuilder()).append("Unknown attribute ").append(s).append(".").toString(), source);
                details = new FormatParser(s1, source);
            } else
            {
                description = new FormatParser(s1, source);
            }
            i++;
        }

        // code is required, while description and details default to empty templates, so
        // throwError can evaluate all three without null checks.
        if(code == null)
            throw new ContextualException(getMessage(), "Attribute code must be specified.", source);
        if(description == null)
            description = new FormatParser("", source);
        if(details == null)
            details = new FormatParser("", source);
    }

    static final PrefixedNames THROW_TAG = new PrefixedNames("throw", "rsb:throw", "api:throw", "arc:throw");
    private String message;
    private XmlElement source;
    private FormatParser code;
    private FormatParser details;
    private FormatParser description;

    public void accept(Context executioncontext)
        throws CodedException2
    {
        executioncontext.setLevel(source.level);
        executioncontext.notifyStart(this);
        try
        {
            // throwError always throws, so notifyError followed by the rethrow is the normal path,
            // and notifyEnd runs last from finally.
            throwError(this, executioncontext);
        }
        catch(CodedException2 functionexception)
        {
            executioncontext.notifyError(this, functionexception);
            throw functionexception;
        }
        finally
        {
            executioncontext.notifyEnd(this);
        }
    }

    public static void throwError(ThrowStatement throwstatement, Context executioncontext)
        throws CodedException2
    {
        // The templates are evaluated at throw time, so their values reflect the current context
        // rather than the one at parse time.
        ContextualException contextualexception = new ContextualException(throwstatement.code.evaluate(executioncontext), throwstatement.description.evaluate(executioncontext), throwstatement.source);
        contextualexception.setFullMessage(throwstatement.details.evaluate(executioncontext));
        throw contextualexception;
    }

    public String getMessage()
    {
        return message;
    }

}
