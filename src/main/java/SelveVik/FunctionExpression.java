/*
 * Evaluates a function call inside a query expression. compile looks the routine up once and
 * caches it. evaluate either reads the already computed column from the current row, when the
 * routine runs server-side, or evaluates each argument into a reused array and invokes the routine
 * through a shared evaluator. Before that invocation, the evaluator's context is set to the
 * Location from resolve, which works out the result type once and caches it. isEnabled is false
 * when a known routine is not deterministic or any argument is null or disabled.
 */
package SelveVik;

import java.sql.Types;
import java.util.List;

/**
 * Represents a function that returns a value to use in the query.
 */
public class FunctionExpression
    extends AbstractDatabaseInfo
{
    private final String functionName;
    private final List<ExpressionResolver> arguments; // may be null
    /**
     * Set by compile on first use; while it is still null, isEnabled skips its determinism check.
     */
    private Routine function;
    /**
     * Created lazily by getEvaluator and shared by every evaluate call on this instance.
     */
    private FunctionCallContext evaluator;
    /**
     * Computed once by resolve and returned unchanged afterwards.
     */
    private Location metadata;
    protected final FunctionCallExpr column;
    //Object array for reuse to avoid continuously allocate memory
    protected final Object[] values;

    public FunctionExpression(
        FunctionCallExpr column,
        String functionName,
        List<ExpressionResolver> arguments)
    {
        this.column = column;
        this.functionName = functionName;
        this.arguments = arguments;
        this.function = null;
        // Sized to the argument count, or 0 for a null list; the evaluate loop is bounded by this
        // length, so a null list never reaches arguments.get.
        this.values = new Object[this.arguments == null ? 0 : this.arguments.size()];
        this.evaluator = null;
    }

    @Override
    public Object evaluate(EvalContext ctx, ResultRowCursor rs)
        throws Exception
    {
        Routine func = compile(ctx);

        if (func.isServerSide())
        {
            // The column is found from the call node, and its ordinal picks the value out of the
            // current row.
            ColumnDescriptor col = ctx.resolveColumn(this.column);
            if (col != null)
            {
                return rs.getObject(col.getOrdinal());
            }
            else
            {
                throw ErrorBuilder.create(ErrorCategory.SQL,
                    "Unable to find the '{0}' column in the ResultSet.",
                    new Object[] { this.column.getName() }
                );
            }
        }
        else
        {
            // Stays null unless the function is a SqlFunction, which turns off the
            // VARCHAR-to-TIMESTAMP conversion below.
            int[] sqlTypes = null;
            if (func instanceof SqlFunction)
            {
                SqlFunction bf = (SqlFunction)func;
                sqlTypes = bf.getMonitor();
            }

            for (int i = 0; i < this.values.length; i++)
            {
                ExpressionResolver arg = this.arguments.get(i);
                // A null argument entry yields a null value instead of failing.
                Object o = arg == null ? null : arg.evaluate(ctx, rs);
                // Only indexes covered by the monitor array are checked; with three arguments and
                // a two-entry array, the third value is passed through as evaluated.
                if (sqlTypes != null && (i < sqlTypes.length)
                    && ctx.isAcceptDateTimeString())
                {
                    if ((arg instanceof ColumnExpression)
                        && (arg.resolve(ctx).dataType == Types.VARCHAR)
                        && (sqlTypes[i] == Types.TIMESTAMP)
                        && (o instanceof String))
                    {
                        o = ctx.getConverter().convert(o, Types.TIMESTAMP, 0);
                    }
                }
                this.values[i] = o;
            }

            FunctionCallContext ev = getEvaluator(ctx);

            // The routine can read the resolved type from the evaluator's context, as
            // IsNullFunction does; the finally block clears it so the shared evaluator does not
            // carry it into a later call.
            ev.setContext(this.resolve(ctx));
            try
            {
                return func.invoke(ev, this.values);
            }
            finally
            {
                ev.setContext((Location)null);
            }
        }
    }

    @Override
    public Location resolve(EvalContext ctx)
        throws Exception
    {
        if (this.metadata == null)
        {
            ConnectionView meta = ctx.getMetadataSource();
            Routine func = compile(ctx);
            // values holds the arguments from the last evaluate, or all nulls before the first
            // one; the returned code later becomes the data type of the fallback Location.
            int argCount = func.getResultType(this.values);
            if (-99 == argCount)
            {
                //If the function's value is depend on the return value of the column
                //Then get the return value of the column
                if (func.isServerSide())
                {
                    ColumnDescriptor cl = ctx.resolveColumn(this.column);
                    if (cl != null)
                    {
                        this.metadata = new Location(cl.getDataType(),
                                                            cl.getColumnSize(),
                                                            cl.getPrecision(),
                                                            cl.getScale());
                    }
                }

                //Otherwise take the type of the first argument whose type is known
                if (this.metadata == null
                     && func.isAggregate() && this.arguments != null)
                {
                    for (int i = 0; i < this.arguments.size(); i++)
                    {
                        Location loc = this.arguments.get(i).resolve(ctx);
                        if (-99 != loc.dataType)
                        {
                            this.metadata = loc;
                            break;
                        }
                    }
                }
            }

            if (this.metadata == null)
            {
                // Reached when the special code was not returned or neither branch found a type;
                // sizes supplies column size, precision and scale in Location's constructor order.
                int[] sizes = SchemaTypeUtils.columnSizesWithScale(meta,
                                        argCount, null, null, null, false);
                this.metadata = new Location(argCount, sizes[0], sizes[1], sizes[2]);
            }
        }

        return this.metadata;
    }

    @Override
    public Routine compile(EvalContext ctx)
        throws Exception
    {
        if (this.function == null)
        {
            this.function = ctx.resolveFunction(this.column);

            // A failed lookup is not cached, so the next call tries again.
            if (this.function == null)
            {
                throw ErrorBuilder.create(ErrorCategory.SQL,
                    "The function '{0}' is not supported.",
                    new Object[] {this.functionName}
                );
            }
        }

        return this.function;
    }

    @Override
    public boolean isEnabled()
        throws Exception
    {
        // Before compile has run the routine is unknown, and only the arguments decide.
        if ((this.function != null) && !this.function.isDeterministic())
        {
            return false;
        }

        boolean enabled = true;
        // A null argument list has no arguments to check, as with getArgumentCount, which
        // returns 0.
        if (this.arguments != null)
        for (ExpressionResolver arg : this.arguments)
        {
            // A single null or disabled argument disables the whole call.
            if ((arg == null) || !arg.isEnabled())
            {
                enabled = false;
                break;
            }
        }

        return enabled;
    }

    protected int getArgumentCount()
    {
        if (this.arguments != null)
        {
            return this.arguments.size();
        }
        else
        {
            return 0;
        }
    }

    protected ExpressionResolver getArgument(int i)
    {
        // Needs a non-null argument list and an index below getArgumentCount; otherwise the access
        // throws.
        return this.arguments.get(i);
    }

    protected FunctionCallContext getEvaluator(EvalContext ctx)
    {
        if (this.evaluator == null)
        {
            // The metadata source must be a DatabaseMetaDataImpl, or the cast throws
            // ClassCastException.
            this.evaluator = new QueryEngineSettings((DatabaseMetaDataImpl)ctx.getMetadataSource());
        }

        return this.evaluator;
    }
}
