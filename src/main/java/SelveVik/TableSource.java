/*
 * Describes one source a query reads from: a plain table with optional schema and table
 * qualifiers, a nested query, or a nested join over a parent source, plus filter, applied
 * function, condition and hints. Instances come only from Builder, whose build fills defaults:
 * columns holds the name parts and alias falls back to name. The naming methods turn columns into
 * dotted, optionally delimited names, and getRoot follows parent and nested-query links to the
 * innermost source.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public final class TableSource implements Copyable, QueryModelElement {

	private final String schema;
	private final String table;
	private final String name;
	private final String alias;
	private final Argument filter;
	private final TableSource parent;
	private final BoundedRowSet nestedQuery;
	private final NameSpecPair value;
	private final ColumnScope appliedFunction;
	private final RoutineInfo condition;
	/**
	 * Name parts filled by Builder.build: index 0 schema, 1 table, 2 name; entries past index 2
	 * are printed before those three.
	 */
	private final String[] columns;
	private int level;
	private TableSourceHints hints;

	private TableSource(Builder builder) {
		this.columns = builder.columns;
		this.schema = builder.schema;
		this.table = builder.table;
		this.name = builder.name;
		this.alias = builder.alias;
		this.value = builder.value;
		this.filter = builder.filter;
		this.parent = builder.parent;
		this.nestedQuery = builder.nestedQuery;
		this.appliedFunction = builder.appliedFunction;
		this.condition = builder.condition;
		this.level = builder.level;
		this.hints = builder.hints;
	}

	/**
	 * Uses the placeholder name ____, which isNameless detects, with the given string as alias.
	 */
	public static TableSource of(String name) {
		return new Builder("____").setAlias(name).build();
	}

	@Override
	public Object clone() {
		// Filter, parent and nested query are cloned; value, applied function, condition and hints
		// are shared with the original. Schema and table are not set here but come back from
		// columns[0] and columns[1] in build.
		return new Builder(name)
				.setColumns(columns)
				.setAlias(alias)
				.setFilter(filter != null ? (Argument) filter.clone() : null)
				.setParent(parent != null ? (TableSource) parent.clone() : null)
				.setNestedQuery(nestedQuery != null ? (BoundedRowSet) nestedQuery.clone() : null)
				.setValue(value)
				.setAppliedFunction(appliedFunction)
				.setCondition(condition)
				.setHints(hints)
				.build();
	}

	public String getSchema() {
		return schema;
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * The name the query refers to the node by: its alias, or its name when it has none.
	 */
	public String getNamespace() {
		return alias != null ? alias : name;
	}

	public Argument getFilter() {
		return filter;
	}

	public TableSource getParent() {
		return parent;
	}

	public BoundedRowSet getNestedQuery() {
		return nestedQuery;
	}

	public NameSpecPair getValue() {
		return value;
	}

	public String toPlainName() {
		// The NUL character means no delimiter, so the parts are joined with bare dots.
		return toWrappedName((char) 0);
	}

	public String toWrappedName(char wrapper) {
		return toDelimitedName(wrapper, wrapper);
	}

	public String toDelimitedName(char openDelim, char closeDelim) {
		// With neither schema nor table the name alone is used, wrapped in the delimiters when
		// openDelim is not NUL.
		if (schema == null && table == null) {
			return quoteName(openDelim, closeDelim);
		}
		List<String> items = new ArrayList<>();
		for (int i = 0; i < columns.length; i++) {
			// Null parts are dropped, but an empty part still adds an empty item, so the dots
			// around it remain.
			if (columns[i] == null) {
				continue;
			}
			StringBuilder tmp = new StringBuilder();
			if (!StringUtil.isEmpty(columns[i])) {
				if (openDelim != (char) 0) {
					tmp.append(openDelim);
				}
				tmp.append(columns[i]);
				if (closeDelim != (char) 0) {
					tmp.append(closeDelim);
				}
			}
			// Parts beyond index 2 move to the front in order: columns {dbo, t, x, cat} with [ and
			// ] give [cat].[dbo].[t].[x].
			if (i < 3) {
				items.add(tmp.toString());
			}
			else {
				items.add(i - 3, tmp.toString());
			}
		}
		return StringUtil.join(".", items);
	}

	private String quoteName(char openDelim, char closeDelim) {
		if (openDelim != (char) 0) {
			return openDelim + name + closeDelim;
		}
		return name;
	}

	public String getDisplayName() {
		String name = getName();
		if (!RoutineParser.isValidName(name) && alias != null) {
			name = alias;
		}
		return name;
	}

	public String[] getColumns() {
		return columns;
	}

	/**
	 * Parent links are followed before the nested query, and a nested query's root is resolved
	 * again, so the walk ends at a source with neither.
	 */
	public TableSource getRoot() {
		if (parent != null) {
			return parent.getRoot();
		}
		if (nestedQuery != null) {
			TableSource root = nestedQuery.getRoot();
			if (root != null) {
				return root.getRoot();
			}
		}
		return this;
	}

	public ColumnScope getAppliedFunction() {
		return appliedFunction;
	}

	/** The first table-valued function applied to this table (CROSS APPLY), or null. */
	public ColumnScope getFirstFunction() {
		return getAppliedFunction();
	}

	public RoutineInfo getCondition() {
		return condition;
	}

	public TableSourceHints getHints() {
		return hints;
	}

	public void accept(ExpressionVisitor serializer) throws Exception {
		serializer.visitRoutine(this);
	}

	public boolean hasNestedQuery() {
		return nestedQuery != null;
	}

	public boolean isNestedQuery() {
		return hasNestedQuery();
	}

	public boolean hasParent() {
		return parent != null;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * Unlike isQualifiable, this ignores value but rejects a filter.
	 */
	public boolean isSimple() {
		return !hasNestedQuery() && !hasParent() && !hasFilter();
	}

	/**
	 * Only a plain table can take a catalog or schema prefix: not a nested query, nested join or
	 * table-valued function.
	 */
	public boolean isQualifiable() {
		return !hasNestedQuery() && !hasParent() && !hasValue();
	}

	/**
	 * A node over other sources (a nested join, such as the join pushdown's synthetic root), not a
	 * table of its own.
	 */
	public boolean isInternal() {
		return hasParent();
	}

	/**
	 * Whether the query gave the node an alias; the nodes the rewriters build carry only a name.
	 */
	public boolean isUserDefined() {
		return alias != null;
	}

	public boolean isNameless() {
		return StringUtil.equalsIgnoreCaseDefault(name, "____");
	}

	public boolean hasFilter() {
		return getFilter() != null;
	}

	public boolean hasAppliedFunction() {
		return appliedFunction != null;
	}

	/**
	 * Name comparison is case-sensitive; since build copies name into a missing alias, a source
	 * built without an alias returns false here.
	 */
	public boolean hasAliasDifferentFromName() {
		return (getName() == null && getAlias() != null)
				|| (getName() != null && getAlias() != null && !getName().equals(getAlias()));
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public static Builder withName(String name) {
		return builder(name);
	}

	public static Builder builderFrom(TableSource source) {
		return new Builder(source);
	}

	public static Builder builderOf(String schema, String table, String name) {
		return new Builder(schema, table, name);
	}

	public static NestedQueryBuilder nestedQueryBuilder(BoundedRowSet nestedQuery) {
		return new NestedQueryBuilder(nestedQuery);
	}

	public static NestedJoinBuilder nestedJoinBuilder(TableSource parent) {
		return new NestedJoinBuilder(parent);
	}

	public final static class NestedJoinBuilder {
		private String alias = null;
		private final TableSource parent;

		public NestedJoinBuilder(TableSource parent) {
			this.parent = parent;
		}

		public NestedJoinBuilder setAlias(String alias) {
			this.alias = alias;
			return this;
		}

		/**
		 * The marker name NESTED_JOIN also becomes the alias when none was set, because build
		 * copies name into a null alias.
		 */
		public TableSource build() {
			return new Builder("NESTED_JOIN")
					.setAlias(alias)
					.setParent(parent)
					.build();
		}
	}

	public final static class NestedQueryBuilder {
		private String alias = null;
		private final BoundedRowSet nestedQuery;

		public NestedQueryBuilder(BoundedRowSet nestedQuery) {
			this.nestedQuery = nestedQuery;
		}

		public NestedQueryBuilder setAlias(String alias) {
			this.alias = alias;
			return this;
		}

		/**
		 * NESTED_QUERY likewise doubles as the alias when none was set.
		 */
		public TableSource build() {
			return new Builder("NESTED_QUERY")
					.setAlias(alias)
					.setNestedQuery(nestedQuery)
					.build();
		}
	}

	/**
	 * Collects the fields for a TableSource; every setter returns this for chaining, and build
	 * writes the filled-in columns and alias back onto the builder.
	 */
	public final static class Builder {
		private final String name;
		private String alias = null;
		private NameSpecPair value = null;
		private String schema = null;
		private String table = null;
		private Argument filter = null;
		private TableSource parent = null;
		private BoundedRowSet nestedQuery = null;
		private ColumnScope appliedFunction = null;
		private RoutineInfo condition = null;
		private String[] columns = null;
		/**
		 * Sources built without setLevel keep -1.
		 */
		private int level = -1;
		private TableSourceHints hints = null;

		public Builder(String name) {
			this.name = name;
		}

		public Builder(String schema, String table, String name) {
			this.schema = schema;
			this.table = table;
			this.name = name;
		}

		/**
		 * Copies every field, columns included, so extra name parts survive; build clones the
		 * array, leaving the source unchanged.
		 */
		public Builder(TableSource source) {
			this.name = source.getName();
			this.value = source.getValue();
			this.alias = source.getAlias();
			this.schema = source.getSchema();
			this.table = source.getTable();
			this.filter = source.getFilter();
			this.parent = source.getParent();
			this.nestedQuery = source.getNestedQuery();
			this.appliedFunction = source.getAppliedFunction();
			this.condition = source.getCondition();
			this.columns = source.getColumns();
			this.level = source.level;
			this.hints = source.hints;
		}

		public Builder setAlias(String alias) {
			this.alias = alias;
			return this;
		}

		public Builder setValue(NameSpecPair value) {
			this.value = value;
			return this;
		}

		public Builder setSchema(String schema) {
			this.schema = schema;
			return this;
		}

		public Builder setTable(String table) {
			this.table = table;
			return this;
		}

		public Builder setFilter(Argument filter) {
			this.filter = filter;
			return this;
		}

		public Builder setParent(TableSource parent) {
			this.parent = parent;
			return this;
		}

		public Builder setNestedQuery(BoundedRowSet nestedQuery) {
			this.nestedQuery = nestedQuery;
			return this;
		}

		public Builder setAppliedFunction(ColumnScope appliedFunction) {
			this.appliedFunction = appliedFunction;
			return this;
		}

		public Builder setCondition(RoutineInfo condition) {
			this.condition = condition;
			return this;
		}

		public Builder setColumns(String[] columns) {
			this.columns = columns;
			return this;
		}

		public Builder setLevel(int level) {
			this.level = level;
			return this;
		}

		public Builder setHints(TableSourceHints hints) {
			this.hints = hints;
			return this;
		}

		public TableSource build() {
			// Without explicit columns the parts are schema, table and name; given columns are
			// cloned first, so the caller's array is not modified.
			if (columns == null) {
				columns = new String[] { schema, table, name };
			}
			else {
				columns = columns.clone();
				// Schema and table resolve through StringUtil.orDefault against columns[0] and
				// columns[1] and are written back so fields and array agree, while columns[2] is
				// always replaced by name.
				schema = StringUtil.orDefault(schema, columns[0]);
				columns[0] = schema;
				table = StringUtil.orDefault(table, columns[1]);
				columns[1] = table;
				columns[2] = name;
			}
			// This fallback leaves alias null after build only when name is null too.
			if (alias == null) {
				alias = name;
			}
			return new TableSource(this);
		}
	}
}
