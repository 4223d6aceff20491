/*
 * Rewrites a parsed statement so that table references lose the schema or table qualifiers their
 * flags do not keep, and resolves column type names in DDL into native types. rewriteExpression
 * rebuilds NotNullCriteria and NamedColumn nodes around a stripped source node, and rewriteSelect
 * strips the statement's own source before the base rewrite. rewriteTopLevel maps each column
 * definition's type, length and scale through qualifyNames, which depends on the
 * AbstractDbDataAccess passed to the constructor.
 */
package SelveVik;

/**
 * Rewrites a query, dropping the schema/table qualifiers that are not
 * to be kept (selected by flags passed in to the object) and resolving
 * data type names through the given context.
 */

public class SchemaQualifyingRewriter extends StatementRewriter
{
	/**
	 * Resolves type names and returns their parameters; in this class it is used only by
	 * qualifyNames.
	 */
	protected AbstractDbDataAccess qualifier = null;
    /**
     * When false, stripQualifiers clears the schema of every table reference.
     */
    private boolean keepSchema = false;
    /**
     * When false, stripQualifiers clears the table part of every table reference, keeping its name
     * and alias.
     */
    private boolean keepCatalog = false;
    
	public SchemaQualifyingRewriter(AbstractDbDataAccess qualifier, boolean keepSchema, 
			boolean keepCatalog)
	{
		this.qualifier = qualifier;
        this.keepSchema = keepSchema;
        this.keepCatalog = keepCatalog;
	}
	
	@Override
	protected NamedTypeBase rewriteExpression(NamedTypeBase expr) throws Exception
	{
		NamedTypeBase result = null;
		if (expr instanceof NotNullCriteria)
		{
            NotNullCriteria parent = (NotNullCriteria)expr;
            TableSource node = stripQualifiers(parent.getSourceNode());
            result = new NotNullCriteria(node);
        }
		else if (expr instanceof NamedColumn)
		{
            NamedColumn parent = (NamedColumn)expr;
            
            // A required column keeps its namespace in the rebuilt node; otherwise the
            // three-argument constructor is used.
            if (parent.isRequired())
            {
                result = new NamedColumn(
                    stripQualifiers(parent.getSourceNode()),
                    parent.getLocalName(),
                    parent.getNamespace(),
                    parent.getParentType()
                    );
            }
            else
            {
                result = new NamedColumn(
                    stripQualifiers(parent.getSourceNode()),
                    parent.getLocalName(),
                    parent.getParentType());
            }
		}
		else
		{
			// Other node kinds are handled entirely by the base rewriter.
			result = super.rewriteExpression(expr);
		}
		return result;
	}
	
	@Override
    protected TableSource rewriteSelect(TableSource stmt) throws Exception
    {
        // Stripping happens first, so the base rewrite works on the already stripped source.
        return super.rewriteSelect(stripQualifiers(stmt));
    }

    @Override
	protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition descriptor) throws Exception
    {    		
		if (!StringUtil.isEmpty(descriptor.sqlType))
		{
			int sqlType = AbstractDbDataAccess.getTypeCode(descriptor.sqlType);
			boolean unsigned = AbstractDbDataAccess.isUnsignedType(sqlType);
			
			// For date/time types the length is passed both as the length and as the origin id, with no scale,
			// and the scale is cleared.
			if (AbstractDbDataAccess.isDateTimeType(sqlType))
			{
				String[] items = this.qualifyNames(descriptor.sqlType,	
						descriptor.length,
						null, 
						descriptor.length, unsigned);
				
				// In this branch the third returned item, not the second, becomes the new length.
				descriptor.sqlType = items[0];				
				descriptor.length = items[2];
				descriptor.scale = "";
							
			}
			else
			{
				String[] items = this.qualifyNames(descriptor.sqlType,	
						descriptor.length,
						descriptor.length, 
						descriptor.scale, unsigned);
				
				descriptor.sqlType = items[0];
				descriptor.length = items[1];
				descriptor.scale = items[2];
			}
		}		
        return super.rewriteTopLevel(descriptor);
    }

	protected String[] qualifyNames(String paramName, String paramLength, String paramScale, 
			String paramOriginId, boolean unsigned) throws Exception
    {
		// Each numeric text is parsed with -1 given as the fallback value before the type lookup.
		int length = StringUtil.parseInt(paramLength, -1);
		int scale = StringUtil.parseInt(paramScale, -1);
		int originId = StringUtil.parseInt(paramOriginId, -1);
    	
        NativeDataType qualifiedType = this.qualifier.resolveDataType(paramName, length, scale, originId, unsigned);
        return this.qualifier.getTypeParams(qualifiedType, length, scale, originId);
    }
	
	private TableSource stripQualifiers(TableSource node)
    {
        if (node != null)
        {
            String schema = node.getSchema();
            String table = node.getTable();
            
            if (!keepSchema) schema = null;
            if (!keepCatalog) table = null;
        
            // A new node is built only when a qualifier actually changed (compared without regard
            // to case); otherwise the same node is returned. For example, with schema "dbo" and
            // keepSchema false, the schema becomes null and differs, so a copy is built that
            // carries over every other property.
            if (!StringUtil.equalsIgnoreCase(schema, node.getSchema()) || 
                !StringUtil.equalsIgnoreCase(table, node.getTable()))
            {   
                node = TableSource.builderOf(schema, table, node.getName())
                    .setAlias(node.getAlias())
                    .setFilter(node.getFilter())
                    .setParent(node.getParent())
                    .setNestedQuery(node.getNestedQuery())
                    .setValue(node.getValue())
                    .setAppliedFunction(node.getAppliedFunction())
                    .setCondition(node.getCondition())
                    .build();
            }
        }
        return node;
    }
}
