/*
 * Runs a resolvable operation, built either from a query source string or from an operation
 * object. apply resolves the operation on first use, rebuilds the parameter scope and calls
 * process, which creates one Operation executor per instance, prepares input, output and meta
 * wrappers and passes them to runOperation in a ScriptCallContext that carries this object. visit
 * forwards to the callback that process captured.
 */
package SelveVik;

import java.util.Vector;

public class RsbOperation implements Visitor, ColumnAction {

	private String label;

	private String expression;

	private String source = "";

	private String sourceSuffix = "";

	/**
	 * Parameters parsed from the source; apply replaces it with a fresh Attribute on each call.
	 */
	private Attribute scope = new Attribute();

	private Resolvable rootOp;

	/**
	 * Created by the first process call and kept, so input names are loaded only from the first
	 * operation seen.
	 */
	private Operation executor = null;

	private Visitor nextOperation = null;

	public RsbOperation(String source) throws CodedException2 {
		this.source = source;
		this.expression = RsbUtils.parseQueryParams(source, scope);
		label = expression;
	}

	public RsbOperation(Resolvable rootOp) throws CodedException2 {
		this.rootOp = rootOp;
		this.expression = RsbUtils.getClassName(rootOp);
		label = "RSBOperation";
	}

	@Override
	public void apply(Context context, boolean closeResults)
			throws CodedException2 {
		scope = new Attribute();
		// When built from a source string, the operation is resolved lazily on the first apply and
		// then reused; the scope is reparsed including the suffix on every apply.
		if (rootOp == null) {
			rootOp = context.resolveQuery(expression);
		}
		RsbUtils.parseQueryParams(source + sourceSuffix, scope);
		process(rootOp, context);
	}

	private void runOperation(Resolvable op, ScriptCallContext message)
			throws CodedException2 {
		// -1 means the session has no slot for this operation type; only then is op visited.
		int slot = RequestSession.indexOfType(op);
		if (slot != -1) {
			// Replays the rows cached in the session slot for this operation type.
			Attribute item = ((RssItemWrapper) message.getRoot()).getItem();
			RequestSession.setSlot(new RssItemWrapper(item.select("*", true)), slot);
			ResultRow[] entities = RequestSession.getEntriesAt(slot);
			for (int i = 0; i < entities.length; i++) {
				message.getCurrent().copyFrom(entities[i]);
				message.reset();
			}
		} else {
			CallbackList interruptor = null;
			// op is registered with the interrupt callback list only when it is Resettable and the
			// context carries such a list, and the finally removes it even when visit throws.
			if (op instanceof Resettable)
				if (message.getAttribute("interruptcallback") != null) {
					interruptor = (CallbackList) message
							.getAttribute("interruptcallback");
					interruptor.add((Resettable) op);
				}
			try {
				op.visit(message);
			} finally {
				if (interruptor != null) {
					interruptor.remove((Resettable) op);
				}
			}
		}
	}

	public void process(Resolvable op, Context context) throws CodedException2 {
		if (executor == null) {
			executor = new Operation(null, label);
			String prefix = op.getName();
			if (prefix != null)
				executor.loadInputs(new String[] { prefix });
		}
		// With encoding "info" the executor handles the request alone and op is never run.
		if (context.options.encoding != null && context.options.encoding.equals("info")) {
			executor.processRequest(context);
		} else {
			scope.merge(context.currentItem());
			Attribute result = executor.buildInfoResult(scope, context);
			// scope is merged into the result only when the executor has not already merged its
			// input.
			if (!executor.inputMerged) {
				result.merge(scope);
			}
			RssItemWrapper query = new RssItemWrapper(result);
			RssItemWrapper given = new RssItemWrapper(context.currentOutput());
			RssItemWrapper meta = new RssItemWrapper(context.currentMeta());
			Attribute metaItem = context.currentMeta();
			String table = executor.getPrefix();
			nextOperation = context.currentCallback();
			if (!RsbUtils.isEmpty(table))
				given.setNamespace(table);
			try {
				// _path holds the top of the names stack only while the operation runs; the
				// finally clears it even on failure.
				metaItem.setValue("_path", (String)context.names.peek());
				runOperation(op, new ScriptCallContext(context, query, given, meta, this));
			} catch (Exception error) {
				if (error instanceof ContextualException)
					throw (ContextualException) error;
				if (error instanceof CopiedException)
					throw (CopiedException) error;
				// A CodedException2 with a null or empty code, and any exception of another type,
				// is rewrapped with the expression in colon format as its code; coded errors and
				// the two contextual types are rethrown unchanged.
				if (error instanceof CodedException2) {
					if (((CodedException2) error).getErrorCode() == null
							|| ((CodedException2) error).getErrorCode()
									.length() == 0) {
						throw new CodedException2(
								RsbUtils.toColonFormat(expression),
								((CodedException2) error).getMessage(), error);
					}
					throw (CodedException2) error;
				}
				throw new CodedException2(RsbUtils.toColonFormat(expression),
						error.getMessage(), error);
			} finally {
				metaItem.setValues("_path", (Vector)null);
			}
		}
	}

	@Override
	public void visit(Context context, Attribute result)
			throws CodedException2 {
		if (nextOperation != null) {
			Attribute given = context.getRootItem();
			Attribute meta = context.currentMeta();
			// The meta item is merged into the root item before forwarding, unless both are the
			// same object.
			if (given != meta)
				given.merge(meta);
			nextOperation.visit(context, result);
		}
	}

}
