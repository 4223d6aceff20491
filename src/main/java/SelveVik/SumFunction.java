package SelveVik;

import java.util.List;
import java.sql.Types;

/**
 * Widens the SUM result type to avoid overflow. For example, the sum of a type -6 argument is type
 * 4, and types 4 and 5 become -5. Other types keep the argument's type.
 */
public final class SumFunction extends FunctionExpression
	{
		private Location result;

		/**
		 * Initializes a new instance of the {@link SumFunction} class.
		 */
		public SumFunction(FunctionCallExpr owner, List<ExpressionResolver> arguments)
			{
				super(owner, "SUM", arguments);
			}

		/**	 	 
		 * Resolves the return value of the function call.
		 * @param context The context in which to resolve the value.
		 * @return The location of the return value.
		 * @throws Exception
		 */
		@Override
		public Location resolve(EvalContext context) throws Exception
		{
			if (this.result == null)
			{
				Location location = super.resolve(context);
				int returnType = -1;

				switch (location.dataType)
				{
					case Types.TINYINT: 
						returnType = Types.INTEGER;
						break;
					case Types.INTEGER: 
					case Types.SMALLINT: 
						returnType = Types.BIGINT;
						break;
					case 5000: 
						returnType = 5002;
						break;
					case 5001: 
					case 5002: 
						returnType = 5003;
						break;
				}

				if (returnType == -1)
					this.result = location;
				else
				{
					int[] sizes = SchemaTypeUtils.columnSizesWithScale(context.getMetadataSource(), returnType, null, null, null, false);
					this.result = new Location(returnType, sizes[0], sizes[1], sizes[2]);
				}
			}

			return (this.result);
		}
	}
