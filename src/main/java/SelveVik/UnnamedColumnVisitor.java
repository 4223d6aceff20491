/*
 * Assigns generated column names to unnamed select entries. visit handles only bounded row sets: a
 * composite select is split and each side visited, while a plain select has its columns walked by
 * ResultNodeWalker with this visitor, then gets a rebuilt entry list in which unnamed entries are
 * replaced by named copies. The counter lives on the visitor, so names stay unique across both
 * sides of a composite and across every query this instance visits.
 */
package SelveVik;

import java.util.List;

public class UnnamedColumnVisitor extends ErrorTrappingHandler {
    /**
     * Source of the number in Column0, Column1 and so on; it is never reset.
     */
    private int columnCounter = 0;

    public UnnamedColumnVisitor(ErrorTrappingHandler parent, List<Exception> list) {
        super(parent, list);
    }

    // Gives every select entry without a name a generated one.
    @Override
    public void visit(ResultNode command, SchemaLookup metadata, StatementScope context) throws Exception {
        // Any other kind of result node is left as it is.
        if (command instanceof BoundedRowSet) {
            if (command instanceof CompositeSelect) {
                CompositeSelect compositeSelect = (CompositeSelect) command;
                visit(compositeSelect.getLeftSource(), metadata, context);
                visit(compositeSelect.getRightSource(), metadata, context);
                return;
            }
            // A bounded row set that is not composite is taken to be a SelectQuery; the cast fails
            // for any other subtype.
            SelectQuery select = (SelectQuery) command;
            new ResultNodeWalker(this, errors, metadata, context).walkColumns(command);
            CloneableList entries = select.createEntries();
            // An empty entry list is left in place rather than replaced.
            if (entries.size() > 0) {
                CloneableList renamedEntries = new CloneableList();
                for (int i = 0; i < entries.size(); i++) {
                    // Entries that already have a namespace are copied over unchanged, except
                    // function calls, which are handled by whether they are required.
                    NamedTypeBase entry = (NamedTypeBase) entries.get(i);
                    if (entry instanceof ExpressionWrapper) {
                        String columnName = null;
                        if (null == entry.getNamespace()) {
                            // A system variable takes its label minus the first two characters as
                            // its name, so it does not advance the counter.
                            if (new SystemVariableParser().accepts(entry)) {
                                columnName = ((NamedValueRef) ((ExpressionWrapper) entry).getOwnerType()).getLabel().substring(2);
                            } else {
                                columnName = nextColumnName();
                            }
                            ExpressionWrapper wrapper = (ExpressionWrapper) entry;
                            // The new wrapper keeps the original owner expression; only the name
                            // changes.
                            entry = new ExpressionWrapper(columnName, (NamedValueRef) wrapper.getOwnerType());
                        }
                    } else if (entry instanceof WrappedColumn) {
                        if (null == entry.getNamespace()) {
                            String columnName = nextColumnName();
                            WrappedColumn arrayColumn = (WrappedColumn) entry;
                            entry = new WrappedColumn(columnName, (ArithmeticExpr) arrayColumn.getOwnerType());
                        }
                    } else if (entry instanceof EqualityCondition) {
                        if (null == entry.getNamespace()) {
                            String columnName = nextColumnName();
                            EqualityCondition condition = (EqualityCondition) entry;
                            // The copy keeps the operator name, both operands and the negation
                            // flag, with the generated name in the second position.
                            entry = new EqualityCondition(condition.getLocalName(), columnName, condition.getLeft(), condition.getRight(), condition.isNegated());
                        }
                    } else if (entry instanceof FunctionCallExpr) {
                        // A function always has a name (UPPER_NAME, made from its arguments); an
                        // unaliased one gets that name flagged as its alias, so it is written.
                        if (!entry.isRequired()) {
                            entry = new AliasBuilder().setExpression(entry).setAlias(entry.getNamespace()).build();
                        }
                    } else if (entry instanceof NullableCondition) {
                        if (null == entry.getNamespace()) {
                            String columnName = nextColumnName();
                            NullableCondition condition = (NullableCondition) entry;
                            entry = new NullableCondition(columnName, (SourceWrapper) condition.getOwnerType());
                        }
                    }
                    // Every entry, renamed or not, keeps its original position in the list.
                    renamedEntries.add(entry);
                }
                // The rebuilt list replaces the select's entries.
                select.attachEntries(renamedEntries);
            }
        }
    }

    private String nextColumnName() {
        // Post-increment: the first call returns Column0 and the next Column1.
        return "Column" + (columnCounter++);
    }
}
