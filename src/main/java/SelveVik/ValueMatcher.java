/*
 * Evaluates a value expression against a pattern expression and runs the element's children only
 * when they match; otherwise it runs the captured else branch. The constructor reads the required
 * value and pattern attributes and an optional type, fixing the match mode once. visit pulls an
 * ElseNode child out of the element and keeps it as the fallback, so it must run before accept for
 * the else branch to apply. accept reports start, error and end to the context around the match.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.regex.Pattern;

public class ValueMatcher implements ChildElementVisitor, Visitable {
    static final PrefixedNames MATCH_INFO = new PrefixedNames("match", "rsb:match", "api:match", "arc:match");

    private String name              = null;
    private int    matchMode         = 0;
    private FormatParser      patternExpr      = null;
    private FormatParser      valueExpr        = null;
    private XmlElement        element          = null;
    private Visitable          fallbackRule     = null;
    private java.util.regex.Pattern compiledPattern  = null;


    public ValueMatcher(XmlElement elem) throws ContextualException {
        this.element = elem;
        name = MATCH_INFO.resolveForRequest(elem);
        fallbackRule = null;
        int attrCount = 0;

        String matchType = "exact";


        // Attribute names are compared without regard to case, but any name other than pattern,
        // type or value stops construction with an error.
        for (Enumeration e = element.attributes.elements(); e.hasMoreElements(); attrCount++) {
            XmlAttribute attr = (XmlAttribute) e.nextElement();
            String attrName = attr.getName();
            String attrValue = attr.getValue();

            if (attrName.equalsIgnoreCase("pattern")) {
                patternExpr = new FormatParser(attrValue, element);
            } else if ( attrName.equalsIgnoreCase("type") ) {
                matchType = attrValue;
            } else if ( attrName.equalsIgnoreCase("value") ) {
                valueExpr = new FormatParser(attrValue, element);
            } else {
                throw new ContextualException(getName(), "Unknown attribute " + attrName + ".", element);
            }
        }
        if ((valueExpr == null) || (patternExpr == null))
            throw new ContextualException(getName(), "The attribute 'value' & 'pattern' must be specified for a " + getName() + ".", element);

        // The type value itself is case-sensitive, so "Glob" is rejected; without a type attribute
        // the mode stays exact (0).
        if ( matchType.equals("exact") ) {
            matchMode = 0;
        } else if ( matchType.equals("glob") ) {
            matchMode = 1;
        } else if ( matchType.equals("regex") ) {
            matchMode = 2;
        } else
            throw new ContextualException(getName(), "The attribute 'type' can only be 'exact', 'glob' or 'regex'.", element);
    }


    @Override
    public void accept(Context ctx) throws CodedException2 {
        // The end is always reported in the finally block, even when a child or the fallback
        // throws.
        ctx.setLocation(element.location);
        ctx.notifyStart(this);
        try {
            if ( matches(this, ctx) ) {
                // Children whose handler is null are skipped.
                for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
                    Visitable refToVisitable = (Visitable) ((XmlElement) e.nextElement()).handler;
                    if (refToVisitable != null) refToVisitable.accept(ctx);
                }
            } else if ( fallbackRule != null ) {
                fallbackRule.accept(ctx);
            }
        } catch (CodedException2 ce) {
            ctx.notifyError(this, ce);
            throw ce;
        } finally {
            ctx.notifyEnd(this);
        }
    }

    public static boolean matches(ValueMatcher Match, Context theContext)
        throws CodedException2 {

        boolean matched = false;
        String testValue = Match.valueExpr.evaluate(theContext);
        String matchPatternStr = Match.patternExpr.evaluate(theContext);

        // The constructor only ever sets 0, 1 or 2, so one branch always applies.
        switch (Match.matchMode) {
        case 0:
            // Exact mode is a case-sensitive string comparison.
            if ( matchPatternStr.equals(testValue) ) {
                matched = true;
            }
            break;

        case 1:
            if ( AngleBracketWildcardMatcher.matchPattern(testValue, matchPatternStr) ) {
                matched = true;
            }
            break;

        case 2:
            // a formatted pattern may change per evaluation, so it is recompiled each time
            if ( (Match.compiledPattern == null) || Match.patternExpr.isFormatted() )
                Match.compiledPattern = java.util.regex.Pattern.compile(matchPatternStr);
            java.util.regex.Matcher m = Match.compiledPattern.matcher(testValue);
            // find accepts a match anywhere in the value: pattern ab matches xaby, so full
            // matching needs ^ and $ in the pattern.
            if ( m.find() ) {
                matched = true;
            }
            break;
        }
        return( matched );
    }


    @Override
    public void visit(XmlElement visitable) {
        Object refToVisitable = visitable.handler;

        // Each ElseNode child replaces the previous fallback, so with several the last one visited
        // wins; removing it keeps it from running as an ordinary child.
        if ( refToVisitable instanceof ElseNode ) {
            element.removeChild(visitable);
            fallbackRule = (Visitable) refToVisitable;
        }

        return;
    }


    public String  getName() {
        return(name);
    }

}
