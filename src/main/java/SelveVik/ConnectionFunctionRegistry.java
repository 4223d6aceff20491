/*
 * Resolves SQL function names to Routine objects for a connection, asking a parent ResultReader
 * from the connection's services first, then a static builtin map shared by all instances, a
 * lazily built per-instance map of server-side functions, and optional local and extra maps.
 * lookupFunction chooses maps from a limit (1 builtin, 2 server-side, 0 both, ordered by a
 * precedence string) before falling back to local, then extra functions. resolveFunction and its
 * helpers decide whether a call must run on the server from its routine, the query's headers, its
 * column arguments and nested calls. Constructors do not call init; it must run before lookups.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public final class ConnectionFunctionRegistry implements ResultReader
{

	public ConnectionFunctionRegistry(ConnectionContext config)
	{
		this(config, null);
	}

	/**
	 * When registry is given, its local and extra maps are shared by reference, so later additions
	 * through an existing map are seen by both registries; a map that is still null here is
	 * created separately by each registry on first use.
	 */
	public ConnectionFunctionRegistry(ConnectionContext config, ConnectionFunctionRegistry registry)
	{
		this.config = config;

		if (registry != null)
		{
			this.extraFunctions = registry.extraFunctions;
			this.localFunctions = registry.localFunctions;
		}
	}

	/**
	 * Must run before lookups: without it no parent is consulted and defaultPrecedence stays null.
	 * The precedence falls back to WithoutPrecedence when the property is absent.
	 */
	public void init()
	{
		parent = (ResultReader)config.getService(ResultReader.class);
		defaultPrecedence = config.getString(DriverProperty.SourceResolvesFunctions, "WithoutPrecedence");
		separateParams = config.getBoolean(DriverProperty.SupportServerFuncWithSeparateParams, false);
	}

	/**
	 * Fills the static builtin map from FunctionRegistry and puts five SQL routines on top,
	 * replacing any entries already stored under those keys; the static initializer calls this
	 * once.
	 */
	public static void registerBuiltins()
	{
		builtinFunctions = FunctionRegistry.getFunctions();
		builtinFunctions.put("CASE", new CaseFunction());
		builtinFunctions.put("CAST", new CastSqlFunction());
		builtinFunctions.put("ISNULL", new IsNullFunction());
		builtinFunctions.put("SCOPE_IDENTITY", new ScopeIdentityFunction());
		builtinFunctions.put("SYSTEM_VARIABLE", new BuiltinSystemVariableFunction());
	}

	/**
	 * Builds a sibling registry bound to another query scope: init runs again, the local and extra
	 * maps are shared by reference and the extension flag is copied, but serverFunctions stays
	 * null so the copy builds its own server map on first use.
	 */
	public ConnectionFunctionRegistry copyWithScope(ResultNode scope)
	{
		ConnectionFunctionRegistry registry = new ConnectionFunctionRegistry(this.config);
		registry.init();

		registry.localFunctions = this.localFunctions;
		registry.extraFunctions = this.extraFunctions;
		registry.allowExtension = this.allowExtension;
		registry.scope = scope;

		return registry;
	}

	/**
	 * Registers a function for every registry in the process under its upper-cased name; a null
	 * function or empty name is ignored, and a non-server function replaces any builtin of the
	 * same name.
	 */
	public static void addGlobalFunction(Routine func)
	{
		String name = func == null ? null : func.getName();
		if (StringUtil.isEmpty(name))
			return;

		name = name.toUpperCase();

		// Server-side functions go to the aggregate list; they join a server table
		// only when that table is first built.
		if (func.isServerSide())
		{
			if (aggregateFunctions == null)
				aggregateFunctions = new ArrayList<Routine>();

			aggregateFunctions.add(func);
		}
		else
		{
			builtinFunctions.put(name, func);
		}
	}

	/**
	 * Adds a function seen only by this registry and any registry sharing its local map, keyed by
	 * upper-cased name so lookups ignore case; a duplicate name replaces the earlier entry, and
	 * null or unnamed functions are ignored.
	 */
	public void addLocalFunction(Routine func)
	{
		String name = func == null ? null : func.getName();
		if (StringUtil.isEmpty(name))
			return;

		name = name.toUpperCase();

		if (localFunctions == null)
			localFunctions = new Hashtable<String, Routine>();

		localFunctions.put(name, func);
	}

	public void setAllowExtension(boolean value)
	{
		this.allowExtension = value;
	}

	/**
	 * Returns the first match along this path: the parent resolver, then the maps chosen by limit,
	 * then local functions, then extra ones if allowed. A null precedence means the configured
	 * default. For example, with limit 0 and precedence Disable, a name found only in the server
	 * map is not returned by the limit block and can come only from the local or extra maps.
	 */
	@Override
	public Routine lookupFunction(String name, int limit, String precedence) 
	{
		if (precedence == null)
			precedence = defaultPrecedence;

		Routine result = null;
	
		if (this.parent != null)
		{
			// Errors from the parent are swallowed so a failing parent falls through to this
			// registry's own maps.
			try
			{
				result = this.parent.lookupFunction(name, limit, precedence);
				if (result != null)
					return result;
			}
			catch (Exception e)
			{
			}

		}
		
		// Keys in this map are upper-cased, hence the upper-cased key used for every map below.
		Hashtable dict = getServerFunctions();
		String key = name.toUpperCase();

		// Limit 1 looks only at builtins.
		if (limit == 1)
		{
			if (builtinFunctions.containsKey(key))
				return builtinFunctions.get(key);
		}
		else if (limit == 2)
		{
			// Limit 2 looks at server functions; under FullFunction any unknown name becomes a
			// stub, and under UnregisteredFunction so does any name that is not a builtin.
			if (dict.containsKey(key))
				return (Routine)dict.get(key);

			if (StringUtil.equalsIgnoreCase("FullFunction", precedence))
				return createFunction(name);

			if (StringUtil.equalsIgnoreCase("UnregisteredFunction", precedence)
				&& !builtinFunctions.containsKey(key))
				return createFunction(name);
		}
		else if (limit == 0)
		{
			// Limit 0 searches builtins then server functions under WithoutPrecedence, builtins
			// only under Disable, and server functions first under any other precedence string.
			if (StringUtil.equalsIgnoreCase("WithoutPrecedence", precedence))
			{
				if (builtinFunctions.containsKey(key))
					return builtinFunctions.get(key);

				if (dict.containsKey(key))
					return (Routine)dict.get(key);
			}
			else if (StringUtil.equalsIgnoreCase("Disable", precedence))
			{
				if (builtinFunctions.containsKey(key))
					return builtinFunctions.get(key);
			}
			else 
			{	
				if (dict.containsKey(key))
						return (Routine)dict.get(key);

				if (builtinFunctions.containsKey(key))
					return builtinFunctions.get(key);
			}
		}

		// Reached only when every earlier step found nothing; a local entry wins over an extra one
		// with the same name.
		if (localFunctions != null && localFunctions.containsKey(key))
			result = localFunctions.get(key);

		if (result == null && allowExtension
			&& extraFunctions != null && extraFunctions.containsKey(key))
			result = extraFunctions.get(key);

		// A local or extra match found under limit 1 is dropped when it is server-side, so null
		// comes back.
		if (result != null)
		{
			if (limit == 1)
			{
				if (result.isServerSide())
					return null;
			}
			else if (limit == 2)
			{
				if (!result.isServerSide())
					return result;
			}
		}

		return result;
	}

	/**
	 * Lets the parent resolve the call first (unlike lookupFunction, a parent exception propagates
	 * here); otherwise resolves against this registry's scope with the default precedence,
	 * creating a query evaluator only for unbounded calls so requiresAggregate can inspect the
	 * scope's headers.
	 */
	@Override
	public Routine resolveCall(FunctionCallExpr call, boolean bounded) throws Exception
	{
		if (this.parent != null)
		{
			Routine result = this.parent.resolveCall(call, bounded);
			if (result != null)
				return result;
		}

		QueryVisitor2 parser = null;

		if (!bounded)
			parser = this.config.createQueryEvaluator();

		return resolveFunction(this, parser, scope, call, defaultPrecedence);
	}

	/**
	 * Refuses any name that lookupFunction with limit 0 and the default precedence already
	 * resolves; since that lookup also reads the extra map when extension is allowed, adding the
	 * same name twice, in any letter case, throws.
	 */
	public void addExtraFunction(Routine func) throws Exception
	{
		String name = func == null ? null : func.getName();
		if (StringUtil.isEmpty(name))
			return;

		String key = name.toUpperCase();

		if (lookupFunction(name, 0, defaultPrecedence) != null)
			throw ErrorBuilder.create(ErrorCategory.SQL, "The function '{0}' already exists.", new Object[]{name});
	
		if (extraFunctions == null)
				extraFunctions = new Hashtable<String, Routine>();

		extraFunctions.put(key, func);
	}

	/**
	 * Built once per registry: configured ServerSideFunctions names become stubs from
	 * createFunction, the first occurrence of a repeated name being kept, and then each non-null,
	 * named global aggregate function is added, replacing a stub of the same name. Later
	 * configuration changes are not seen once the map exists.
	 */
	public Hashtable<String, Routine> getServerFunctions()
	{
		if (serverFunctions == null)
		{
			serverFunctions = new Hashtable<String, Routine>();

			String[] names = this.config.getStringArray(DriverProperty.ServerSideFunctions, (String[])null);
			String name;
			int i;

			for (i = 0; names != null && i < names.length; i++)
			{
				name = names[i].toUpperCase();
				if (!serverFunctions.containsKey(name))
					serverFunctions.put(name, createFunction(name));
			}

			if (aggregateFunctions != null)
			{
				for (i = 0; i < aggregateFunctions.size(); i++)
				{
					Routine func = aggregateFunctions.get(i);
					if (func != null)
					{
						name = func.getName();
						if (!StringUtil.isEmpty(name))
						{
							serverFunctions.put(name.toUpperCase(), func);
						}
					}
				}
			}
		}

		return serverFunctions;
	}

	public boolean supportsSeparateParams()
	{
		return separateParams;
	}

	/**
	 * Chooses a routine for a call. noTable is true with no scope, no root table, or a blank or
	 * dummy root name. Disable builds a fresh builtin instance; FullFunction looks up server
	 * functions and falls back to a stub, but only with a table or with no-table queries enabled;
	 * otherwise requiresAggregate picks limit 2 or 1, and UnregisteredFunction, under the same
	 * table condition, turns a miss into a generic stub. For example, FullFunction with noTable
	 * and SupportNoTableQuery false takes the last branch.
	 */
	public static Routine resolveFunction(ConnectionFunctionRegistry functionRegistry, 
		QueryVisitor2 queryVisitor, ResultNode queryOrStatement, 
		FunctionCallExpr call, String precedence) throws Exception
	{
		String name = call.getName();

		boolean enableNoTable = functionRegistry.config.getBoolean(
			DriverProperty.SupportNoTableQuery, false);
		boolean noTable = queryOrStatement == null 
			|| queryOrStatement.getRoot() == null 
			|| SqlTypes.isBlankOrDummy(queryOrStatement.getRoot().getName());

		Routine result = null;

		if (precedence != null && precedence.equalsIgnoreCase("Disable"))
		{
			result = ConnectionFunctionRegistry.createBuiltin(
				functionRegistry, name, noTable);
		}
		else if (precedence != null && precedence.equalsIgnoreCase("FullFunction")
			&& (!noTable || enableNoTable))
		{
			// A failing server lookup is ignored so the stub below is used instead.
			try
			{
				result = functionRegistry.lookupFunction(name, 2, null);
			}
			catch (Exception e)
			{
			}

			if (result == null)
				result = createFunction(name);
		}
		else
		{
			if (requiresAggregate(functionRegistry, queryVisitor, queryOrStatement, call))
				result = functionRegistry.lookupFunction(name, 2, null);
			else
				result = functionRegistry.lookupFunction(name, 1, null);

			if (result == null && precedence != null && precedence.equalsIgnoreCase("UnregisteredFunction")
				&& (!noTable || enableNoTable))
			{
				result = new StubFunction(name.toUpperCase(), 
					-99, 0, 1000);
			}
		}

		return result;
	}

	/**
	 * Decides whether a call must be sent to the server. A known client function gives false and a
	 * known server aggregate true; a call found among the scope's headers, a call whose column
	 * arguments hasAggregateArgument flags, or a nested call argument that does not itself need
	 * the server each give false. Anything left gives true, such as an unregistered call with no
	 * arguments that is not a header.
	 */
	private static boolean requiresAggregate(ConnectionFunctionRegistry functionRegistry, 
		QueryVisitor2 queryVisitor, ResultNode queryOrStatement, 
		FunctionCallExpr call) throws Exception
	{
		Routine method = functionRegistry.lookupFunction(call.getName(), 0, null);
			
		if (method != null)
		{
			if (!method.isServerSide())
				return false;

			if (method.isAggregate())
				return true;
		}

		if (queryVisitor != null && queryOrStatement != null)
		{
			// Evaluates the scope as a statement to get its header list; List.contains then
			// compares the call against those headers by equality.
			List columns = queryVisitor.visitTableRef(
				new QueryStatement(functionRegistry.config, 
				new NamedHandle(new SqlStatement(queryOrStatement),
				1))).getHeaders();

			if (columns != null && columns.contains(call))
				return false;
		}

		if (hasAggregateArgument(functionRegistry, 
			call, functionRegistry.supportsSeparateParams(), queryOrStatement))
			return false;

		// For f(g(x)), f needs the server only if g(x) does as well.
		for (AbstractNode argument : call.getArguments())
		{
			if (argument instanceof FunctionCallExpr)
			{
				if (!requiresAggregate(functionRegistry, queryVisitor, 
					queryOrStatement, (FunctionCallExpr)argument))
					return false;
			}
		}

		return true;
	}

	/**
	 * True when, with separate parameters unsupported (sync false), column arguments come from two
	 * different table aliases, e.g. f(a.x, b.y); the first alias seen is the reference and columns
	 * without a table skip that check. Also true when a column resolves through a derived table to
	 * a call of a registered aggregate.
	 */
	private static boolean hasAggregateArgument(ResultReader uuidRegistry, 
		FunctionCallExpr call, boolean sync, ResultNode queryOrStatement)
	{
		String name = null;
		CloneableList arguments = call.getArguments();
		for (int index = 0; index < arguments.size(); index++)
		{
			AbstractNode argument = (AbstractNode)arguments.get(index);
			if (argument instanceof NamedColumn)
			{
				NamedColumn column = (NamedColumn)argument;
				TableSource table = column.getTable();
				if (table != null)
				{
					 if (!sync)
					 {
							if (name != null)
							{
								if (!StringUtil.equalsIgnoreCase(name, table.getAlias()))
									return true;
							}
							else
							{
								name = table.getAlias();
							}
						}
				 }

				// Runs for every column argument, whatever sync is.
				AbstractNode sub = resolveAlias(column, queryOrStatement);
				if (sub instanceof FunctionCallExpr)
				{
					FunctionCallExpr functionCall = (FunctionCallExpr)sub;
					Routine method = uuidRegistry.lookupFunction(functionCall.getName(), 0, null);
					if (method != null)
					{
						if (method.isAggregate())
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * For a SelectQuery scope, maps an alias-qualified column to the same-named column of a
	 * derived table. FROM items are searched first, then the entries of newParameters(); in both,
	 * only entries with a nested query and a case-insensitively matching alias count, and the
	 * first name match wins. Otherwise the column itself comes back.
	 */
	private static AbstractNode resolveAlias(NamedColumn column, ResultNode queryOrStatement)
	{
		if (!(queryOrStatement instanceof SelectQuery))
			return column;

		if (column.getTable() == null || StringUtil.isEmpty(column.getTable().getAlias()))
			return column;

		String name = column.getTable().getAlias();
		CloneableList selectFrom = ((SelectQuery)queryOrStatement).getFromItems();

		{
			
			for (int index = 0; index < selectFrom.size(); index++)
			{
				TableSource namedQuery = (TableSource)selectFrom.get(index);
				if (!namedQuery.hasNestedQuery())
					continue;

				if (StringUtil.equalsIgnoreCase(namedQuery.getAlias(), name))
				{
					BoundedRowSet nestedQuery = namedQuery.getNestedQuery();

					NamedTypeBase sub = findByName(column.getName(), nestedQuery.getColumns());
					if (sub != null)
						return sub;
				}
			}
		}

		{
			CloneableList vector = ((SelectQuery)queryOrStatement).newParameters();
			Argument derivedTableRef = null;
			
			for (int index = 0; index < vector.size(); index++)
			{
				derivedTableRef = (Argument)vector.get(index);
				if (!derivedTableRef.getTarget().hasNestedQuery())
					continue;

				if (StringUtil.equalsIgnoreCase(derivedTableRef.getTarget().getAlias(), name))
				{
					BoundedRowSet nestedQuery = derivedTableRef.getTarget().getNestedQuery();

					NamedTypeBase sub = findByName(column.getName(), nestedQuery.getColumns());
					if (sub != null)
						return sub;
				}
			}
		}
		
		return column;
	}

	/**
	 * Case-insensitive match against each column's namespace; returns the first match, or null for
	 * an empty name or a null or empty list.
	 */
	private static NamedTypeBase findByName(String name, CloneableList columns)
	{
		if (StringUtil.isEmpty(name) || columns == null || columns.size() == 0)
			return null;

		for (int index = 0; index < columns.size(); index++)
		{
			if (StringUtil.equalsIgnoreCase(name, 
				((NamedTypeBase)columns.get(index)).getNamespace()))
				return (NamedTypeBase)columns.get(index);
		}

		return null;
	}

	/**
	 * True when the parent says so; otherwise true only if this registry resolves the call to a
	 * server-side routine. Any exception during resolution yields false.
	 */
	@Override
	public boolean isAggregateCall(TableSource nestedQuery, FunctionCallExpr call, boolean bounded)
	{
		if (parent != null && parent.isAggregateCall(nestedQuery, call, bounded))
			return true;

		try
		{
			Routine routine = resolveCall(call, bounded);
			return routine!= null && routine.isServerSide();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Used under Disable precedence: the listed names get new routine instances, aggregates built
	 * with a flag that is true when the query has a table; any other name goes through
	 * lookupFunction with limit 1 and may give null.
	 */
	private static Routine createBuiltin(ResultReader functionRegistry, 
		String name, boolean noTable) throws Exception
	{
		if (name.equalsIgnoreCase("CAST"))
			return new CastSqlFunction();
		else if (name.equalsIgnoreCase("CASE"))
			return new CaseFunction();
		else if (name.equalsIgnoreCase("ISNULL"))
			return new IsNullFunction();
		else if (name.equalsIgnoreCase("COUNT"))
			return new CountFunction(!noTable);
		else if (name.equalsIgnoreCase("BIG_COUNT"))
			return new CountBigFunction(!noTable);
		else if (name.equalsIgnoreCase("SUM"))
			return new SumAggregateFunction(!noTable);
		else if (name.equalsIgnoreCase("AVG"))
			return new AvgFunction(!noTable);
		else if (name.equalsIgnoreCase("MIN"))
			return new MinFunction(!noTable);
		else if (name.equalsIgnoreCase("MAX"))
			return new MaxFunction(!noTable);
		else if (name.equalsIgnoreCase("STRING_AGG"))
			return new StringAggregate(!noTable);
		else
			return functionRegistry.lookupFunction(name, 1, null);
	}

	/**
	 * Matching ignores case. Aggregate names get StubFunctions built with a trailing true flag,
	 * and CASE, CAST, EXPR and ISNULL get their own classes constructed with true; any other name
	 * becomes a StubFunction whose result type is taken as below.
	 */
	public static Routine createFunction(String name)
	{
		Routine result = null;

		if (name.equalsIgnoreCase("SUM"))
			result = new StubFunction("SUM", -99, 1, 1, true);
		else if (name.equalsIgnoreCase("AVG"))
			result = new StubFunction("AVG", -99, 1, 1, true);
		else if (name.equalsIgnoreCase("MIN"))
			result = new StubFunction("MIN", -99, 1, 1, true);
		else if (name.equalsIgnoreCase("MAX"))
			result = new StubFunction("MAX", -99, 1, 1, true);
		else if (name.equalsIgnoreCase("COUNT"))
			result = new StubFunction("COUNT", 4, 0, 1, true);
		else if (name.equalsIgnoreCase("COUNT_BIG"))
			result = new StubFunction("COUNT_BIG", -5, 1, 1, true);
		else if (name.equalsIgnoreCase("COUNT_DISTINCT"))
			result = new StubFunction("COUNT_DISTINCT", 4, 1, 1, true);
		else if (name.equalsIgnoreCase("STRING_AGG"))
			result = new StubFunction("STRING_AGG", 12, 1, 1, true);
		else if (name.equalsIgnoreCase("CASE"))
			result = new CaseFunction(true);
		else if (name.equalsIgnoreCase("CAST"))
			result = new CastSqlFunction(true);
		else if (name.equalsIgnoreCase("EXPR"))
			result = new ExprFunction(true);
		else if (name.equalsIgnoreCase("ISNULL"))
			result = new IsNullFunction(true);
		else
		{
			// -99 is kept unless a builtin with the same name reports another result type.
			int overloads = -99;

			// The name is used exactly as passed: lookupFunction and resolveFunction pass the
			// caller's name unchanged, while getServerFunctions passes it upper-cased.
			if (builtinFunctions.containsKey(name))
			{
				Routine func = builtinFunctions.get(name);
				if (func != null && func.getResultType(null) != -99)
					overloads = func.getResultType(null);
			}

			result = new StubFunction(name, overloads, 0, 255);
		}
	
		return result;
	}

	/****************************************
	* Instance Variables
	****************************************/

	private static TreeMap<String, Routine> builtinFunctions;
	/**
	 * Process-wide list filled by addGlobalFunction; null until the first server-side function is
	 * added.
	 */
	private static List<Routine> aggregateFunctions;

	/**
	 * Lazily built by getServerFunctions and never shared, so every registry, copies included,
	 * builds its own.
	 */
	private Hashtable<String, Routine> serverFunctions;
	/**
	 * May be shared by reference with registries built from this one through the copying
	 * constructor or copyWithScope.
	 */
	private Hashtable<String, Routine> localFunctions;
	private Hashtable<String, Routine> extraFunctions;

	/**
	 * Gates the fallback to extraFunctions in lookupFunction, and with it the duplicate check in
	 * addExtraFunction.
	 */
	private boolean allowExtension = true;
	/**
	 * Handed to resolveFunction as the query or statement; set only by copyWithScope, otherwise
	 * null, which resolveFunction treats as no table.
	 */
	private ResultNode scope;

	private final ConnectionContext config;
	/**
	 * Set by init from the connection's services; consulted first by lookupFunction, resolveCall
	 * and isAggregateCall.
	 */
	private ResultReader parent;
	private String defaultPrecedence;
	/**
	 * Passed to hasAggregateArgument as sync; when true, columns from different table aliases no
	 * longer count as an aggregate argument.
	 */
	private boolean separateParams;

	/**
	 * Runs registerBuiltins when the class loads, so builtinFunctions is non-null before any
	 * static or instance method uses it.
	 */
	static
	{
		registerBuiltins();
	}
}
