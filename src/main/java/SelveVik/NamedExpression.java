package SelveVik;

/**
 * A name paired with an expression.
 *
 */
public final class NamedExpression {

    /** The expression name.*/
    private final String name;

    /** The expression.*/
    private final AbstractNode expression;

    /** Creates a new instance of this class.
     * @param n the name
     * @param e the expression
     */
    public NamedExpression(final String n, final AbstractNode e) {
        // Both fields are final and may be null; nothing is checked.
        super();
        this.name = n;
        this.expression = e;
    }

    /** Gets the name.
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /** Gets the expression.
     * @return the expression.
     */
    public AbstractNode getExpression() {
        return expression;
    }
}
