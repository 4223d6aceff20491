/*
 * Implements the if tag. The constructor turns the attributes into parsers, and visit detaches an
 * else child. On each run, accept evaluates the condition and then either visits the children or
 * hands off to the else handler. The condition comes from an exp string, parsed and cached by its
 * text, or from attr, item and operator tested against the context's items.
 */
package SelveVik;

import java.util.Enumeration;

/**
 * The <q>if</q> tag implementation.
 */
public class IfTag implements ChildElementVisitor, Visitable {

    static final PrefixedNames IF_TAG_DEF =
            new PrefixedNames("if", "rsb:if", "api:if", "arc:if");
    // Caches the resolved name of the if tag.
    private String tagName = null;

    /**
     * Shared by every IfTag and keyed by the evaluated exp text, so any tags whose expressions
     * produce the same text reuse one stored boolean.
     */
    private static final LruCache<String, Boolean> expressionCache = new LruCache<String, Boolean>();

    protected FormatParser attr;
    protected String action;
    protected Visitable elseHandler;
    protected FormatParser item;
    protected String operator = "notnull";
    protected FormatParser value;
    protected FormatParser exp;
    protected XmlElement element;

    public IfTag() {
        tagName = IF_TAG_DEF.resolveName("");
    }

    /**
     * Attribute names match ignoring case; an unknown name fails construction, and so does a tag
     * with neither attr nor exp.
     */
    public IfTag(XmlElement el)
            throws ContextualException {
        element = el;
        tagName = IF_TAG_DEF.resolveForRequest(element);
        elseHandler = null;

        int count = 0;

        Enumeration elements = element.attributes.elements();
        while (elements.hasMoreElements()) {
            XmlAttribute2 qa = (XmlAttribute2) elements.nextElement();
            String attrName = qa.getName();
            String attrValue = qa.getValue();
            if (attrName.equalsIgnoreCase("attr")) {
                attr = new FormatParser(attrValue, element);
            } else if (attrName.equalsIgnoreCase("value")) {
                value = new FormatParser(attrValue, element);
            } else if (attrName.equalsIgnoreCase("action")) {
                action = attrValue;
            } else if (attrName.equalsIgnoreCase("item")) {
                item = new FormatParser(attrValue, element);
            } else if (attrName.equalsIgnoreCase("operator")) {
                operator = StringUtil.toLowerCaseInvariant(attrValue);
            } else if (attrName.equalsIgnoreCase("exp")) {
                this.exp = new FormatParser(attrValue, element);
            } else {
                throw new ContextualException(getTagName(),
                        "Unknown attribute " + attrName + ".", element);
            }
            count++;
        }

        if (attr == null && exp == null) {
            throw new ContextualException(getTagName(),
                    "Attribute 'attr' or 'exp' must be specified for " + getTagName() + ".", element);
        }
    }

