/*
 * Describes the target database to the SQL layer: driver class, bracket quoting, capabilities,
 * type mapping and value conversion. Booleans are sent as 1 or 0, and date or timestamp values
 * outside the range fixed in the static block are nulled or rejected. renderSql normalizes SELECT
 * trees and runs SqlRewriter over them before buildSelectSql turns the statement into text,
 * emulating paged selects with ROW_NUMBER. buildUpsertSql produces a MERGE keyed on chosen
 * columns.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

class SqlServerDialect extends SqlValue {
	/**
	 * Shared type-mapping visitor; getTypeMapping returns it and renderSql hands it to
	 * buildSelectSql.
	 */
	private static final SqlNodeVisitor TYPE_SYSTEM=new NativeSqlServerDialect();
	/**
	 * Bounds for convertValue, parsed in the JVM default time zone; a value equal to a bound is
	 * accepted, since only after and before are tested.
	 */
	public static Timestamp MAX_TIMESTAMP;
	public static Timestamp MIN_TIMESTAMP;

	static {
		try {
			SimpleDateFormat	sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			MAX_TIMESTAMP=new Timestamp(sdf.parse("9999/12/31 23:59:59").getTime());
			MIN_TIMESTAMP=new Timestamp(sdf.parse("1753/1/1 00:00:00").getTime());
		} catch (Exception ignore){}
	}

	public SqlServerDialect(){
	}

	@Override
	public SqlNodeVisitor getTypeMapping(){
		return TYPE_SYSTEM;
	}

	@Override
	public String getDriverClassName(){
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public boolean supportsSequences(){
		return false;
	}
	
	@Override
	public boolean supportsCatalogs(){
		return true;
	}
	
	@Override
	public boolean supportsLimitOffset(){
		return false;
	}
	
	/**
	 * Pattern for String.format in quoteIdentifier; %s receives the escaped name.
	 */
	@Override
	public String getQuoteFormat(){
		return "[%s]";
	}

	@Override
	public SqlValue createDialect(){
		return new SqlServerDialect();
	}

	/**
	 * BOOLEAN maps to INTEGER, matching convertValue, which turns a Boolean into 1 or 0; other
	 * types pass through.
	 */
	@Override
	public int mapSqlType(int result){
		switch(result){
			case Types.BOOLEAN:{
				return Types.INTEGER;
			}
			default:{
				return result;
			}
		}
	}

	@Override
	public Object convertValue(Object o,int sqlType) throws SQLException{
		Object result=o;
		
		switch(sqlType){
			case Types.BOOLEAN:{
				// Only Boolean objects are converted; any other value under BOOLEAN passes as-is.
				if (o instanceof Boolean){
					result=(((Boolean)o).booleanValue() ? 1 : 0);
				}
				break;
			}
			case Types.DATE:
			case Types.TIMESTAMP:{
				if (o instanceof Timestamp){
					Timestamp date=(Timestamp)o;
					// Example: a timestamp one second past MAX_TIMESTAMP is out of range; with
					// nullOnInvalidValue it becomes null, otherwise the exception names the value.
					if ((date.after(MAX_TIMESTAMP)) || (date.before(MIN_TIMESTAMP))){
						if (nullOnInvalidValue()){
							result=null;
							break;
						}
						throw new SqlAnywhereException(JdbcMessages.format("Value [{0}] does not fall within the expected range,",o.toString()));
					}
				}
				break;
			}
		}
		
		return result;
	}

	@Override
	public String renderSql(SqlStatement statement) throws Exception{
		// Only SELECT trees are touched; normalization with PredictTrue runs first, so SqlRewriter
		// walks the normalized tree.
		if ((statement.getTree() != null) && (statement.getTree() instanceof SelectQuery)){
			OptionMap	options=new OptionMap();
			options.withOption(OptionKey.PredictTrue,Boolean.valueOf(true));
			statement.applyNormalization(options.toSnapshot(),null);
	
			new SqlRewriter(this).walkStatement(statement);
		}
		
		return buildSelectSql(statement,getDialectKind(),getTypeMapping());
	}

	static String buildSelectSql(SqlStatement statement,DatabaseInfo dialect,SqlNodeVisitor driver) throws Exception{
		BoundedRowSet		select=statement.asSelect();
		DatabaseDriver		dbVisitor=DatabaseDriver.create(driver);
		dbVisitor.setOptions(dialect);

		// Paging applies only when both indexes are positive; the ROW_NUMBER window is ordered by
		// the sort entries, so an empty sort list raises error 403.
		if ((select != null) && (select.getUpperIndex() > 0) && (select.getLowerIndex() > 0)){
			if (select.getRows().size() <= 0) throw ErrorMessages.createException(403);
			
			String				where="";
			int					start=select.getLowerIndex();
			int					end=select.getUpperIndex();
			
			select.setUpperBound(new NamedValueRef(ValueType.NUMBER,""+(select.getUpperIndex() + start)));
			select.setUpperBound(new NamedValueRef(ValueType.NUMBER,""+end));

			// The fallback condition becomes the inner WHERE; none is added when it renders empty.
			if (!StringUtil.isEmpty(dbVisitor.getConditionSql(select.getFallback()))){
				where=" WHERE " + dbVisitor.getConditionSql(select.getFallback());
			}

			// Example: lower index 10 and upper index 5 keep RowNum 11 to 15, five rows after
			// skipping ten; the outer ORDER BY RowNum keeps the window order.
			return "SELECT * FROM (SELECT ROW_NUMBER() OVER ("+buildOrderBy(select,dialect)+") AS RowNum, "+
										dbVisitor.getSqlFromXqbs(select.getColumns())+" FROM "+select.getRoot().getName()+
										where+") AS RowConstrainedResult WHERE RowNum >= "+(start + 1)+" AND RowNum < "+(end + start + 1)+" ORDER BY RowNum";
		}else{
			// Without paging the whole tree is rendered by the visitor.
			return dbVisitor.toSql(statement.getTree());
		}
	}
	
	/**
	 * Each sort entry is quoted by the dialect and its alias picks the direction, Asc giving ASC
	 * and anything else DESC; entries a Asc and b Desc give "ORDER BY [a] ASC ,[b] DESC ".
	 */
	private static String buildOrderBy(BoundedRowSet select,DatabaseInfo dialect){
		String 	orderBy="ORDER BY ";
	
		for(int i=0;i < select.getRows().size();i++){
			String separator=",";
			ResultColumn	arc=select.getRows().get(i);
			String			fieldName=dialect.quoteIdentifier(arc.getName());
			boolean			orderType=(arc.getAlias() == SortOrder.Asc);
			
			if (i==0) separator="";
			orderBy+=(separator+fieldName+((orderType)?(" ASC "):(" DESC ")));
		}
		
		return orderBy;
	}
	
	@Override
	public String buildUpsertSql(String tableName,String tempTable,List<String> creationList,int[] keyIndexes) throws Exception{
		StringBuilder		key=new StringBuilder();
		StringBuilder		valArgs=new StringBuilder();
		StringBuilder		keyArgs=new StringBuilder();
		StringBuilder		columns=new StringBuilder();

		// One pass builds four lists: all column names, B-side values for INSERT, key equalities
		// joined by AND for ON, and non-key assignments for UPDATE SET, each name passed through
		// quoteName.
		for(int i=0;i < creationList.size();i++){
			String	columnName=creationList.get(i);

			if (columns.length() > 0) columns.append(",");
			columns.append(quoteName(columnName));

			boolean key1=false;
			// A column is a key when its index appears in keyIndexes; an index listed twice adds
			// its equality twice.
			for(int j=0;j < keyIndexes.length;j++){
				if (keyIndexes[j]==i){
					key1=true;
					if (key.length() > 0) key.append(" AND ");
					key.append("A.").append(quoteName(columnName)).append("=B.").append(quoteName(columnName));
				}
			}
			if (!key1){
				if (keyArgs.length() > 0) keyArgs.append(",");
				keyArgs.append("A.").append(quoteName(columnName)).append("=B.").append(quoteName(columnName));
			}
			if (valArgs.length() > 0) valArgs.append(",");
			valArgs.append("B.").append(quoteName(columnName));
		}
		
		// Example, names shown before quoting: columns id and name with keyIndexes {0} on t and
		// tmp give MERGE t AS A USING tmp AS B ON (A.id=B.id) WHEN MATCHED THEN UPDATE SET
		// A.name=B.name WHEN NOT MATCHED THEN INSERT (id,name) VALUES (B.id,B.name);
		return "MERGE "+tableName+" AS A USING "+tempTable+" AS B ON ("+key.toString()+")"+
				// No UPDATE clause if all columns are keys.
				(keyArgs.length() > 0 ? " WHEN MATCHED THEN UPDATE SET "+keyArgs.toString() : "")+
					" WHEN NOT MATCHED THEN INSERT ("+columns.toString()+") VALUES ("+valArgs.toString()+");";
	}

	@Override
	public String getVersion() throws Exception{
		return "10.0.0";
	}

	@Override
	public String quoteIdentifier(String name){
		// Escape the ] with another ] when required.
		if ((!StringUtil.isEmpty(name)) && (name.indexOf(']') != -1)){
			name=StringUtil.replace(name,"]","]]");
		}
		
		// Example: a]b becomes [a]]b].
		return String.format(getQuoteFormat(),name);
	}
	
	// Rewrites SEARCH calls to CONTAINS, swaps CHARINDEX arguments and converts boolean literals.
	class SqlRewriter extends StatementRewriter {
		/**
		 * Supplies mapSqlType and convertValue for rewriting boolean literals in rewriteOperand.
		 */
		private SqlValue dialect;
		
		public SqlRewriter(SqlValue dialect1){
			dialect=dialect1;
		}

		@Override
		protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception{
			if (expression instanceof FunctionCallExpr){
				FunctionCallExpr	call=(FunctionCallExpr)expression;
				if (StringUtil.equalsIgnoreCaseDefault(call.getName(),"charindex")){
					// Swap the first two arguments of CHARINDEX.
					CloneableList<AbstractNode>	operands=call.getArguments();
					// Needs at least two arguments; with fewer, get(1) throws.
					AbstractNode left=operands.get(0);
					operands.set(0,operands.get(1));
					operands.set(1,left);
					return new FunctionCallExpr(call.getName(),call.getNamespace(),operands);
				}
			}

			// Other expressions are returned as-is, without passing through the base rewriter.
			return expression;
		}
		
		@Override
		protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception{
			AbstractUpdateCommand replaced=null;
			if (condition instanceof ComparisonCondition){
				replaced=rewriteComparison((ComparisonCondition)condition);
			}
			
			// A null or identical result means nothing was rewritten, so the base rewriter handles
			// the condition.
			if ((replaced == null) || (replaced == condition)){
				return super.rewriteCondition(condition);
			}
			
			return replaced;
		}
		
		@Override
		protected AbstractNode rewriteOperand(AbstractNode node) throws Exception{
			if (node instanceof NamedValueRef){
				NamedValueRef	valueRef=(NamedValueRef)node;
				// Only unlabeled literal values are changed, and only booleans whose mapped type
				// is INTEGER; TRUE becomes the integer literal 1.
				if ((valueRef.hasValue()) && (!valueRef.hasLabel())){
					Object value=null;
					TypedValue valueObj=valueRef.getValue();
					int jdbcType=TypeCodes.toJdbcType(valueObj.getSqlType());
					int type=dialect.mapSqlType(jdbcType);

					if (type == TypeCodes.toJdbcType(Types.INTEGER)){
						if (valueObj.getSqlType()== Types.BOOLEAN){
							Boolean b=valueObj.asBoolean(false);
							value=dialect.convertValue(b,jdbcType);
							return new NamedValueRef(new TypedValue(type,value,null));
						}
					}
				}
			}
			
			return super.rewriteOperand(node);
		}
		
		/**
		 * Produces CONTAINS for a search call, keeping the namespace only when the call is
		 * required; any other function gives null so callers can tell nothing was rewritten.
		 */
		private FunctionCallExpr rewriteSearch(FunctionCallExpr call){
			if (StringUtil.equalsIgnoreCaseDefault(call.getName(),"search")){
				if (call.isRequired()){
					return new FunctionCallExpr("CONTAINS",call.getNamespace(),mergeLeadingArguments(call.getArguments()),call.getExtraOptions());
				}
				return new FunctionCallExpr("CONTAINS",mergeLeadingArguments(call.getArguments()),call.getExtraOptions());
			}

			return null;
		}
		
		/**
		 * With three or more arguments, all but the last are grouped into one NodeSequence, so (a,
		 * b, text) becomes ((a, b), text); null or up to two arguments pass through.
		 */
		private CloneableList<AbstractNode> mergeLeadingArguments(CloneableList<AbstractNode> arguments){
			if ((arguments == null) || (arguments.size() <= 2)) return arguments;

			int lastIndex=arguments.size();
			AbstractNode[] values=new AbstractNode[lastIndex-1];
			for(int i=0;i < lastIndex-1;i++){
				values[i]=arguments.get(i);
			}
			
			final CloneableList<AbstractNode> newArguments=new CloneableList<>();
			newArguments.add(new NodeSequence(values));
			newArguments.add(arguments.get(lastIndex-1));
			return newArguments;
		}
		
		/**
		 * A search call may sit on either side; each side that is one is rewritten, and when the
		 * other side is a boolean literal the quantifier becomes PREDICT TRUE and a false literal
		 * marks the result for wrapping.
		 */
		private AbstractUpdateCommand rewriteComparison(ComparisonCondition condition) throws Exception{
			ComparisonCondition	copy=condition;
			// The names are crossed: modifiedLeft starts as the right operand and modifiedRight as
			// the left, and the replacements below put each back on its original side.
			AbstractNode	modifiedLeft=condition.getRight();
			AbstractNode	modifiedRight=condition.getLeft();
			ComparisonCondition	replacement=null;
			boolean			validReplacement=false;
			boolean			validReplacement2=false;
			boolean			toggleTermination=false;
			String			operator=copy.getQuantifier();

			if (modifiedLeft instanceof FunctionCallExpr){
				modifiedLeft=rewriteSearch((FunctionCallExpr)modifiedLeft);
				validReplacement=(modifiedLeft != null);
				
				if (validReplacement){
					if (modifiedRight instanceof NamedValueRef){
						TypedValue value=modifiedRight.getValue();
						if (value.getValueType()==ValueType.BOOLEAN){
							operator="PREDICT TRUE";
							toggleTermination=!value.asBoolean(false);
						}
					}
				}
			}

			if (modifiedRight instanceof FunctionCallExpr){
				modifiedRight=rewriteSearch((FunctionCallExpr)modifiedRight);
				validReplacement2=(modifiedRight != null);

				if (validReplacement2){
					if (modifiedLeft instanceof NamedValueRef){
						TypedValue value=modifiedLeft.getValue();
						if (value.getValueType()==ValueType.BOOLEAN){
							operator="PREDICT TRUE";
							toggleTermination=!value.asBoolean(false);
						}
					}
				}
			}

			if ((validReplacement) && (validReplacement2)){
				replacement=new ComparisonCondition(modifiedRight,copy.getOperator(),operator,modifiedLeft,copy.getFlag());
			}else if (validReplacement){
				replacement=new ComparisonCondition(condition.getLeft(),copy.getOperator(),operator,modifiedLeft,copy.getFlag());
			}else if (validReplacement2){
				replacement=new ComparisonCondition(modifiedRight,copy.getOperator(),operator,condition.getRight(),copy.getFlag());
			}

			// Example: search(col,'x') = false becomes a PREDICT TRUE comparison on CONTAINS
			// inside a BooleanExpressionWrapper, while = true gives the same comparison unwrapped.
			if (toggleTermination){
				if (replacement != null){
					return new BooleanExpressionWrapper(replacement);
				}else{
					return new BooleanExpressionWrapper(condition);
				}
			}else{
				if (replacement != null) return replacement;
				return condition;
			}
		}
	}
}
