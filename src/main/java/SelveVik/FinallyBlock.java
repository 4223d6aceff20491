/*
 * A script element that must sit under one of four kinds of parent element, which is checked at
 * construction. When visited, it runs each child element's handler in document order. The context
 * is told when the run starts, when a CodedException2 occurs, and always when the run ends. A
 * misplaced element makes the constructor throw ConfigError.
 */
package SelveVik;

import java.util.Enumeration;

/**
 * Runs the "finally" block
 *
 */
public class FinallyBlock implements Visitable {

    private XmlElement element;
    final static PrefixedNames TYPE_INFO = new PrefixedNames("finally", "rsb:finally", "api:finally", "arc:finally");
    private String label = null;

    public FinallyBlock(XmlElement el) throws ConfigError, ContextualException {
        element = el;

        label = TYPE_INFO.resolveForRequest(element);

        SqlClauseParserFactory.createParser(element.getParent());

        // Only allowed as a child of the known enclosing elements
        if (!RsbCall.NAMES.matches(element.getParent().getQualifiedName()) &&
                !TryBlock.TRY_TAG.matches(element.getParent().getQualifiedName()) &&
                !TemplateRenderer.PREFIXES.matches(element.getParent().getQualifiedName()) &&
                !OperationRef.SCRIPT_NAMES.matches(element.getParent().getQualifiedName())) {
            // The message uses this element's label and the parent's plain name, for example
            // "<label> is not allowed as a child of <parent>."
            throw new ConfigError(getLabel(), getLabel() + " is not allowed as a " +
                    "child of " + element.getParent().getName() + ".", element);
        }

    }

    @Override
    public void accept(Context context) throws CodedException2 {
        context.setLocation(this.element.location);

        // Run any child nodes
        context.notifyStart(this);
        try {

            for (Enumeration e = this.element.getChildren().elements(); e.hasMoreElements(); ) {
                XmlElement el = (XmlElement) e.nextElement();

                // A child element with no handler is skipped.
                Visitable visitor = (Visitable) el.handler;
                if (visitor != null) {
                    visitor.accept(context);
                }
            }
        } catch (CodedException2 t) {
            // Only CodedException2 is reported to the context. It is reported first, then rethrown
            // unchanged.
            context.notifyError(this, t);
            throw t;
        } finally {
            // Runs on success and on failure. On failure it runs after notifyError.
            context.notifyEnd(this);
        }
    }

    public String getLabel() {
        return label;
    }
}
