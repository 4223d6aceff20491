/*
 * Runs a try section of an XML script. During parsing, visit pulls catch and finally children out
 * of the element, so accept runs only the remaining children as the body. Errors from the body are
 * wrapped if needed and offered to each catch handler in order; the finally section runs either
 * way. An error that no handler matches is reported to the context and rethrown, and the end
 * notification is always sent.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A try section: runs its children, hands errors to the catch handlers
 * and always runs the finally section.
 */
public class TryBlock implements ChildElementVisitor, Visitable {
    /**
     * Accepted tag names for this element; the name resolved for the request is used in error
     * messages.
     */
    static final PrefixedNames TRY_TAG = new PrefixedNames("try", "rsb:try", "api:try", "arc:try");
    private String name = null;
    private Vector catchHandlers;
    private XmlElement element;
    private FinallyBlock finallyHandler = null;

    /**
     * Constructor.
     *
     * @param region the element this <code>TryBlock</code> represents.
     * @throws ContextualException
     */
    public TryBlock(XmlElement region) throws ContextualException {
        this.element = region;
        this.name = TRY_TAG.resolveForRequest(region);

        this.catchHandlers = new Vector();

        // Argument checking
        if ((this.element.attributes != null) && (this.element.attributes.size() != 0)) {
            throw new ContextualException(this.getName(), this.getName() + " should not have any attributes.", this.element);
        }
    }

    @Override
    public void accept(Context envir) throws CodedException2 {
        Visitable child;
        // The location is set before the start notification, so listeners already see it.
        envir.setLocation(this.element.location);
        envir.notifyStart(this);
        try {
            try {
                Enumeration e = this.element.getChildren().elements();
                while (e.hasMoreElements()) {
                    // Children whose handler is null are skipped.
                    child = ((Visitable) ((XmlElement) e.nextElement()).handler);
                    if (child != null) {
                        child.accept(envir);
                    }
                }

            } catch (CodedException2 ce) {
                this.handleException(ce, envir);
            } catch (Exception e) {
                // Exceptions that are not CodedException2 are wrapped with category "system", so
                // the catch handlers see one exception type.
                this.handleException(new CodedException2("system", CryptoException.messageOf(e)), envir);
            } finally {
                if (this.finallyHandler != null) {
                    // An error thrown by the finally section, or rethrown by handleException,
                    // reaches the outer catch, which reports it before rethrowing.
                    this.finallyHandler.accept(envir);
                }
            }
        } catch (CodedException2 ce) {
            envir.notifyError(this, ce);
            throw ce;
        } finally {
            envir.notifyEnd(this);
        }
    }

    // Offers the exception to each catch handler until one matches; rethrows it otherwise.
    private void handleException(CodedException2 exception, Context context) throws CodedException2 {
        boolean handled = false;
        // Handlers run in the order visit added them, and each one receives the exception before
        // its accept runs. With no handlers the exception is always rethrown.
        for (int i = 0; i < this.catchHandlers.size(); i++) {
            CatchTag c = (CatchTag) this.catchHandlers.elementAt(i);
            c.setException(exception);
            c.accept(context);
            handled = c.isMatched();
            if (handled) {
                break;
            }
        }
        if (!handled) {
            throw exception;
        }
    }

    @Override
    public void visit(XmlElement element) throws ContextualException {
        if (element.handler instanceof CatchTag) {
            // Removing the catch child from the element keeps the body loop in accept from running
            // it as an ordinary statement.
            this.element.removeChild(element);
            this.catchHandlers.addElement(element.handler);
        } else if (element.handler instanceof FinallyBlock) {
            // A second finally child is rejected; the message is built with the prefix of this
            // element's own name.
            if (this.finallyHandler != null) {
                throw new ContextualException(
                        PrefixedNames.withPrefix(this.getName(), "script"),
                        PrefixedNames.withPrefix(this.getName(), "finally") + " can not be repeated within a " + PrefixedNames.withPrefix(this.getName(), "script") + " section.",
                        this.element);
            }
            this.finallyHandler = (FinallyBlock) element.handler;
            this.element.removeChild(element);
        }
    }

    public String getName() {
        return this.name;
    }

}
