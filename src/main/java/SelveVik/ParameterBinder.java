package SelveVik;

/**
 * Puts parameter values into the parameter references of a statement, as the statement layer does
 * before a query goes down the connection chain (BaseStatement.bindVariables).
 */
final class ParameterBinder {

	private ParameterBinder() {
	}

	/**
	 * Gives each labelled parameter reference of the statement the value of the parameter of the
	 * same name (a leading '@' ignored), typed by the parameter's SQL type; dates are read with the
	 * given format. A reference with no such parameter keeps its value: the statement layer has
	 * already refused or allowed it. Returns whether any value was set.
	 */
	static boolean bind(SqlStatement query, SqlParameterList parameters, DateFormatSpec dateFormat) {
		if (query == null || query.getTree() == null || parameters == null) {
			return false;
		}
		CloneableList<NamedValueRef> filters = query.getTree().getFilters();
		if (filters == null) {
			return false;
		}
		boolean bound = false;
		for (NamedValueRef vref : filters) {
			if (!vref.hasLabel()) {
				continue;
			}
			SqlParameter param = ConnectionStringParser.findParameter(parameters, vref.getLabel());
			if (param != null) {
				vref.setValue(new TypedValue(param.getSqlType(), param.getValue(), dateFormat));
				bound = true;
			}
		}
		return bound;
	}
}
