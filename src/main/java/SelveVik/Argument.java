package SelveVik;

/**
 * One join of a FROM chain: the join type, the table joined in (which may carry the next join as
 * its own filter), the ON condition and two flags. Instances are immutable; rewriters build new
 * ones.
 */
public final class Argument implements Copyable {

	private final JoinType joinType;
	private final TableSource target;
	private final AbstractUpdateCommand condition;
	// The fourth constructor argument: a LATERAL (or APPLY) join.
	private final boolean using;
	// The fifth constructor argument: the joined table stood in parentheses.
	private final boolean options;

	public Argument(JoinType joinType, TableSource target, AbstractUpdateCommand condition) {
		this(joinType, target, condition, false, false);
	}

	public Argument(JoinType joinType, TableSource target, AbstractUpdateCommand condition,
			boolean using, boolean options) {
		this.joinType = joinType;
		this.target = target;
		this.condition = condition;
		this.using = using;
		this.options = options;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	/** The table joined in; the next join of the chain is its filter. */
	public TableSource getTarget() {
		return target;
	}

	public TableSource getSource() {
		return target;
	}

	public TableSource getTable() {
		return target;
	}

	public AbstractUpdateCommand getCondition() {
		return condition;
	}

	public boolean getUsing() {
		return using;
	}

	public boolean getOptions() {
		return options;
	}

	/** Target and condition are cloned; the join type and flags are values. */
	@Override
	public Object clone() {
		return new Argument(joinType,
				target == null ? null : (TableSource) target.clone(),
				condition == null ? null : (AbstractUpdateCommand) condition.clone(),
				using, options);
	}
}
