package SelveVik;

import java.util.Enumeration;

/**
 * Handler for the "first" tag, which may only appear within a call or enum tag.
 */
public class FirstTagHandler implements Visitable {

    /** Name of this tag **/
    static final PrefixedNames FIRST_TAG = new PrefixedNames("first", "rsb:first", "api:first", "arc:first");

    private String tagName = null;
    private XmlElement element;

    /**
     * This constructor validates the placement and attributes of the tag.
     * @param element   The xml element containing parameters for this tag.
     * @throws ContextualException
     */
    public FirstTagHandler(XmlElement element) throws ContextualException {
        super();

        this.element = element;
        // The tag name is taken from whichever prefix the element was written with, so error
        // messages repeat the user's own spelling.
        tagName = FIRST_TAG.resolveForRequest(this.element);

        // The returned parser is not kept; the call runs only for its side effects on the parent
        // element.
        SqlClauseParserFactory.createParser(this.element.getParent());

        // The parent's handler must already be set when this constructor runs, because placement
        // is checked through it.
        if (!(this.element.getParent().handler instanceof RsbCall)
             && !(this.element.getParent().handler instanceof ForEachTag)) {
            throw new ContextualException(getTagName(),
                                          getTagName()+" can only be within "+PrefixedNames.withPrefix(getTagName(), "call")+" or "+PrefixedNames.withPrefix(getTagName(), "enum")+".",
                                          this.element);
        }

        // Any attribute at all is rejected.
        if (element.attributes != null && element.attributes.size() != 0) {
            throw new ContextualException(getTagName(),
                                          getTagName()+" should not have any attributes.",
                                          this.element);
        }
    }

    // Interface implementation

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(Context ctx) throws CodedException2 {
        ctx.setLocation(element.location);
        ctx.notifyStart(this);
        try {
            for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
                // Child elements without a handler are skipped.
                Visitable visitable = (Visitable) ((XmlElement) e.nextElement()).handler;
                if (visitable != null) {
                    visitable.accept(ctx);
                }
            }
        } catch (CodedException2 ipe) {
            // The error is reported to the context and then rethrown; notifyEnd runs on both
            // paths.
            ctx.notifyError(this, ipe);
            throw ipe;
        } finally {
            ctx.notifyEnd(this);
        }
    }

    // Supporting methods

    /**
     * Returns the name of this tag (localized or not).
     * @return The name of this tag (localized or not).
     */
    public String getTagName() {
        return this.tagName;
    }

}
