/*
 * A select-list item that names a column. describe renders it as [name].[text] with closing
 * brackets escaped, copyInstance duplicates it through the protected copy constructor, and
 * copyFrom adopts another item's parent, text and record.
 */
package SelveVik;

public class ColumnReference extends AbstractSelectItem  {

    public ColumnReference(NamedTypeBase er, final SqlExpression parent, final TableSource source)
    {
        this(er, er.getParentType(), er.getLocalName(), source, er.getNamespace(), null, parent);
        // The item is enabled only when the column descriptor's IsPseudoColumn property equals
        // "true" ignoring case; with no scope or descriptor, setEnabled is not called here.
        final ExpressionHolder ci = er.getScope();
        if (ci != null) {
            final ColumnDescriptor col = ci.getExpression();
            if (col != null) {
                setEnabled(StringUtils.equalsIgnoreCase(col.getProperty("IsPseudoColumn"), "true"));
            }
        }
    }
    
    /**
     * Internal protected ctor for copy...
     */
    protected ColumnReference(final SelectItem tl) throws Exception {
       this(tl.getSecondaryBuffer(), tl.getBuffer(), tl.getText(),
                tl.getRecord(), tl.getName(), tl.getAlias(), tl.getParent());
        // Position and enabled state are set after the delegated constructor runs, because that
        // constructor takes neither.
        setStart(tl.getStart());
        setEnd(tl.getEnd());
        setEnabled(tl.isOpen());
    }
    
    protected ColumnReference(final AbstractNode urb1, final AbstractNode urb2, final String text,
            final TableSource source2, final String unqualName,
            final String alias, final SqlExpression parent)
    {
        super(urb1, urb2, text, source2, unqualName, alias, parent);
    }
    
    
	/** {@inheritDoc} */
	@Override
	public void copyFrom(final SelectItem tl) throws Exception {
		// Items in a window function are never copied.
		if (tl.isInWindowFunction()) {
			return;
		}
		
		// Validation of the current text and record runs only when both items share the same
		// parent object, compared by identity.
		if (getParent() == tl.getParent()) {
			SelectBinder.validateColumn(getText(), getRecord());
		}
		
		handle(tl.getParent());
		// The other item's text becomes this item's name, which describe prints as the bracketed
		// qualifier.
		setName(tl.getText());
		setRecord(tl.getRecord());
	}
	
	@Override
	protected AbstractSelectItem copyInstance() throws Exception {
		return new ColumnReference(this);
	}
	
	@Override
	public String toString()
	{
		return "<" + getText() + ":" + getRecord() + ":" + getAlias() + ">";
	}
	
	/** {@inheritDoc} */
	@Override
	public void resolve() throws Exception {
		// Nothing Needed Here.
	}

	/** {@inheritDoc} */
	@Override
	public StringBuilder describe(StringBuilder builder) throws Exception {
		// Example: name "t" and text "a]b" give "[t].[a]]b]"; an empty name gives only "[a]]b]".
		if (!StringUtils.isEmpty(getName())) {
			builder = appendBracketed(builder ,getName()).append(".");
		}
		return appendBracketed(builder, getText());
	}
	
	/**
	 * Closing brackets inside the text are doubled, then the text is bracketed.
	 */
	public static StringBuilder appendBracketed(StringBuilder builder,final String txt) {
		final String brtxt = NameResolver.escape(txt, "[", "]");
		builder.append("[").append(brtxt).append("]");
		return builder;
	}
}
