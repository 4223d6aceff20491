/*
 * Resolves the result type of a CAST call from its arguments. Argument 1 names the target type,
 * and the optional arguments 2 and 3 give a size and a scale. The type name picks a numeric type
 * code and decides whether the size fills the length, the precision or the scale. The sizes are
 * then settled through the context's metadata source, and the Location is cached for later calls.
 * isEnabled turns the call off when its value argument is the literal "inf" or "-inf".
 */
package SelveVik;

import java.util.List;

public final class CastFunction extends FunctionExpression
{
    /**
     * Cached result type; null until the first resolve succeeds, after which resolve returns it
     * without evaluating the arguments again.
     */
    private Location result;

	/**
	 * Initializes a new instance of the {@link CastFunction} class.
	 */
	public CastFunction(FunctionCallExpr owner, List<ExpressionResolver> arguments)
		{
			super(owner, "CAST", arguments);
		}

	@Override
	public Location resolve(EvalContext context) throws Exception 
	{
		if (result == null)
		{
			/* Get the type arguments */
			int argCount = getArgumentCount();
			Object sizeArg = null;
			Object scaleArg = null;

			// With four or more arguments both size and scale are read, with exactly three only
			// the size. A two-argument CAST passes null for all sizes.
			if (argCount >= 4)
			{
				sizeArg = getArgument(2).evaluate(context, null);
				scaleArg = getArgument(3).evaluate(context, null);
			}
			else if (argCount >= 3)
				sizeArg = getArgument(2).evaluate(context, null);

			// With fewer than two arguments result stays null, which leads to the error thrown
			// below.
			if (argCount >= 2)
			{
				String type = (String)getArgument(1).evaluate(context, null);
				Object length = null;
				Object precision = null;
				Object scale = null;
				int dataType;

				if (StringUtil.equalsIgnoreCaseDefault(type, "varchar") || StringUtil.equalsIgnoreCaseDefault(type, "string") ||
					StringUtil.equalsIgnoreCaseDefault(type, "nvarchar") ||
					StringUtil.equalsIgnoreCaseDefault(type, "nchar") || StringUtil.equalsIgnoreCaseDefault(type, "char") ||
					StringUtil.equalsIgnoreCaseDefault(type, "text") || StringUtil.equalsIgnoreCaseDefault(type, "ntext"))
				{
					dataType = 12;
					length = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "tinyint"))
				{
					dataType = -6;
					precision = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "short") || StringUtil.equalsIgnoreCaseDefault(type, "smallint") || StringUtil.equalsIgnoreCaseDefault(type, "int16"))
				{
					dataType = 5;
					precision = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault("int", type) || StringUtil.equalsIgnoreCaseDefault("integer", type) || StringUtil.equalsIgnoreCaseDefault("int32", type))
				{
					dataType = 4;
					precision = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "long") || StringUtil.equalsIgnoreCaseDefault(type, "bigint") || StringUtil.equalsIgnoreCaseDefault(type, "int64"))
				{
					dataType = -5;
					precision = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "real"))
				{
					dataType = 6;
					precision = sizeArg;
					scale = scaleArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "double") || StringUtil.equalsIgnoreCaseDefault(type, "float"))
				{
					dataType = 8;
					precision = sizeArg;
					scale = scaleArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "decimal") || StringUtil.equalsIgnoreCaseDefault(type, "numeric") || StringUtil.equalsIgnoreCaseDefault(type, "number"))
				{
					dataType = 3;
					precision = sizeArg;
					scale = scaleArg;

					// A decimal with a precision but no scale gets scale 0. CAST(x, 'decimal', 10)
					// resolves with precision 10 and scale 0, while CAST(x, 'decimal') leaves both
					// null.
					if (precision != null && scale == null)
						scale = 0;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "bool") || StringUtil.equalsIgnoreCaseDefault(type, "boolean") || StringUtil.equalsIgnoreCaseDefault(type, "bit"))
				{
					dataType = 16;
				}
				else if (StringUtil.startsWith(StringUtil.toLowerCaseInvariant(type), "datetime", true) || StringUtil.equalsIgnoreCaseDefault(type, "timestamp"))
				{
					dataType = 93;
					scale = sizeArg;
				}
				else if (StringUtil.startsWith(StringUtil.toLowerCaseInvariant(type), "date", true))
				{
					dataType = 91;
					scale = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "time"))
				{
					dataType = 92;
					scale = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "guid") || StringUtil.equalsIgnoreCaseDefault(type, "uuid"))
				{
					dataType = 66647;
					length = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "binary"))
				{
					dataType = -2;
					length = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "varbinary"))
				{
					dataType = -3;
					length = sizeArg;
				}
				else if (StringUtil.equalsIgnoreCaseDefault(type, "longvarbinary"))
					throw ErrorBuilder.create(ErrorCategory.SQL, "{0} is not supported as a target type for CAST.", new Object[]{type});
				else
					throw ErrorBuilder.create(ErrorCategory.SQL, "Unknown datatype: {0}.", new Object[]{type});

				/* Resolve the sizes for the target type through the connection */
				ConnectionView connection2 = context.getMetadataSource();

				// A CacheConnectionBase builds the type through its operation factory. The type
				// code chosen above is kept, and only the column size, precision and scale come
				// from the factory's Location.
				if (connection2 instanceof CacheConnectionBase)
				{
					CacheConnectionBase cacheCtx = (CacheConnectionBase)connection2;
					Location location = cacheCtx.getOpFactory().createType(dataType, length, precision, scale);
					this.result = new Location(dataType, location.columnSize, location.precision, location.scale);
				}
				else
				{
					// Other metadata sources get the sizes as strings, with null kept as null. The
					// returned array is read as column size, precision and scale, in that order.
					int[] sizes = SchemaTypeUtils.columnSizesWithScale(connection2, dataType,
						length == null ? null : length.toString(), 
						precision == null ? null : precision.toString(), 
						scale == null ? null : scale.toString(), false);
					this.result = new Location(dataType, sizes[0], sizes[1], sizes[2]);
				}
			}

			if (this.result == null)
				throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid CASE expression.");
		}

		return this.result;
	}


	@Override
	public boolean isEnabled() throws Exception {
		// Only a literal first argument is inspected. It is evaluated with no context and cast to
		// String, and a case-insensitive match of "inf" or "-inf" disables the call before the
		// superclass is asked.
		if (getArgumentCount() >= 2 && getArgument(0) instanceof LiteralValue) {
			LiteralValue lt = (LiteralValue) getArgument(0);
			String s = (String) lt.evaluate(null, null);
			if (StringUtil.equalsIgnoreCase(s, "inf") || StringUtil.equalsIgnoreCase(s, "-inf")) return false;
		}
		return super.isEnabled();
	}

}
