/*
 * SQL function for the JSON_* names listed here. In a SelectItem context its first argument is
 * parsed into a JsonParser kept in the context properties under a key built from the serialized
 * select item. The parser is reloaded only when the argument list's row count differs from the one
 * recorded at the last load, so calls at the same count reuse the parsed document.
 */
package SelveVik;

import java.util.Hashtable;

class JsonFunction extends SqlFunctionExpression {
	public static final String[] functionNames = new String[] { "JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX" };
	
	public JsonFunction(FunctionCallExpr node, String name, ExpressionResolver context,
			SqlExpression querySource, EvalContext caller) {
		super(node, context, name, querySource, caller);
	}
	
	@Override
	protected Object evaluateArgument(int index, ElementList arguments, FlagHolder context,
			boolean ignoreDistinct) throws Exception {
		// Only the first argument of a SelectItem context is treated as the JSON source; every other
		// argument is evaluated normally.
		if (index == 0 && context instanceof SelectItem) {
			JsonQueryState state = getOrCreateState((SelectItem) context);
			int recordCount = arguments.rowCount();
			// On a row count mismatch the JSON argument is evaluated again and the parser
			// reloaded; otherwise the existing parser is returned as is.
			if (!state.isFor(recordCount)) {
				String json = (String) super.evaluateArgument(index, arguments, context, ignoreDistinct);
				if (StringUtils.isEmpty(json)) {
					// An empty JSON string returns NULL_VALUE without updating the state, so the
					// next call with that row count evaluates the argument again.
					return StatusCode.NULL_VALUE;
				}
				state.configure(recordCount, json);
			}
			// The same JsonParser instance is returned on every call, so callers share its parser
			// position.
			return state.contextState;
		}
		return super.evaluateArgument(index, arguments, context, ignoreDistinct);
	}
	
	private JsonQueryState getOrCreateState(SelectItem currentQuery) throws Exception {
		Hashtable cache = getContext().getProperties();
		// Select items that serialize to the same SQL share one state entry in the context
		// properties.
		String queryKey = buildStateKey(currentQuery);
		JsonQueryState state;
		if (cache.containsKey(queryKey)) {
			state = (JsonQueryState) cache.get(queryKey);
		} else {
			state = new JsonQueryState();
			cache.put(queryKey, state);
		}
		return state;
	}
	
	private static String buildStateKey(SelectItem currentQuery) throws Exception {
		NamedColumn allRecordsColumn = new NamedColumn(currentQuery.getRecord(), currentQuery.getText());
		CloneableList properties = new CloneableList();
		properties.add(allRecordsColumn);
		DatabaseDriver dialect = DatabaseDriver.createDefault();
		String serializedQuery = dialect.getSqlFromXqbs(properties);
		return "JSONCoreFunc:QueryContextStateStoreKey:" + serializedQuery;
	}
	
	class JsonQueryState {
		private int position = -1;
		
		public JsonParser contextState;
		
		public void configure(int forLevel, String json) {
			// The parser is created once per state and reset on later loads, so the returned
			// instance stays the same.
			if (contextState == null) {
				contextState = new JsonParser(null);
			} else {
				contextState.reset();
			}
			
			contextState.setActive(true);
			contextState.config("CacheContent=False");
			contextState.config("FireEventsOnBrackets=True");
			contextState.config("StringProcessingOptions=1");
			contextState.writeAndFlush(json);
			// The row count is recorded only after the JSON has been written, so isFor matches
			// only a fully loaded state.
			position = forLevel;
		}
		
		public boolean isFor(int forLevel) {
			return position == forLevel;
		}
	}
}
