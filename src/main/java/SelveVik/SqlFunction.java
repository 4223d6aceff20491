/*
 * Base class for SQL functions that stores a name, one result type code and argument count bounds,
 * and answers the rest of Routine with defaults: deterministic, not server-side, not an aggregate,
 * no monitor. Subclasses implement invoke and can use the protected helpers to check argument
 * counts and to turn null markers, non-finite numbers, connection properties and date arguments
 * into plain values.
 */
package SelveVik;

public abstract class SqlFunction implements Routine {
	/**
	 * Static, so one instance is shared by every subclass.
	 */
	protected static CalendarHelper calendar = new CalendarHelper();
	private final String name5;
	private final int typeCode;
	private final int minArgs;
	private final int maxArgs;

	public SqlFunction(String name2, int type, int minArgs, int maxArgs) {
		this.name5 = name2;
		this.typeCode = type;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	@Override
	public String getName() {
		return name5;
	}

	public int[] getMonitor() {
		return null;
	}

	/**
	 * args are ignored; the constructor's type code is returned for every call.
	 */
	@Override
	public int getResultType(Object[] args) {
		return typeCode;
	}

	@Override
	public int getMaxArgs() {
		return maxArgs;
	}

	@Override
	public int getMinArgs() {
		return minArgs;
	}

	@Override
	public abstract Object invoke(FunctionCallContext ec, Object[] args) throws Exception;

	@Override
	public boolean isDeterministic() {
		return true;
	}

	@Override
	public boolean isServerSide() {
		return false;
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	/**
	 * Null args counts as zero. Equal bounds demand that exact count, with a fixed message for 0
	 * to 5, 7 and 8; other equal bounds pass any count. Unequal bounds check each side, and -1
	 * turns a side off, so with bounds 1 and 3 a call with 0 or 4 arguments fails with the range
	 * message built from 1 and 3.
	 */
	protected void checkArgCount(Object[] args) throws Exception {
		int argCount = (args == null ? 0 : args.length);
		if (minArgs == maxArgs) {
			if (minArgs == 0) {
				if (argCount != 0) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("No parameters are accepted."), new Object[0]);
				}
			} else if (minArgs == 1) {
				if (argCount != 1) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("You must set one parameter."), new Object[0]);
				}
			} else if (minArgs == 2) {
				if (argCount != 2) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("Two parameters are required."), new Object[0]);
				}
			} else if (minArgs == 3) {
				if (argCount != 3) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("You must set three parameters."), new Object[0]);
				}
			} else if (minArgs == 4) {
				if (argCount != 4) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("You must set four parameters."), new Object[0]);
				}
			} else if (minArgs == 5) {
				if (argCount != 5) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("You must set five parameters."), new Object[0]);
				}
			} else if (minArgs == 7) {
				if (argCount != 7) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("You must set seven parameters."), new Object[0]);
				}
			} else if (minArgs == 8) {
				if (argCount != 8) {
					throw SqlFunctionMessages.newException("Function",
							SqlFunctionMessages.format("Eight parameters are required."), new Object[0]);
				}
			}
		} else {
			if (minArgs > -1 && argCount < minArgs)
				throw SqlFunctionMessages.newException("Function",
						SqlFunctionMessages.format("You must set {0} to {1} parameters.", new Object[] { minArgs, maxArgs }),
						new Object[0]);
			if (maxArgs > -1 && argCount > maxArgs)
				throw SqlFunctionMessages.newException("Function",
						SqlFunctionMessages.format("You must set {0} to {1} parameters.", new Object[] { minArgs, maxArgs }),
						new Object[0]);
		}
	}

	/**
	 * A Java null and a TypedValue of type ValueType.NULL count alike; any other object is not
	 * null.
	 */
	protected boolean isNullValue(Object o) {
		if (o == null)
			return true;
		if (o instanceof TypedValue) {
			TypedValue cv = (TypedValue) o;
			return cv.getValueType() == ValueType.NULL;
		}
		return false;
	}

	/**
	 * NaN and both infinities become null, so 1.0 / 0 gives null rather than Infinity.
	 */
	protected Object toValidNumber(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return null;
		return Double.valueOf(d);
	}

	/**
	 * A missing or non-Boolean value falls back to defval.
	 */
	protected boolean getBooleanProperty(ConnectionView props, DriverProperty key,
			boolean defval) {
		Object val = props.resolve(key);
		if (val instanceof Boolean)
			return ((Boolean) val).booleanValue();
		return defval;
	}

	/**
	 * A DateTime is cloned so the caller may change the result without touching the argument;
	 * anything else goes through ec.getRightInfo().readValue with defaultDate.
	 */
	protected DateTime toDateValue(FunctionCallContext ec, Object o, DateTime defaultDate)
			throws Exception {
		if (o instanceof DateTime)
			return (DateTime) ((DateTime) o).clone();
		return ec.getRightInfo().readValue(o, defaultDate);
	}

}
