/*
 * Walks a condition tree depth-first and gathers every NamedColumn it reaches into one list, in
 * visit order. The static type of each argument picks the private addNodes overload; the
 * AbstractNode overload sorts its input by runtime type and passes it to the matching one. In this
 * way conditions, expressions, table sources and row sets recurse into each other. Nodes of types
 * not tested here add nothing and are not walked into. The list keeps duplicates, so a column
 * referenced twice appears twice.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the named column nodes referenced by a condition.
 */
class NodeCollector {
    // Entry
    public static List<NamedTypeBase> collect(AbstractUpdateCommand condition) {
        List<NamedTypeBase> list;

        // A new list is made on each call; nothing is kept between calls.
        list = new ArrayList<NamedTypeBase>();
        addNodes(list, condition);
        return (list);
    }

    // Collect named types
    private static void addNodes(List<NamedTypeBase> list, NamedTypeBase type) {
        if (type instanceof FunctionCallExpr) {
            FunctionCallExpr function;

            function = (FunctionCallExpr) type;
            // Each argument goes through the AbstractNode overload, which picks the branch by
            // runtime type.
            for (AbstractNode arg : function.getArguments()) {
                addNodes(list, arg);
            }
        } else if (type instanceof NullableCondition ||
                type instanceof WrappedColumn) {
            // These wrappers add nothing themselves; the walk continues at their owner type.
            addNodes(list, type.getOwnerType());
        } else {
            // Only named columns are collected; any other named type ends the walk on this branch.
            if (type instanceof NamedColumn) {
                list.add(type);
            }
        }
    }

    // Collect query nodes
    private static void addNodes(List<NamedTypeBase> list, TableSource node) {
        // The nested query is visited whether or not a filter exists.
        addNodes(list, node.getNestedQuery());

        Argument predicate;
        predicate = node.getFilter();
        if (predicate != null) {
            addNodes(list, predicate.getTarget());
            addNodes(list, predicate.getCondition());

            // The secondary values are visited only when a filter is present.
            for (AbstractNode arg : node.getValue().getSecondary())
                addNodes(list, arg);
        }
    }

    // Collect rowsets
    private static void addNodes(List<NamedTypeBase> list, BoundedRowSet source) {
        if (source instanceof CompositeSelect) {
            CompositeSelect union;

            union = (CompositeSelect) source;
            addNodes(list, union.getLeftSource());
            addNodes(list, union.getRightSource());
        } else if (source instanceof SelectQuery) {
            SelectQuery query;

            query = (SelectQuery) source;
            // Output entries are visited first, then the fallback, then every FROM item.
            for (NamedTypeBase father : query.createEntries())
                addNodes(list, father);
            addNodes(list, query.getFallback());
            for (TableSource node : query.getFromItems())
                addNodes(list, node);
        }
    }

    // Collect nodes
    private static void addNodes(List<NamedTypeBase> list, AbstractNode node) {
        // A null node matches no instanceof test and is ignored.
        if (node instanceof NamedTypeBase) {
            addNodes(list, (NamedTypeBase) node);
        } else if (node instanceof SourceWrapper) {
            addNodes(list, ((SourceWrapper) node).getSource());
        } else if (node instanceof ArithmeticExpr) {
            addNodes(list, ((ArithmeticExpr) node).getLeft());
            addNodes(list, ((ArithmeticExpr) node).getRight());
        } else if (node instanceof AbstractUpdateCommand)
            addNodes(list, (AbstractUpdateCommand) node);
        else if (node instanceof NodeSequence) {
            NodeSequence sequence;

            sequence = (NodeSequence) node;
            for (AbstractNode child : sequence.getElements())
                addNodes(list, child);
        }
    }

    // Collect conditions
    private static void addNodes(List<NamedTypeBase> list, AbstractUpdateCommand node) {
        if (node instanceof AndCondition) {
            AndCondition mix;

            mix = (AndCondition) node;
            addNodes(list, mix.getLeft());
            addNodes(list, mix.getRight());
        } else if (node instanceof BooleanExpressionWrapper) {
            BooleanExpressionWrapper condition;

            condition = (BooleanExpressionWrapper) node;
            addNodes(list, condition.getDelegate());
        } else if (node instanceof ExistsSubqueryCondition) {
            ExistsSubqueryCondition value;

            value = (ExistsSubqueryCondition) node;
            addNodes(list, value.getStatement());
        } else if (node instanceof CriticalExtensionNode) {
            CriticalExtensionNode source;

            source = (CriticalExtensionNode) node;
            addNodes(list, source.getLeft());
            AbstractNode wrapped = source.getRight();
            // The right operand, when present, is treated as a SourceWrapper, and its source is
            // visited.
            if (wrapped != null)
                addNodes(list, ((SourceWrapper) wrapped).getSource());
        } else if (node instanceof ComparisonCondition) {
            ComparisonCondition expression;

            expression = (ComparisonCondition) node;
            if (expression.getLeft() != null) {
                addNodes(list, expression.getLeft());
                // When the quantifier is PREDICT TRUE, in any letter case, the right operand is
                // skipped. The escape operand is always visited, even when there is no left
                // operand.
                if (!StringUtil.equalsIgnoreCase("PREDICT TRUE", expression.getQuantifier()))
                    addNodes(list, expression.getRight());
            }
            addNodes(list, expression.getEscape());
        }
    }
}
