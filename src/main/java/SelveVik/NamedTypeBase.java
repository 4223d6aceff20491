package SelveVik;

/**
 * This class provides a base implementation for <code>QueryModelElement</code>.
 */
public abstract class NamedTypeBase extends AbstractNode implements QueryModelElement {
    //Member variables ///////////////////////////////////////////////////////////////

    /**
     * The name portion of this <code>NamedTypeBase</code>.
     */
    private final String localName;

    /**
     * The namespace portion of the qualified name of this <code>NamedTypeBase</code>.
     */
    private final String namespace;

    /**
     * Is this <code>NamedTypeBase</code> required?
     */
    private final boolean required;

    /**
     * The scope where this <code>NamedTypeBase</code> was defined.
     */
    private ExpressionHolder scope;

    // Constructors ///////////////////////////////////////////////////////////////////

    protected NamedTypeBase(String localName, String namespace, boolean required) {
        this.localName = localName;
        this.namespace = namespace;
        this.required = required;
    }

    // Properties /////////////////////////////////////////////////////////////////////

    /**
     * Specifies whether the given name matches this <code>QueryModelElement</code>.
     *
     * @param name the name to match.
     * @return <code>true</code> if the given name specifies this <code>NamedTypeBase</code>,
     * <code>false</code> otherwise.
     */
    public abstract boolean matches(String name);

    /**
     * This method returns the name portion of this <code>NamedTypeBase</code>.
     *
     * @return the name.
     */
    public String getLocalName() {
        return localName;
    }

    // Other names the callers use for the name and the alias.

    public String getName() {
        return localName;
    }

    public String getColumnName() {
        return localName;
    }

    public String getFunctionName() {
        return localName;
    }

    public String getIdentifier() {
        return localName;
    }

    /**
     * The alias, or the name when none was given.
     */
    public String getAlias() {
        return namespace;
    }

    public String getPhysicalName() {
        return namespace;
    }

    public String getOutputName() {
        return namespace;
    }

    public String getDisplayName() {
        return namespace;
    }

    /**
     * Whether an alias was given, which the constructors record as the required flag.
     */
    public boolean hasAlias() {
        return required;
    }

    public boolean isAutoAlias() {
        return required;
    }

    /**
     * This method returns the namespace of this <code>NamedTypeBase</code>.
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * The base has no source node; subclasses override this to give qualified names a prefix.
     */
    public TableSource getSourceNode() {
        return null;
    }

    // Other names the callers use for the source node.

    public TableSource getOwner() {
        return getSourceNode();
    }

    public TableSource getTable() {
        return getSourceNode();
    }

    public TableSource getTableNode() {
        return getSourceNode();
    }

    public TableSource getTableRef() {
        return getSourceNode();
    }

    public TableSource getPrefix() {
        return getSourceNode();
    }

    public String getTableName() {
        return getSourceNodeName();
    }

    public String getSourceNodeName() {
        TableSource nd = getSourceNode();
        return nd != null ? nd.getName() : null;
    }

    /**
     * Joins the source node's plain name and the local name with a dot, falling back to the
     * namespace; e.g. "T.col", or just "col" without a source node.
     */
    public String getQualifiedName() {
        StringBuffer name = new StringBuffer();
        TableSource nd = getSourceNode();
        if (nd != null) {
            name.append(nd.toPlainName());
        }
        // The dot is added only when the source node contributed text, so no leading dot appears.
        if (name.length() > 0) {
            name.append(".");
        }
        if (getLocalName() != null) {
            name.append(getLocalName());
        } else if (getNamespace() != null) {
            name.append(getNamespace());
        }
        return name.toString();
    }

    /**
     * This method returns the parent <code>NamedTypeBase</code> of this <code>NamedTypeBase</code>.
     *
     * @return the parent of this <code>NamedTypeBase</code>.
     */
    public AbstractNode getParentType() {
        return null;
    }

    /**
     * The value node of the expression (another name for getParentType).
     */
    public AbstractNode getNode() {
        return getParentType();
    }

    public AbstractNode getExpression() {
        return getParentType();
    }

    /**
     * Does this <code>NamedTypeBase</code> represent a simple type?
     *
     * @return <code>true</code> if this <code>NamedTypeBase</code> represents a simple type,
     * <code>false</code> otherwise.
     */
    public boolean isSimple() {
        return false;
    }

    /**
     * Is this <code>NamedTypeBase</code> identifiable?
     *
     * @return <code>true</code> if this <code>NamedTypeBase</code> is identifiable,
     * <code>false</code> otherwise.
     */
    public boolean isIdentifiable() {
        return true;
    }

    /**
     * This method returns the data type of this <code>NamedTypeBase</code>.
     */
    public TypedValue getDataType() {
        // return the data type of the parent if we have one
        AbstractNode parentType = getParentType();
        if (parentType != null) {
            return parentType.getTypedValue();
        }

        // otherwise, there is no data type for this marker
        return TypedValue.nullValue();
    }

    /**
     * This method returns the owner of this <code>NamedTypeBase</code>.
     */
    public AbstractNode getOwnerType() {
        return null;
    }

    /**
     * Is this <code>NamedTypeBase</code> required?
     *
     * @return <code>true</code> if this <code>NamedTypeBase</code> is required,
     * <code>false</code> otherwise.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * This method returns the scope where this <code>NamedTypeBase</code> was defined.
     *
     * @return the scope.
     */
    public ExpressionHolder getScope() {
        return scope;
    }

    // Public methods /////////////////////////////////////////////////////////////////

    /**
     * This method sets the scope where this <code>NamedTypeBase</code> was defined.
     *
     * @param scope the scope to set.
     */
    public void setScope(ExpressionHolder scope) {
        this.scope = scope;
    }

    public ExpressionHolder getExpressionHolder() {
        return scope;
    }

    public void setExpressionHolder(ExpressionHolder scope) {
        this.scope = scope;
    }

    public void setHolder(ExpressionHolder scope) {
        this.scope = scope;
    }

    public void accept(ExpressionVisitor visitor) throws Exception {
        visitor.visitExpression(this);
    }

    // Overrides AbstractNode //////////////////////////////////////////////////////

    protected void copyFrom(AbstractNode source) {
        // Only scope is copied; name, namespace and required are final and set by the constructor.
        // The source must be a NamedTypeBase or the cast fails.
        scope = ((NamedTypeBase) source).scope;
    }
}
