package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Main normalizer entry point for SQL command normalization and error handling.
 * <p>
 * {@code Normalizer} runs the normalization pipeline over a SQL command.
 *
 * <h3>Error Collection Strategy</h3>
 * <p>
 * Instead of failing on first error, this normalizer collects all errors reported
 * during normalization and rolls them up into one exception. The accumulated error
 * report can be retrieved via {@link #getError()}.
 */
public final class Normalizer {
	/** Global flag, false by default. */
	public static boolean debug;

	/** The accumulated error from the most recent normalization, if any */
	private CodedException2 m_error;

	/**
	 * Normalizes a SQL command using the provided options and metadata root.
	 * <p>
	 * It:
	 * <ol>
	 * <li>Creates a normalization pipeline with the provided options and metadata</li>
	 * <li>Runs the pipeline on the command</li>
	 * <li>Collects all errors encountered during normalization</li>
	 * <li>Returns the given command</li>
	 * </ol>
	 *
	 * @param options the normalization options controlling behavior
	 * @param command the SQL command to normalize
	 * @param root the metadata root for resolving object references and types
	 * @return the command; see {@link #getError()} for error report
	 */
	public ResultNode normalize(final NormalizeOptions options, final ResultNode command, final ConnectionView root) {
		final List<Exception> vErrors = new ArrayList<Exception>();
		// create the normalization chain
		CachingMetadataProvider metadataProvider = null;
		if (root != null) {
			metadataProvider = new CachingMetadataProvider (root);
		}
		final NormalizationPipeline pipeline = new NormalizationPipeline(
		options,
		root,
		metadataProvider,
		vErrors);
		// Errors are collected in vErrors by the pipeline instead of being thrown.
		pipeline.normalize (command);
		// The cache is cleared after each run, so no metadata carries over to the next call.
		if (metadataProvider != null) {
			metadataProvider.clearCache ();
		}
		ResultNode outputCommand = command;

		// list of exceptions to rollup
		m_error = null;
		if (vErrors.size() > 0) {
			m_error = buildError(vErrors);
		}
		return outputCommand;
	}

	/**
	 * Retrieves the accumulated error from the most recent normalization.
	 * <p>
	 * After calling {@link #normalize(NormalizeOptions, ResultNode, ConnectionView)},
	 * this method may be called to determine if any normalization errors occurred.
	 * The returned exception contains an error report listing all issues
	 * detected during normalization.
	 *
	 * @return the accumulated CodedException2, or null if no errors were reported
	 */
	public Exception getError() {
		return m_error;
	}

	/**
	 * Rebuilds each unresolved SQL function whose name occurs only once among
	 * the functions of the list; a UDF takes its alias as the new name.
	 *
	 * @param updatingCols The columns being updated
	 * @throws Exception on error
	 */
	public static void resolveDuplicateNames(final CloneableList<NamedTypeBase> updatingCols)
			throws Exception {
		// build a list of all SQL functions in the SQL statement
		final ArrayList<FunctionCallExpr> funcList = new ArrayList<FunctionCallExpr>(
				);
		// First pass gathers all functions so each name can be counted across the whole list.
		for (int j = 0; j < updatingCols.size(); ++j) {  //j is used to populate funcList
			final NamedTypeBase ne = updatingCols.get(j);  // ne = expression in j'th position
			if (ne instanceof FunctionCallExpr)  // if it is a function
				funcList.add((FunctionCallExpr) ne);
		}

		for (int i = 0; i < updatingCols.size(); ++i) {   // iterate over NamedEntrys
			final NamedTypeBase ne = updatingCols.get(i);
			if (ne instanceof FunctionCallExpr) {
				final FunctionCallExpr fun = (FunctionCallExpr) ne;
				if (fun.isRequired()) {
					continue;
				}

				int nameCount = 0;  // how many times this SQL function name occurs
				// Counts with case-insensitive names; a function matches itself, so a count of 1
				// means the name is not shared.
				for (int s = 0; s < funcList.size(); ++s)
					if (StringUtil.equalsIgnoreCase(funcList.get(s).getName(), fun
							.getName())) {
						++nameCount;
					}

				// Functions that share a name are left as they are.
				if (1 == nameCount) { //if it is the only matching entry
					String newName;
					if (fun.getQualifier() != null && StringUtil.equalsIgnoreCase("UDF",
							fun.getQualifier())) {
						newName = fun.getAlias();
					} else {
						newName = fun.getName();
					}
					FunctionCallExpr newEntry;
					if (fun instanceof LabelledSearch) {
						newEntry = new LabelledSearch(fun.getName(),
								newName, fun.getArguments(), true, fun.getExtraOptions(), ((LabelledSearch) fun).getLabel());
					} else {
						newEntry = new FunctionCallExpr(fun.getName(), newName,
								fun.getArguments(), fun.getExtraOptions());
					}
					updatingCols.set(i, newEntry);
				}
			}
		}
	}

	// given a namedEntry token on the RHS, look up in list of NamedEntrys
	public static NamedTypeBase rewriteExpression(NamedTypeBase operand,
												  final CloneableList<NamedTypeBase> vColList)
			throws Exception {

		NamedTypeBase newNE = operand;
		// Function arguments are rewritten recursively; the function is rebuilt only when an
		// argument changed.
		if (operand instanceof FunctionCallExpr) { // recursively rewrite any embedded NamedEntrys
			final FunctionCallExpr fn = (FunctionCallExpr) operand;

			final CloneableList<AbstractNode> tokens = new CloneableList<AbstractNode>();

			boolean blnChanged = false;
			for (final AbstractNode n : fn.getArguments()) {
				AbstractNode newNode;
				if (n instanceof NamedTypeBase) {
					newNode = rewriteExpression((NamedTypeBase) n,
							vColList);

					tokens.add(newNode);
					if (newNode != n) {
						blnChanged = true;
					}
				} else if (n instanceof AbstractUpdateCommand) {
					newNode = rewriteSubExpression((AbstractUpdateCommand) n, vColList);

					tokens.add(newNode);
					if (newNode != n) {
						blnChanged = true;
					}
				} else {
					newNode = n;

					tokens.add(newNode);
				}
			}

			if (!blnChanged) {
				newNE = fn;
			} else if (fn instanceof LabelledSearch) {
				// This rebuild passes the rewritten tokens.
				newNE = new LabelledSearch(fn.getName(),
						fn.getAlias(), tokens, true, fn.getExtraOptions(), ((LabelledSearch) fn).getLabel());
			} else {
				newNE = new FunctionCallExpr(fn.getName(),
						fn.getAlias(), tokens,
						fn.getExtraOptions());
			}
		} else if (operand instanceof WrappedColumn) {
			final WrappedColumn exColumn = (WrappedColumn) operand;
			// Assumes the wrapped expression is a ArithmeticExpr; any other value throws a
			// ClassCastException.
			final ArithmeticExpr tc = (ArithmeticExpr) exColumn.unwrap();
			AbstractNode left = tc.getLeft();
			AbstractNode right = tc.getRight();

			if (left instanceof NamedTypeBase) {
				left = rewriteExpression((NamedTypeBase) left,
						vColList);

			}
			if (right instanceof NamedTypeBase) {
				right = rewriteExpression((NamedTypeBase) right,
						vColList);
			}

			final ArithmeticExpr exValue = new ArithmeticExpr(
					tc.getOperator(), left, right);
			newNE = new WrappedColumn(exColumn.getAlias(), exValue, exColumn.isRequired());
		} else if (operand instanceof NotNullCriteria) {
		} else if (operand instanceof NamedColumn) {
			final NamedColumn fi = (NamedColumn) operand;

			// A resolved column is copied as is; only unresolved columns are looked up in
			// vColList, first match wins.
			if (fi.isRequired()) {
				newNE = new NamedColumn(fi.getQualifier(), fi.getName());
			} else {
				final KeyComparer afc = new KeyComparer();
				NamedTypeBase matchingCol = null;
				// find the matching column, if any
				for (final NamedTypeBase column : vColList) {
					if (afc.matches(fi, column)) {
						matchingCol = column;
						break;
					}
				}

				if (matchingCol instanceof NamedColumn) {
					// A qualifier on the reference is kept over the one on the matching column.
					if (fi.getQualifier() != null) {
						newNE = new NamedColumn(fi.getQualifier(), matchingCol.getName());
					} else {
						newNE = new NamedColumn(((NamedColumn) matchingCol).getQualifier(), matchingCol.getName());
					}
				} else if (matchingCol instanceof FunctionCallExpr) {
					final FunctionCallExpr fn = (FunctionCallExpr) matchingCol;

					// Resolved functions are rebuilt with false for the flag; unresolved ones are
					// reused.
					if (fn.isRequired()) {
						if (fn instanceof LabelledSearch) {
							newNE = new LabelledSearch(
									fn.getName(), fn
									.getAlias(), ((LabelledSearch) fn)
									.getArguments(), false, ((LabelledSearch) fn)
									.getExtraOptions(), ((LabelledSearch) fn).getLabel());
						} else {
							newNE = new FunctionCallExpr(fn
									.getName(), fn.getAlias(), fn
									.getArguments(), false, fn.getExtraOptions());
						}
					} else {
						newNE = matchingCol;
					}
				} else if (matchingCol != null) {
					newNE = matchingCol;
				}
			}

		} else if (operand instanceof ExpressionWrapper) {
		} else if (operand instanceof NullableCondition) {
		}

		return newNE;
	}

	private static AbstractUpdateCommand rewriteSubExpression(
			final AbstractUpdateCommand operand,
			final CloneableList<NamedTypeBase> vColList)
			throws Exception {
		// Node kinds with no branch below are returned unchanged.
		AbstractUpdateCommand vn = operand;
		if (operand instanceof AndCondition) {
			final AndCondition bc = (AndCondition) operand;
			AbstractNode left = bc.getLeft();
			AbstractNode right = bc.getRight();
			if (left instanceof AbstractUpdateCommand) {
				left = rewriteSubExpression(
						(AbstractUpdateCommand) left, vColList);
			}
			if (right instanceof AbstractUpdateCommand) {
				right = rewriteSubExpression(
						(AbstractUpdateCommand) right, vColList);
			}
			vn = new AndCondition(left, bc.getOperator(),
					right);
		} else if (operand instanceof NegatedCondition) {
		} else if (operand instanceof BooleanExpressionWrapper) {
			final BooleanExpressionWrapper ac = (BooleanExpressionWrapper) operand;
			final AbstractNode test = ac.getDelegate();
			if (test instanceof AbstractUpdateCommand) {
				final AbstractUpdateCommand cndition = rewriteSubExpression(
						(AbstractUpdateCommand) test, vColList);

				vn = new BooleanExpressionWrapper(cndition);
			}
		} else if (operand instanceof CriticalExtensionNode) {
		} else if (operand instanceof ComparisonCondition) {
			final ComparisonCondition cmp = (ComparisonCondition) operand;
			AbstractNode left = cmp.getLeft();
			AbstractNode right = cmp.getRight();
			if (left instanceof NamedTypeBase) {
				left = rewriteExpression((NamedTypeBase) left,
						vColList);
			}
			if (right instanceof NamedTypeBase) {
				right = rewriteExpression((NamedTypeBase) right,
						vColList);
			}
			vn = new ComparisonCondition(left, cmp.getOperator(), cmp
					.getQuantifier(), right);
		}
		return vn;
	}

	/**
	 * Converts a list of accumulated exceptions into a single error report.
	 * <p>
	 * The message lists all errors. The "exception.code" property marks the
	 * report as fatal when any exception, or its cause, is reported by
	 * {@link #isAmbiguityError(Throwable)}.
	 *
	 * @param vErrors list of exceptions collected during normalization
	 * @return a CodedException2 containing the aggregated error report
	 */
	private static CodedException2 buildError(final List<Exception> vErrors) {
		final StringBuilder sb = new StringBuilder();
		boolean fatal = false;
		for (final Exception ex : vErrors) {
			if (sb.length() > 0) {
				sb.append(StringUtil.lineSeparator);
			}
			sb.append(StringUtil.getMessage(ex));
			// One fatal error, or a fatal cause, makes the whole report fatal; all messages are
			// joined one per line.
			if (isAmbiguityError(ex)) {
				fatal = true;
			} else if (isAmbiguityError(ex.getCause())) {
				fatal = true;
			}
		}
		CodedException2 sqle = null;
		if (fatal) {
			sqle = SqlExceptions.toSqlException(new ErrorDetails.Builder().setCode(0).setCategory(
					ErrorCategory.SQL).setMessage(sb.toString()).putProperty(
							"exception.code", "Fatal error on normalization")
					.buildWithDefaultCategory());
		} else {
			sqle = SqlExceptions.toSqlException(new ErrorDetails.Builder().setCode(0).setCategory(
					ErrorCategory.SQL).setMessage(sb.toString()).putProperty(
							"exception.code", "Common error on normalization")
					.buildWithDefaultCategory());
		}
		return sqle;
	}

	/**
	 * Determines whether an exception is treated as fatal.
	 * <p>
	 * True for column and table ambiguity errors and for any other
	 * CodedException2 whose code is not "Normalization No Support Exception".
	 *
	 * @param ex the exception to examine
	 * @return true if the exception is treated as fatal, false otherwise
	 */
	public static boolean isAmbiguityError(final Throwable ex) {
		// Every CodedException2 counts as fatal except "Normalization No Support Exception"; null
		// and other exception types do not.
		if (ex instanceof CodedException2
				&& StringUtil.equalsIgnoreCase("Column Ambiguous Exception",
						SqlExceptions.getErrorCode((CodedException2) ex))) {
			return true;
		} else if (ex instanceof CodedException2
				&& StringUtil.equalsIgnoreCase("Table Ambiguous Exception",
						SqlExceptions.getErrorCode((CodedException2) ex))) {
			return true;
		} else if (ex instanceof CodedException2
				&& !StringUtil.equalsIgnoreCase("Normalization No Support Exception",
						SqlExceptions.getErrorCode((CodedException2) ex))) {
			return true;
		}
		return false;
	}
}