    /**
     * The four equality operators compare text; lessthan and greaterthan compare as doubles when
     * both sides parse, else as strings; any other operator gives false.
     */
    private boolean compare(String val1, String val2) {
        boolean result = false;

        if (operator.equals("equals")) {
            return val1.equals(val2);
        } else if (operator.equals("equalsignorecase")) {
            return val1.equalsIgnoreCase(val2);
        } else if (operator.equals("notequals")) {
            return !val1.equals(val2);
        } else if (operator.equals("notequalsignorecase")) {
            return !val1.equalsIgnoreCase(val2);
        } else {
            // Example: 9 lessthan 10 is true here numerically, though as strings 9 would sort
            // after 10.
            try {
                double val1Num = Double.parseDouble(val1);
                double val2Num = Double.parseDouble(val2);
                if (operator.equals("lessthan")) {
                    if (val1Num < val2Num) {
                        return true;
                    }
                } else if (operator.equals("greaterthan")) {
                    if (val1Num > val2Num) {
                        return true;
                    }
                }

            } catch (Exception e) {
                if (operator.equals("lessthan")) {
                    if (val1.compareTo(val2) < 0) {
                        return true;
                    }
                } else if (operator.equals("greaterthan")) {
                    if (val1.compareTo(val2) > 0) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * notifyEnd runs on every exit, and any CodedException2 from the condition or the children
     * goes to notifyError before being rethrown.
     */
    @Override
    public void accept(Context ctx)
            throws CodedException2 {
        ctx.setLevel(element.level);
        ctx.notifyStart(this);
        boolean result = false;
        try {
            result = evaluateCondition(ctx);
            if (result) {
                // Children run in document order; an else child was already removed by visit, so
                // it never runs here, and children with no handler are skipped.
                Enumeration elements = element.getChildren().elements();
                while (elements.hasMoreElements()) {
                    XmlElement el = (XmlElement) elements.nextElement();
                    Visitable v = (Visitable) el.handler;
                    if (v != null) {
                        v.accept(ctx);
                    }
                }
                // The action applies only when the condition held and only after every child has
                // run; values other than break and continue are ignored.
                if (action != null) {
                    if (action.equalsIgnoreCase("break")) {
                        throw new BreakOutsideException(element);
                    } else if (action.equalsIgnoreCase("continue")) {
                        throw new ContinueOutsideException(element);
                    }
                }
            } else if (elseHandler != null) {
                elseHandler.accept(ctx);
            }
        } catch (CodedException2 ex) {
            ctx.notifyError(this, ex);
            throw ex;
        } finally {
            ctx.notifyEnd(this);
        }
    }

    protected boolean evaluateCondition(Context ctx) throws CodedException2 {
        return evaluate(this, ctx);
    }

    /**
     * exp takes precedence: item and attr are read only when exp is absent, and an empty exp
     * result leaves false.
     */
    public static boolean evaluate(IfTag tag, Context ctx) throws CodedException2 {
        boolean result = false;
        if (tag.exp != null) {
            String expString = tag.exp.evaluate(ctx);
            if (!TextUtil.isEmpty(expString)) {
                Boolean[] cachedResult = { false };

                // A hit returns the stored boolean without parsing or evaluating; tryGet writes it
                // into the one-element array.
                if (expressionCache.tryGet(expString, cachedResult)) {
                    result = cachedResult[0].booleanValue();
                } else {
                    Expression expression = null;

                    try {
                        expression = Expression.parse(expString, 1);
                    } catch (EvaluationException ex) {
                        throw new ContextualException(tag.getTagName(), "Cannot parse expression: "
                                + expString + ". Error: " + StringUtil.getMessage(ex), tag.element);
                    }

                    if (expression != null) {
                        String expressionResult = null;

                        try {
                            // No context is passed here; values from ctx reach the expression only
                            // through the text evaluated above.
                            expressionResult = expression.evaluate(null);
                        } catch (EvaluationException e) {
                            throw new ContextualException(tag.getTagName(),
                                    "Failed to eval expression: " + expString + ". Error: "
                                            + StringUtil.getMessage(e), tag.element);
                        }
                        try {
                            result = StringUtil.parseBooleanStrict(expressionResult, false);
                        } catch (ClientException loex) {
                            // Not a boolean: any non-empty result counts as true.
                            if (!TextUtil.isEmpty(expressionResult)) {
                                result = true;
                            }
                        }
                        expressionCache.put(expString, result);
                    }
                }
            }
        } else {
            // The owner comes from item, from the part of attr before the first dot, or else from
            // the current item.
            Attribute aOwner = null;
            String attrName = null;
            if (tag.item != null) {
                aOwner = ctx.findItem(tag.item.evaluate(ctx));
            }
            if (tag.attr != null) {
                int idx = -1;
                // Only the first dot splits: order.total gives item order and attribute total, and
                // a.b.c gives item a and attribute b.c; a dotted attr replaces any owner found
                // from item.
                if ((idx = tag.attr.evaluate(ctx).indexOf('.')) != -1) {
                    aOwner = ctx.findItem(tag.attr.evaluate(ctx).substring(0, idx));
                    attrName = tag.attr.evaluate(ctx).substring(idx + 1);
                } else {
                    attrName = tag.attr.evaluate(ctx);
                    // With an item given, the owner found above is kept even if that lookup
                    // returned null.
                    if (tag.item == null) {
                        aOwner = ctx.currentItem();
                    }
                }
            }

            // With no owner, null yields true, hasvalue and notnull leave false, and every other
            // operator is an error.
            if (aOwner == null) {
                if (tag.operator.equals("null")) {
                    result = true;
                } else if (tag.operator.equals("hasvalue")) {
                    result = false;
                } else if (!tag.operator.equals("notnull")) {
                    String message = "";
                    if (tag.item != null) {
                        message = "Item " + tag.item.evaluate(ctx);
                    } else if (tag.attr != null) {
                        message = "Attribute " + tag.attr.evaluate(ctx);
                    }

                    throw new ContextualException(tag.getTagName(), message
                            + " does not exist, only null and notnull operators can be evaluated.", tag.element);
                }
            } else if (attrName != null) {
                String attrVal = null;
                int size = aOwner.getCount(attrName);
                String comparisonVal = null;
                if (tag.value != null) {
                    comparisonVal = tag.value.evaluate(ctx);
                }
                // Compares only when the attribute has a value and a value was given; e.g. equals
                // with value 5 against a stored 5 gives true.
                if (size > 0 && comparisonVal != null) {
                    result = tag.compare(aOwner.getValue(attrName), comparisonVal);
                } else if (tag.operator.equals("null")) {
                    if (size == 0) {
                        result = true;
                    }
                } else if (tag.operator.equals("notnull")) {
                    if (size > 0) {
                        result = true;
                    }
                } else if (tag.operator.equals("hasvalue")) {
                    String hasValueVal = aOwner.getValue(attrName);
                    if (hasValueVal != null && !hasValueVal.equals("")) {
                        result = true;
                    }
                } else if (size > 1) {
                    throw new ContextualException(tag.getTagName(), "The attribute '"
                            + attrName + "' has more than one value. It cannot be compared with a single value.",
                            tag.element);
                } else {
                    if (attrVal == null) {
                        throw new ContextualException(tag.getTagName(), "The attribute '"
                                + attrName + "' does not exist.", tag.element);
                    } else {
                        throw new ContextualException(tag.getTagName(), "The value '"
                                + tag.value + "' against which the attribute '"
                                + attrName + "' was being compared evaluates to null.", tag.element);
                    }
                }
            } else if (tag.operator.equals("notnull")) {
                result = true;
            } else if (!tag.operator.equals("null")) {
                throw new ContextualException(tag.getTagName(),
                        "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", tag.element);
            }
        }

        return result;
    }

    // element visitor interface
    @Override
    public void visit(XmlElement el) {
        // Detaching the else child keeps accept's child loop from running it; the stored handler
        // runs only when the condition is false, and a later else child replaces an earlier one.
        if (el.handler instanceof ElseNode) {
            element.removeChild(el);
            this.elseHandler = (ElseNode) el.handler;
        }
    }

    public String getTagName() {
        return tagName;
    }

}
