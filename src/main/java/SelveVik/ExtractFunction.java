package SelveVik;

import java.util.Arrays;
import java.util.List;

/**
 * EXTRACT(part, source): DATEPART of one field, or for a compound part such as HOUR_SECOND the
 * fields packed into one number, two digits each and six for a trailing MICROSECOND (the same
 * values ExtractFunctionTranslator builds when it rewrites the call).
 */
public class ExtractFunction extends SqlFunction {
	private static final List<String> FIELDS = Arrays.asList("MICROSECOND", "SECOND", "MINUTE", "HOUR", "DAY",
			"WEEK", "MONTH", "QUARTER", "YEAR");
	// Compound parts that start and end in this run take every field in between.
	private static final List<String> TIME_RUN = Arrays.asList("DAY", "HOUR", "MINUTE", "SECOND", "MICROSECOND");
	private final DatePartFunction datePart = new DatePartFunction();

	public ExtractFunction() {
		super("EXTRACT", -5, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		String part = calendar.asString(args[0], "");
		if (part.indexOf('_') == -1) {
			return field(context, part, args[1], part);
		}
		String[] parts = part.split("_");
		if (parts.length != 2) {
			throw invalidPart(part);
		}
		int from = TIME_RUN.indexOf(parts[0]);
		int to = TIME_RUN.indexOf(parts[1]);
		List<String> fields = (from > -1 && from < to) ? TIME_RUN.subList(from, to + 1) : Arrays.asList(parts);
		long result = 0;
		for (String f : fields) {
			Object v = field(context, f, args[1], part);
			if (v == null) {
				return null;
			}
			result = result * ("MICROSECOND".equals(f) ? 1000000L : 100L) + ((Number) v).longValue();
		}
		return result;
	}

	private Object field(FunctionCallContext context, String field, Object source, String part) throws Exception {
		if (!FIELDS.contains(field)) {
			throw invalidPart(part);
		}
		return datePart.invoke(context, new Object[] { field, source });
	}

	private static Exception invalidPart(String part) {
		return SqlFunctionMessages.newException("Function", SqlFunctionMessages.localize(
				"The '{0}' value for parameter {1} in function '{2}' is invalid."), new Object[] { part, "part", "EXTRACT" });
	}
}
