package SelveVik;

/**
 * Helpers over parsed SQL nodes.
 */
final class ParserUtil {
    private ParserUtil() {
    }

    /**
     * True for a parameter placeholder: a NamedValueRef that carries a parameter name, whose value
     * comes from the statement's parameter list rather than from the SQL text.
     */
    static boolean isParameterRef(AbstractNode node) {
        return node instanceof NamedValueRef && ((NamedValueRef) node).getLabel() != null;
    }
}
