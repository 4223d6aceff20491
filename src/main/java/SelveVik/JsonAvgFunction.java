package SelveVik;

import java.util.Vector;

/**
 * JSON_AVG: the average of the numeric values that JSON_SUM would add up, over the values that
 * JSON_COUNT would count.
 */
public class JsonAvgFunction extends SqlFunction {
	public JsonAvgFunction() {
		super("JSON_AVG", 8, 1, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		JsonParser data = null;

		checkArgCount(args);

		String[] strColl = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// Only the first argument may be a JSON source; its slot in strColl stays null.
			if (i == 0 && args[i] instanceof JsonParser) {
				data = (JsonParser) args[i];
				continue;
			}
			strColl[i] = calendar.asString(args[i], (String) null);
		}

		if (data != null) {
			String path = JsonCountFunction.normalizePath(strColl.length > 1 ? strColl[1] : "$[x]");
			try {
				int count = JsonCountFunction.countMatches(data, path);
				if (count == 0)
					return null;
				return Double.valueOf(JsonSumFunction.sumValues(data, path) / count);
			} catch (Exception e) {
				// Read failures are logged where possible and give null, as for JSON_SUM.
				ConnectionView bindings = context.getBindings();
				if (bindings != null) {
					ConnectionLogger options = bindings.getConnectionLogger();
					if (options != null) {
						options.logMessage(3, Messages.FUNC_ERRMSG, "{0}: {1}", "JSON_AVG", CodedException.messageOf(e));
					}
				}
				return null;
			}
		}

		double sum = 0;
		int count = 0;
		Vector<String> values = JsonSumFunction.collectValues(strColl);
		for (String value : values) {
			if (StringUtil.isEmpty(value))
				continue;
			try {
				sum += StringUtil.parseDouble(value, 0.0);
			} catch (Exception e) {
				throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The value {0} is not a numeric.", new Object[] { value }), new Object[0]);
			}
			count++;
		}
		// No values gives null rather than a division by zero.
		return count == 0 ? null : Double.valueOf(sum / count);
	}
}
