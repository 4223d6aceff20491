/*
 * Represents a case element that must sit inside a select-type parent and decides whether a string
 * matches its value attribute. The constructor checks the parent and the attributes, then compiles
 * a regex once if the value has no formatting. matches evaluates the value against a context and
 * compares by exact equality, glob or regex search. accept visits the child handlers between start
 * and end notifications on the context.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * Helper class for the CASE tag. Determines whether a string matches a pattern.
 */
public class CaseTag implements Visitable
{
    /**
     * The same tag can appear in any namespace.
     */
    static final PrefixedNames CASE_NAMES = new PrefixedNames(
        "case", 
        "rsb:case", 
        "api:case", 
        "arc:case");

    /**
     * The tag that was specified.
     */
    private String name = null;

    /** 
     * Cached pattern for regex matches.
     */
    private Pattern pattern;

    /** 
     * The value expression parser. 
     */
    private FormatParser valueExpression;

    /** 
     * 0 for exact, 1 for glob and 2 for regex matching.
     */
    private int matchMode;

    /**
     * The containing element.
     */
    private XmlElement element;

    /**
     * Creates a new CaseTag from the supplied element.
     */
    public CaseTag(XmlElement tag) throws ContextualException
    {
        // The name is resolved before any validation because every error thrown below uses
        // getName() as its source.
        this.element = tag;
        this.name = CASE_NAMES.resolveForRequest(tag);
        matchMode = 0;
        SqlClauseParserFactory.createParser(this.element.getParent());

        // Only the parent's local name is compared, so a case under any namespaced select-style
        // parent is accepted and any other parent fails at parse time.
        if (!ValueOrAttrTag.SELECT_TAG.matches(this.element.getParent().getLocalName()))
        {
            throw new ContextualException(getName(), getName() + " cannot " 
                + "be within " + this.element.getParent().getTagName() + ".", this.element);
        }

        int count = 0;
        // Each attribute must be value or match; any other name throws, so typos are caught when
        // the element is parsed rather than when it runs.
        Enumeration enumeration = this.element.attributes.elements();
        while (enumeration.hasMoreElements())
        {
            XmlAttribute attr = (XmlAttribute)enumeration.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            if (name.equals("value"))
            {
                this.valueExpression = new FormatParser(value, this.element);
            }
            else if (name.equals("match"))
            {
                // Without a match attribute, matchMode stays at 0 (exact) from above.
                if (value.equals("exact"))
                {
                    matchMode = 0;
                }
                else if (value.equals("glob"))
                {
                    matchMode = 1;
                }
                else if (value.equals("regex"))
                {
                    matchMode = 2;
                }
                else 
                {
                    throw new ContextualException(getName(), 
                        "The attribute match can only take the values exact, " 
                        + "glob and regex.", this.element);
                }
            }
            else 
            {
                throw new ContextualException(getName(), "Unknown attribute " + name 
                    + ".", this.element);
            }
            count++;
        }

        // The value attribute is required because every branch of matches evaluates
        // valueExpression.
        if (valueExpression == null)
        {
            throw new ContextualException(getName(), "Attribute value must be " 
                + "specified.", this.element);
        }

        // This has to run after the attribute loop, since it depends on both matchMode and
        // valueExpression having been set there.
        compilePattern();
    }

    /**
     * Pre-compile regex pattern (where possible at parse time).
     */
    private void compilePattern() throws ContextualException
    {
        // A regex without formatting evaluates the same way with any context, so it is compiled
        // here with a null context and a syntax error is reported with the element. Formatted
        // values are compiled per call in matches.
        if (matchMode == 2 && !valueExpression.isFormatted()) try
        {
            pattern = Pattern.compile(valueExpression.evaluate((Context)null));
        }
        catch (CodedException2 ce)
        {
            throw new ContextualException(getName(), ce.getMessage(), element);
        }
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public void accept(Context context) throws CodedException2
    {
        Enumeration enumeration;
        context.setLocation(element.location);
        context.notifyStart(this);

        try
        {
            enumeration = element.getChildren().elements();
            while (enumeration.hasMoreElements())
            {
                XmlElement child = (XmlElement)enumeration.nextElement();
                Visitable visitable = (Visitable)child.handler;
                // Children without a handler are skipped and do not stop the visit.
                if (visitable != null)
                {
                    visitable.accept(context);
                }
            }
        }
        catch (CodedException2 ce)
        {
            // The error is reported to the context and then rethrown. The finally block still
            // sends notifyEnd, so start and end notifications stay paired.
            context.notifyError(this, ce);
            throw ce;
        }
        finally
        {
            context.notifyEnd(this);
        }
    }

    /**
     * Returns true if the value matches.
     */
    public boolean matches(String value, Context context) throws CodedException2
    {
        switch (matchMode)
        {
            case 0:
                // Exact
                return (value.equals(valueExpression.evaluate(context)));

            case 1:
                // Glob
                return AngleBracketWildcardMatcher.matchPattern(value, valueExpression.evaluate(context));

            case 2:
                // Regexp
                if (valueExpression.isFormatted() || pattern == null)
                {
                    // A formatted value may evaluate differently for each context, so it is
                    // recompiled on every call and the cached pattern is replaced.
                    pattern = Pattern.compile(valueExpression.evaluate(context));
                }
                // find() searches for the pattern anywhere in the value. For example, the pattern
                // ab matches xaby unless it is anchored with ^ and $.
                return pattern.matcher(value).find();

            default:
                return false;
        }    
    }

    /**
     * Returns name.
     *
     * @return name
     */
    public String getName()
    {
        return name;
    }
}
