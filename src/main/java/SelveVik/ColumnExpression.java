/*
 * Evaluates a column reference against result rows and reports its SQL type. resolve looks the
 * column up through the evaluation context and caches the resulting type. Unsigned columns whose
 * type code maps to a different generic code are the exception: they get a freshly built type on
 * every call and are never cached. evaluate finds the column's position in the cursor's column
 * list once, matching by label and optional table alias, and reuses that position for every later
 * row.
 */
package SelveVik;

public class ColumnExpression extends AbstractDatabaseInfo
{
	protected final NamedTypeBase column;
	
	/**
	 * Holds -1 until findColumnIndex first succeeds; after that the same position is reused for
	 * every later cursor passed to evaluate.
	 */
	private int resolvedIndex;
	
	protected Location cachedType;
	
	private String lowerName;
	
	public ColumnExpression(NamedTypeBase column) {
		this.column = column;
		this.resolvedIndex = -1;
	}
	
	@Override
	public Object evaluate(final EvalContext context, final ResultRowCursor rs) throws Exception {
		return rs.getObject(this.findColumnIndex(rs.getColumns()));
	}
	
	@Override
	public Location resolve(final EvalContext context) throws Exception {
		if (this.cachedType == null) {
			final ColumnDescriptor ci = context.resolveColumn(this.column);
			if (ci == null) {
				throw ErrorBuilder.create(ErrorCategory.SQL, "The column '{0}' was not found.",
						new Object[] { (this.column.getSourceNode() != null) ? this.column.getLocalName() : this
								.column.getNamespace() });
			}
			
			// Adjust this for unsigned values...
			if (StringUtil
					.parseBoolean(ci.getProperty("IsUnsigned"), false))
			{
				final int dtIn = ci.getDataType();
				final int dtOut = ErrorCodeMapper.toGeneric(dtIn);
				
				// When toGeneric returns the same code, the branch falls through and the column's
				// own size, precision and scale are cached below like any other column.
				if (dtOut != dtIn) {
					AbstractOpFactory factory = TypeSizeProvider.defaultInstance;
					final ConnectionView source = context.getMetadataSource();
					if (source instanceof DatabaseMetaDataImpl) {
						// Use the source's own factory
						factory = ((DatabaseMetaDataImpl) source).getOpFactory();
					}
					return factory.createType(dtOut, -1, -1, -1);
				}
			}
			
			this.cachedType = new Location(ci.getDataType(), ci.getColumnSize(), ci.getPrecision(),
					ci.getScale());
		}
		return this.cachedType;
	}
	
	public String getLowerName() {
		if (this.lowerName == null) {
			this.lowerName = this.column.getLocalName().toLowerCase();
		}
		return this.lowerName;
	}
	
	//
	// Internal Methods
	//
	private int findColumnIndex(final ColumnDescriptor[] cols) throws Exception {
		// For performance, find the column once...
		if (this.resolvedIndex == -1) {
			if (cols != null) {
				final TableSource node = this.column.getSourceNode();
				final String col = this.column.getNamespace();
				for (int i = 0; i < cols.length; i++) {
					final ColumnDescriptor ci = cols[i];
					// A column matches when its label equals the namespace ignoring case. The
					// alias test passes when there is no source node, when either alias is null,
					// or when both aliases agree ignoring case. The first match wins.
					if ((node == null)
							|| ((node.getAlias() == null) || (ci.getTableAlias() == null) || StringUtil
									.equalsIgnoreCase(node.getAlias(), ci.getTableAlias())))
					{
						if ((StringUtil.equalsIgnoreCase(col, ci.getLabel()))) {
							this.resolvedIndex = i;
							break;
						}
					}
				}
			}
			
			// If we were unable to find it above, then just throw this error...
			if (this.resolvedIndex == -1) {
				throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to find the '{0}' column in the ResultSet.",
						new Object[] { (this.column.getSourceNode() != null) ? this.column.getNamespace() : this
								.column.getLocalName() });
			}
		}
		
		return this.resolvedIndex;
	}
	
}
