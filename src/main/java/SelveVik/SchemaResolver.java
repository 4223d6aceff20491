/*
 * Walks a parsed statement tree and fills in missing schema and table names on its table
 * references by asking a SchemaLookup. Sides of a compound query, nested parent sources and the
 * query parts of insert, update and delete statements are reached by recursive calls to visit.
 * resolveSelect rewrites each reference, and resolveTable tries tables before views. Names of WITH
 * entries are gathered once on the first visit, and references to them are not looked up. A
 * rewritten reference is a new TableSource built from the old one and set back onto its query.
 */
package SelveVik;

import java.util.HashSet;
import java.util.List;

public class SchemaResolver extends ErrorTrappingHandler {

    /**
     * Lower-cased WITH entry names, filled on the first visit and reused by every nested visit;
     * isCteReference relies on this set existing before resolveSelect runs.
     */
    private HashSet<String> cteNames = null;

    public SchemaResolver(ErrorTrappingHandler parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void visit(ResultNode node, final SchemaLookup source, StatementScope context) throws Exception {
        // Only the outermost node passed in supplies the WITH entries, because recursive calls
        // find the set already built.
        if (cteNames == null) {
            cteNames = collectCteNames(node.getChildren());
        }

        if (node instanceof BoundedRowSet) {
            if (node instanceof CompositeSelect) {
                // Both sides of a compound query are resolved with the same lookup and scope.
                visit(((CompositeSelect) node).getLeftSource(), source, context);
                visit(((CompositeSelect) node).getRightSource(), source, context);
            } else {
                SelectQuery selectQuery = (SelectQuery) node;
                // Columns are walked even when no lookup is given, since this happens before the
                // early returns below.
                ResultNodeWalker visitor = new ResultNodeWalker(this, errors, source, context);
                visitor.walkColumns(node);
                if (source == null) {
                    return;
                }

                TableSource root = selectQuery.getRoot();
                if (root == null) {
                    return;
                }

                if (root.hasValue()) {
                    return;
                }

                TableSource first = resolveSelect(root, source);
                TableSource resolved = first;
                Argument filter = resolved.getFilter();

                // Follows the chain of joins from the root. Each join target is resolved, and when
                // resolveSelect returns a new object the join is replaced by one with the same
                // type, condition, USING list and options; root A joined to B joined to C resolves
                // A, then B, then C.
                while (filter != null) {
                    TableSource nextResolved = resolveSelect(filter.getTarget(), source);
                    if (nextResolved != filter.getTarget()) {
                        resolved = ConditionUtils.replaceJoin(resolved, filter,
                                new Argument(filter.getJoinType(), nextResolved, filter.getCondition(),
                                        filter.getUsing(), filter.getOptions()));
                    }
                    // Continues from the resolved target, since its filter leads to the next join.
                    filter = nextResolved.getFilter();
                }

                selectQuery.setRoot(resolved);
            }
        } else if ((node instanceof InsertStatementBase) ||
                (node instanceof UpdateStatement) ||
                (node instanceof DeleteStatement)) {
            // The statement's own target table is resolved only when a lookup is given, but its
            // query source is visited in either case.
            if (source != null) {
                node.setRoot(resolveSelect(node.getRoot(), source));
            }
            BoundedRowSet querySource;
            if (node instanceof InsertStatementBase) {
                querySource = ((InsertStatementBase) node).getSource();
            } else if (node instanceof UpdateStatement) {
                querySource = ((UpdateStatement) node).getSelectSource();
            } else {
                querySource = ((DeleteStatement) node).getWhereQuery();
            }

            if (querySource != null) {
                visit(querySource, source, context);
            }
        }
    }

    private TableSource resolveSelect(TableSource node, final SchemaLookup source) throws Exception {
        // A reference with a parent source is resolved by visiting that parent wrapped in a
        // temporary select, and the reference is rebuilt only if the visit replaced the parent's
        // object.
        if (node.hasParent()) {
            SelectQuery temp = new SelectQuery(null);
            temp.setRoot(node.getParent());
            temp.attachEntries(new CloneableList<NamedTypeBase>());
            visit(temp, source, StatementScope.create(temp));
            if (node.getParent() != temp.getRoot()) {
                node = new TableSource.Builder(node)
                        .setAlias(node.getAlias())
                        .setFilter(node.getFilter())
                        .setParent(temp.getRoot())
                        .setNestedQuery((BoundedRowSet) null)
                        .setValue((NameSpecPair) null)
                        .build();
            }
        } else if (!node.hasNestedQuery() &&
                !isCteReference(node) &&
                ((node.getSchema() == null) || (node.getTable() == null))) {
            // Reached only for a plain reference that is neither a subquery nor a WITH name and
            // lacks a schema or table; without a single match, the node is returned unchanged.
            Table foundTable = resolveTable(node, source);
            if (foundTable != null) {
                node = new TableSource.Builder(node)
                        .setSchema(foundTable.getSchema())
                        .setTable(foundTable.getName())
                        .build();
            }
        }

        return node;
    }

    private static Table resolveTable(TableSource node, final SchemaLookup source) throws Exception {
        // Tables are searched first, and views are tried only when no single table matches.
        Table[] foundTables = source.getTables(node.getSchema(), node.getTable(), node.getName());
        Table resolved = pickSingleTable(node, foundTables);
        if (resolved != null) {
            return resolved;
        }

        Table[] foundViews = source.getViews(node.getSchema(), node.getTable(), node.getName());
        return pickSingleTable(node, foundViews);
    }

    private static Table pickSingleTable(TableSource node, Table[] tables) throws Exception {
        // More than one match raises an ambiguity error naming the reference; one match is
        // returned, and no match or a null array gives null.
        if ((tables != null) && (tables.length > 1)) {
            throw SqlExceptions.toSqlException(
                    new ErrorDetails.Builder()
                            .setCode(0)
                            .setCategory(ErrorCategory.SQL)
                            .setFormattedMessage("Table '{0}' is ambiguous.", new Object[]{node.toPlainName()})
                            .putProperty("exception.code", "Table Ambiguous Exception")
                            .buildWithDefaultCategory()
            );
        }

        if ((tables != null) && (tables.length == 1)) {
            return tables[0];
        }

        return null;
    }

    private HashSet<String> collectCteNames(CloneableList<FunctionDescriptor> withNodes) {
        HashSet<String> names = new HashSet<String>();

        // A null list yields an empty set, so later lookups never meet null.
        if (withNodes == null) {
            return names;
        }

        for (int i = 0; i < withNodes.size(); i++) {
            names.add(withNodes.get(i).getName().toLowerCase());
        }

        return names;
    }

    private boolean isCteReference(TableSource node) {
        // Matching ignores case, and both schema and table must be unset.
        return SqlTypes.isSimpleSelect(node) &&
                node.getSchema() == null &&
                node.getTable() == null &&
                cteNames.contains(node.getName().toLowerCase());
    }
}
